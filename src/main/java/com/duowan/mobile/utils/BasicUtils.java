/*
 * Checks whether the caller is on the main thread, and supplies a device id from the telephony
 * service that falls back to a random UUID kept in Config.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.service.Config;

import java.util.UUID;

public class BasicUtils {

	public static boolean isCurrentMainThread() {
    	// Compares the current thread's id with the id of the main looper's thread.
    	return (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId());
    }
	
	/**
     * 
     * @return imei (IMEI)
     */
    public static String getImei()
    {
        TelephonyManager telephonyManager = (TelephonyManager)ServiceConfig.getInstance().context().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();

        // Falls back when the id is null or empty, is all zeros (String.matches must match the
        // whole string), or equals one specific hard-coded value.
        if (FP.empty(imei) || imei.matches("0+") || imei.equals("004999010640000")) {
        	Config cfg = Config.getInstance();
            String uuid = cfg.getString(Config.ENTRY.RANDOM_UUID, null);
            // The UUID is created once and saved under RANDOM_UUID, so later calls return the same
            // value for as long as Config keeps it.
            if (StringUtils.isNullOrEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                cfg.setString(Config.ENTRY.RANDOM_UUID, uuid);
            }
            imei = uuid;
        }
        return imei;
    }
}
