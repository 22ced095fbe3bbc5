/*
 * Static entry point of the SDK: getSDKClient lazily creates one shared YYMobileClientImpl, and
 * checkManifest logs any required permission, service or receiver the app lacks without stopping.
 * initNetworkReceiver and deinitNetworkReceiver register and unregister two connectivity receivers
 * behind a flag. The nested enums are the value types the client exchanges with the app and the
 * service: ClientError maps service error codes, TrasmitMessageRes and UserState decode integer
 * codes with fallbacks, AuthType carries the code sent at login, and EnvironmentType picks test or
 * published.
 */
package com.yy.sdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.SparseArray;

import com.yy.sdk.outlet.YYError;
import com.yy.sdk.service.YYReceiver;
import com.yy.sdk.util.NetworkReceiver;

/**
 * 1. please make sure the following permissions are declared in the manifest.xml:
 * 	<uses-permission android:name="android.permission.INTERNET" />
	<uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
	<uses-permission android:name="android.permission.READ_PHONE_STATE" />
	<uses-permission android:name="android.permission.ACCESS_WIFI_STATE" />

	<uses-permission android:name="android.permission.RECORD_AUDIO" />
	<uses-permission android:name="android.permission.MODIFY_AUDIO_SETTINGS" />
	<!-- for video call support -->
	<uses-permission android:name="android.permission.CAMERA" />

 * 2. please make sure the services have been declared and started:
 *  <service
            android:name="com.yy.sdk.service.LorlaTorService"
            android:enabled="true" />
    <service
            android:name="com.lorlator.mobile.mediasdk.YYMediaService"
            android:enabled="true" />
    <service
            android:name="com.lorlator.mobile.videosdk.YYVideoService"
            android:enabled="true" />
 *
 */
public final class YYMobileSDK {
	public static final String VERSION = "v1.2.7";
	public static final int VERSION_CODE = 0x10207;
	public static final String BROADCAST_KEY_USER_ID = "user_id";
	public static final String BROADCAST_KEY_MESSAGE_RES = "message_res";
	public static final String BROADCAST_KEY_MESSAGE_ID = "message_id";
	public static final String BROADCAST_KEY_MESSAGE_VALUE = "message_value";
	public static final String BROADCAST_KEY_CALL_ID = "call_id";
	
	private static final String		TAG = YYMobileSDK.class.getSimpleName();
	
	/**
	 * Created on the first getSDKClient call and shared after that.
	 */
	private static YYMobileClient	sInstance = null;
	
	/**
	 * Checked only by checkManifest, which logs a missing permission rather than failing.
	 */
	private static final String[]	PERMISSIONS_AUDIO = {
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.MODIFY_AUDIO_SETTINGS,
	};
	private static final String[]	PERMISSIONS_VIDEO = {
		Manifest.permission.CAMERA,
	};
	private static final String[]	PERMISSIONS_BACKGROUND = {
		Manifest.permission.WAKE_LOCK,
	};
	/**
	 * Compared exactly against ServiceInfo.name, so fully qualified class names are required.
	 */
	private static final String[]	SERVICES_REQUIRED = {
		"com.yy.sdk.service.LorlaTorService",
		"com.lorlator.mobile.mediasdk.YYMediaService",
		"com.lorlator.mobile.videosdk.YYVideoService",
	};
	/**
	 * Matched against declared receiver names; these are also the two classes that
	 * initNetworkReceiver registers at runtime.
	 */
	private static final String[]	RECEIVERS_REQUIRED = {
		"com.yy.sdk.util.NetworkReceiver",
		"com.yy.sdk.service.YYReceiver",
	};
	
	private static boolean			sNetReceiverInited = false;
	private static BroadcastReceiver	sNetReceiverYY = null;
	private static BroadcastReceiver	sNetReceiverCall = null;
	
