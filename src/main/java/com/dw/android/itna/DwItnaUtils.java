/*
 * Looks up an installed package's signature by scanning every installed package, and renders this
 * app's own signature as a character string.
 */
package com.dw.android.itna;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.List;

public class DwItnaUtils {

	/**
	 * 获取指定包名签名信息，若没有指定包名的签名信息返回空
	 */
	public static Signature getPackageSignature(Context context, String packageName) {

		PackageManager pm = context.getPackageManager();

		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		
		for (PackageInfo info: apps) {
			if (info.packageName.equals(packageName)) {
				// Only the first signature is returned, even when a package has several.
				return info.signatures[0];
			}
		}
		
		return null;
	}
	
	public static String getSelfPackageString(Context context) {
		Signature sign = getPackageSignature(context, context.getPackageName());
		if (sign != null) {
			return sign.toCharsString();
		}

		// The literal "None" is returned when no signature is found for this app.
		return "None";
	}

}
