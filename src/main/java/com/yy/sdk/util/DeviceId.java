package com.yy.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** An id of this install, made once and kept in the SDK's preferences. */
public class DeviceId {
    private static String sId;

    public static synchronized String get(Context ctx) {
        if (sId == null) {
            SharedPreferences sp = ctx.getSharedPreferences("yysdk_device", Context.MODE_PRIVATE);
            sId = sp.getString("device_id", null);
            if (sId == null) {
                sId = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("device_id", sId).commit();
            }
        }
        return sId;
    }
}
