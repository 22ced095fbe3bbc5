/*
 * Binder-side configuration service exposing the stored SDKUserData through IConfig. Every
 * accessor reads the live SDKUserData object, so changes made through userData() or
 * clearUserData() show up immediately. The static helpers report the app's version code and a
 * language-country tag.
 */
package com.yy.sdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.yy.sdk.util.DeviceId;

import java.util.Locale;

public class YYConfig extends IConfig.Stub {
	
	/**
	 * Returns 0 if the package lookup throws.
	 */
	public static int getCurVersionCode(Context context){
		int versionCode = 0;
		try {
			// ---get the package info---
			String pkgName = context.getApplicationInfo().packageName;
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					pkgName, 16384);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static String getLangCountry() {
		// For example "en-US". When the default locale has no country, the result ends with a bare
		// dash, such as "en-".
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
	}
	
	public YYConfig(Context context){
		mContext = context;
		// Creating SDKUserData loads the stored session from disk right away.
		mUserData = new SDKUserData(mContext);
	}

	public int uid() {
		return mUserData.uid;
	}

	public String name() {
		return mUserData.name;
	}

	public byte[] cookie() {
		return mUserData.cookie;
	}

	public boolean isCookieValid() {
		return mUserData.isCookieValid();
	}
	
	public SDKUserData userData(){
		return mUserData;
	}

	public void clearUserData(){
		mUserData.clear();
	}
	
	public boolean isKeepingBackground() {
		return mUserData.keepBackground;
	}

	public int appId() {
		return mUserData.appId;
	}

	public int clientIp() {
		return mUserData.clientIp;
	}

	public String deviceId() throws RemoteException {
		return DeviceId.get(mContext);
	}
	
	private SDKUserData mUserData;
	
	private Context mContext;

}
