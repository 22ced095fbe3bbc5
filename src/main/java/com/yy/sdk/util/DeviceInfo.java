/*
 * Reads telephony and Wi-Fi identifiers from the system once and caches them in static fields for
 * the rest of the process. Every getter calls initData first, and initData uses double-checked
 * locking on sInited so that only one caller queries the system services. Before initialization
 * the fields hold defaults; afterwards a value may be null wherever the system returned null.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {
	private static String sPhoneNo = "";
	private static String sCountryISOCode = "CN";
	private static String sSoftVer = "";
	private static int sPhoneType = Integer.MIN_VALUE;
	private static String sIMEI = "";
	private static String sIMSI = "";
	private static String sWifiMac = "";
	
	/**
	 * Volatile so that a thread which sees true also sees the field writes made before the flag
	 * was set.
	 */
	private static volatile boolean sInited;
	
	private static void initData(Context ctx) {
		if (!sInited) {
			synchronized (DeviceInfo.class) {
				// Rechecked inside the lock so a thread that waited while another one initialized
				// does not query again.
				if (sInited) return;
				TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				sPhoneNo = tel.getLine1Number();
				String temp = tel.getNetworkCountryIso();
				// A null or empty country code keeps the default; otherwise it is upper-cased, so
				// "us" becomes "US".
				sCountryISOCode = TextUtils.isEmpty(temp) ? "CN" : temp.toUpperCase();
				sSoftVer = tel.getDeviceSoftwareVersion();
				sPhoneType = tel.getPhoneType();
				sIMEI = tel.getDeviceId();
				sIMSI = tel.getSubscriberId();
				
				WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				if (wifiInfo != null) {
					String wifiAddr = wifiInfo.getMacAddress();
					if (!TextUtils.isEmpty(wifiAddr))
						sWifiMac = wifiAddr.replaceAll(":", "");
				}
				
				// Set last, so if a system call throws, sInited stays false and the next getter
				// retries.
				sInited = true;
			}
		}
	}
	
	public static String phoneNo(Context ctx) {
		initData(ctx);
		return sPhoneNo;
	}
	
	public static String countryISOCode(Context ctx) {
		initData(ctx);
		return sCountryISOCode;
	}
	
	public static String softVer(Context ctx) {
		initData(ctx);
		return sSoftVer;
	}
	
	public static int phoneType(Context ctx) {
		initData(ctx);
		return sPhoneType;
	}
	
	public static String imei(Context ctx) {
		initData(ctx);
		return sIMEI;
	}
	
	public static String imsi(Context ctx) {
		initData(ctx);
		return sIMSI;
	}
	
	public static String wifiMac(Context ctx) {
		initData(ctx);
		return sWifiMac;
	}
}