	/**
	 * synchronized so that racing first calls create only one client; the ctx of the first call is
	 * kept and later ones are ignored.
	 */
	public static synchronized YYMobileClient getSDKClient(Context ctx) {
		if (null == sInstance) {
			sInstance = new YYMobileClientImpl(ctx);
		}

		return sInstance;
	}
	
	/**
	 * Purely diagnostic: each gap is logged as an error and checking carries on, with no exception
	 * or result for the caller.
	 */
	public static void checkManifest(Context ctx) {
		PackageManager	pm;
		PackageInfo		pi;

		Log.i(TAG, "=== checking audio permissions ===");
		for (String permission : PERMISSIONS_AUDIO) {
			// checkCallingOrSelfPermission passes if either the calling process or this app holds
			// the permission.
			if (ctx.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "missing permission:" + permission);
			}
		}

		Log.i(TAG, "=== checking video permissions ===");
		for (String permission : PERMISSIONS_VIDEO) {
			if (ctx.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "missing permission:" + permission);
			}
		}

		Log.i(TAG, "=== checking background permissions ===");
		for (String permission : PERMISSIONS_BACKGROUND) {
			if (ctx.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "missing permission:" + permission);
			}
		}

		Log.i(TAG, "=== checking declared services ===");
		pm = ctx.getPackageManager();
		try {
			// GET_SERVICES fills pi.services, which stays null when the app declares no services,
			// hence the null check before matching.
			pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES);
			for (String name : SERVICES_REQUIRED) {
				boolean isDeclared = false;
				if (pi.services != null) {
					for (ServiceInfo svcInfo : pi.services) {
						if (svcInfo.name.equals(name)) {
							isDeclared = true;
						}
					}
				}
				if (!isDeclared) {
					Log.e(TAG, "missing service:" + name);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "get package info for services failed", e);
		}

		Log.i(TAG, "=== checking declared receivers ===");
		try {
			// A second query with GET_RECEIVERS is needed, because the services lookup did not ask
			// for receivers.
			pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_RECEIVERS);
			for (String name : RECEIVERS_REQUIRED) {
				boolean isDeclared = false;
				if (pi.receivers != null) {
					for (ActivityInfo recvInfo : pi.receivers) {
						if (recvInfo.name.equals(name)) {
							isDeclared = true;
						}
					}
				}
				if (!isDeclared) {
					Log.e(TAG, "missing receiver:" + name);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "get package info for receivers failed", e);
		}
	}

	/**
	 * Repeat calls do nothing while the flag is set. Both receivers listen through one
	 * CONNECTIVITY_ACTION filter registered on ctx, and Android requires unregistering on that
	 * same Context.
	 */
	public static synchronized void initNetworkReceiver(Context ctx) {
		IntentFilter filter;

		if (!sNetReceiverInited) {
			filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			sNetReceiverYY = new YYReceiver();
			sNetReceiverCall = new NetworkReceiver();
			ctx.registerReceiver(sNetReceiverYY, filter);
			ctx.registerReceiver(sNetReceiverCall, filter);
			Log.i("yymobile", "network receivers registered.");
		}

		sNetReceiverInited = true;
	}

	/**
	 * Each receiver is nulled after unregistering so a later init creates fresh ones; with nothing
	 * registered this only resets the flag.
	 */
	public static synchronized void deinitNetworkReceiver(Context ctx) {
		if (sNetReceiverInited) {
			if (null != sNetReceiverYY) {
				ctx.unregisterReceiver(sNetReceiverYY);
				sNetReceiverYY = null;
			}
			if (null != sNetReceiverCall) {
				ctx.unregisterReceiver(sNetReceiverCall);
				sNetReceiverCall = null;
			}
			Log.i("yymobile", "network receivers un-registered.");
		}

		sNetReceiverInited = false;
	}
	
	public static enum ClientError
	{
		E_APP_VERIFY_FAIL,
		E_USER_VERIFY_FAIL,
		E_APP_BLACKLIST,
		E_USER_BLACKLIST,
		E_NETWORK_UNAVAILABLE,
		E_SERVER_CONNECT_FAIL,
		E_UNKNOWN;
		
		// maps linkd error codes to client errors
		private static SparseArray<ClientError> yyErrorToClientErroMap = new SparseArray<ClientError>();
		static {
			yyErrorToClientErroMap.append(YYError.INVALID_APPSECRET, E_APP_VERIFY_FAIL);
			yyErrorToClientErroMap.append(YYError.USER_AUTH_FAIL, E_USER_VERIFY_FAIL);
			yyErrorToClientErroMap.append(YYError.APP_BLACKLIST, E_APP_BLACKLIST);
			yyErrorToClientErroMap.append(YYError.USER_BLACKLIST, E_USER_BLACKLIST);
			yyErrorToClientErroMap.append(YYError.CODE_NETWORK_UNAVAILABLE, E_NETWORK_UNAVAILABLE);
			yyErrorToClientErroMap.append(YYError.CODE_NETWORK_FAILED, E_SERVER_CONNECT_FAIL);
			yyErrorToClientErroMap.append(YYError.CONNECT_FAIL, E_SERVER_CONNECT_FAIL);
			yyErrorToClientErroMap.append(YYError.E_NETWORK, E_SERVER_CONNECT_FAIL);
			yyErrorToClientErroMap.append(YYError.TIMEOUT, E_SERVER_CONNECT_FAIL);
		}
		
		/**
		 * For example, YYError.TIMEOUT gives E_SERVER_CONNECT_FAIL, while any code not appended
		 * above gives E_UNKNOWN.
		 */
		public static ClientError fromYYError(int yyerr) {
			ClientError err = yyErrorToClientErroMap.get(yyerr);
			if (null == err) {
				err = E_UNKNOWN;
			}

			return err;
		}
	}
	
	public static enum TrasmitMessageRes
	{
		E_RES_SUC(0),
		E_RES_SERVER_USER_OFFLINE(1),
		E_RES_SERVER_USER_NO_REGISTER(2),
		E_RES_SERVER_QUERY_TIMEOUT(3),
		E_RES_CLIENT_SEND_TIMEOUT(4);
		private int mVal;
		
		private TrasmitMessageRes(int val) {
			mVal = val;
		}
		
		public int intValue() {
			return mVal;
		}
		
		/**
		 * Linear scan over the five values; an unmatched code such as 9 comes back as E_RES_SUC,
		 * the starting default.
		 */
		public static TrasmitMessageRes fromInt(int val) {
			TrasmitMessageRes res = E_RES_SUC;
			
			for (TrasmitMessageRes t : values()) {
				if (t.intValue() == val) {
					res = t;
					break;
				}
			}
			
			return res;
		}
	}
	
	public static enum UserState {
		USER_UN_REGISTERED(0),
		USER_OFFLINE(1),
		USER_ACCESSIBLE(2);
		
		private int mVal;
		
		private UserState(int val) {
			mVal = val;
		}
		
		public int intValue() {
			return mVal;
		}
		
		/**
		 * Same scan; an unmatched code such as 5 comes back as USER_UN_REGISTERED.
		 */
		public static UserState fromInt(int val) {
			UserState res = USER_UN_REGISTERED;
			
			for (UserState t : values()) {
				if (t.intValue() == val) {
					res = t;
					break;
				}
			}
			
			return res;
		}
	}
	
	/**
	 * intValue is the code passed to the service at login; the codes run 0, 1, 2 and 4, with no 3.
	 */
	public static enum AuthType
	{
		TYPE_YYUID(0),
		TYPE_OAUTH(1),
		TYPE_PASSWD(2),
		TYPE_USERNAME(4);
		
		private int mVal;
		
		private AuthType(int val)
		{
			mVal = val;
		}
		
		public int intValue()
		{
			return mVal;
		}
	}
	
	/**
	 * startLoginOnSvcStarted sends 1 for TYPE_TEST and 2 for anything else.
	 */
	public enum EnvironmentType {
		TYPE_TEST,
		TYPE_PUSHLISHED;
	}
}
