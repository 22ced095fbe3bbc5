/*
 * Lazily reads this app's versionName from the package manager, using the context held by
 * ServiceConfig, and caches it in a static field.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.duowan.mobile.framework.ServiceConfig;

public class BasicVersionUtil {
	static String sLocalName = null;

	public static String getLocalName() {
		// Null means either not loaded yet or a failed lookup, so a failed lookup is tried again
		// on each call.
		if (sLocalName != null) {
			return sLocalName;
		}
		// lazy loaded for first time
		loadLoaclVer(ServiceConfig.getInstance().context());
		return sLocalName;
	}

	static void loadLoaclVer(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			sLocalName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			sLocalName = null;
			YLog.error("VersionUtil", "Local Ver Package Error");
		}
	}
}
