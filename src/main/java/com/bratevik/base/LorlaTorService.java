/*
 * Runs as a sticky background service that reports connectivity changes and drives a heartbeat.
 * Each connectivity broadcast classifies the active network and sends codes to IProtoMgr: a status
 * code to the login channel and a state code to the media channel. Wifi gives 0 and 0, mobile
 * gives 1 and 3 or 4, and no network gives 2 and 2. onCreate registers both receivers and
 * schedules a repeating "HEART_BEAT" alarm, and each of its broadcasts sends one heartbeat
 * request. onDestroy cancels the alarm and unregisters both receivers, so setup and teardown must
 * stay paired.
 */
package com.bratevik.base;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.duowan.mobile.utils.YLog;
import com.bratevik.outlet.IProtoMgr;
import com.bratevik.outlet.LoginRequest;

import java.util.List;

public class LorlaTorService extends Service {
	private static final String TAG = LorlaTorService.class.getName();
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	/**
	 * Overwrites the connectivityManager and info fields on every broadcast. A network that is
	 * available but neither mobile nor wifi sends nothing and only logs its type name.
	 */
	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				YLog.info(TAG, "connectivity action");
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					int nType = info.getType();
					if (nType == ConnectivityManager.TYPE_MOBILE) {
						LoginRequest.NetworkStatusReq req = new LoginRequest.NetworkStatusReq((byte) 1);
						IProtoMgr.instance().getLogin().sendRequest(req);
						
						// 3 = slow mobile link, 4 = fast mobile link
						int netState = 3;
						// For example an LTE link makes isFastMobileNetwork true and the media
						// channel gets 4, while EDGE leaves it at 3.
						if (isFastMobileNetwork(context)) {
							netState = 4;
						}
						YLog.info(TAG, "TYPE_MOBILE, netState: " + netState);
						IProtoMgr.instance().getMedia().onNetworkStateChange(netState);
						
					} else if (nType == ConnectivityManager.TYPE_WIFI) {
						LoginRequest.NetworkStatusReq req = new LoginRequest.NetworkStatusReq((byte) 0);
						IProtoMgr.instance().getLogin().sendRequest(req);
						IProtoMgr.instance().getMedia().onNetworkStateChange(0);
					}
					YLog.info(TAG, "current network: " + info.getTypeName());
				} else {
					YLog.info(TAG, "No usable network!!");
					
					// Reached when there is no active network or it is not available.
					LoginRequest.NetworkStatusReq req = new LoginRequest.NetworkStatusReq((byte) 2);
					IProtoMgr.instance().getLogin().sendRequest(req);
					IProtoMgr.instance().getMedia().onNetworkStateChange(2);
				}
			}
		}
	};

	/**
	 * Classifies the current cellular radio type as fast or slow; any type not listed, including
	 * unknown, falls to the default and counts as slow.
	 */
	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		    return false; //  ~ 50-100 kbps  
		case TelephonyManager.NETWORK_TYPE_CDMA:
		    return false; //  ~ 14-64 kbps  
		case TelephonyManager.NETWORK_TYPE_EDGE:
		    return false; //  ~ 50-100 kbps  
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		    return true; //  ~ 400-1000 kbps  
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		    return true; //  ~ 600-1400 kbps  
		case TelephonyManager.NETWORK_TYPE_GPRS:
		    return false; //  ~ 100 kbps  
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		    return true; //  ~ 2-14 Mbps  
		case TelephonyManager.NETWORK_TYPE_HSPA:
		    return true; //  ~ 700-1700 kbps  
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		    return true; //  ~ 1-23 Mbps  
		case TelephonyManager.NETWORK_TYPE_UMTS:
		    return true; //  ~ 400-7000 kbps  
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		    return true; //  ~ 1-2 Mbps  
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		    return true; //  ~ 5 Mbps  
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		    return true; //  ~ 10-20 Mbps  
		case TelephonyManager.NETWORK_TYPE_IDEN:
		    return false; //  ~25 kbps  			
		case TelephonyManager.NETWORK_TYPE_LTE:
		    return true; //  ~ 10+ Mbps  
		default:
			return false;
		}
	}

	/**
	 * Uses the same codes as the login status sent by the receiver: 0 wifi, 1 mobile, 2 none. An
	 * available network of another type keeps the initial 127.
	 */
	public static byte getNetType(Context contxt) {
		byte netType = 127;
		ConnectivityManager connMgr = (ConnectivityManager) contxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = 1;
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = 0;
			}
		} else {
			netType = 2;
		}
		return netType;
	}

	/**
	 * Matches only the process whose name equals the package name, so a separately named process
	 * of the app is not considered; returns false when no process matches.
	 */
	public static Boolean isForeGround(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(ctx.getPackageName())) {
				return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetReceiver, mFilter);

		Intent intent = new Intent("HEART_BEAT");
		// cancelAlam rebuilds this same action and request code 0 so that its PendingIntent
		// matches this one and the cancel takes effect.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now, and later ones are requested every 60 seconds, waking the
		// device if it is asleep.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, pi);
		registerReceiver(mAlarmReceiver, new IntentFilter("HEART_BEAT"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAlam();
		unregisterReceiver(mNetReceiver);
		unregisterReceiver(mAlarmReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "LorlaTorService onStartCommand");
		// Asks the system to recreate the service after it is killed; the intent is not read, so a
		// null restart intent changes nothing here.
		return Service.START_STICKY;
	}

	/**
	 * Each HEART_BEAT broadcast sends one heartbeat request over the login channel.
	 */
	private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("HEART_BEAT")) {
				LoginRequest.HBReq req = new LoginRequest.HBReq();
				IProtoMgr.instance().getLogin().sendRequest(req);
			}
		}
	};

	private void cancelAlam() {
		Intent intent = new Intent("HEART_BEAT");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

}
