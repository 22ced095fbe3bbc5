package com.yy.sdk.util;

import android.content.Context;

/** Whether there is a network, and whether it is wifi. */
public class NetworkStatUtils {
    public static boolean isNetworkAvailable(Context ctx) {
        return Utils.isNetworkAvailable(ctx);
    }

    public static boolean isWifiAvailable(Context ctx) {
        return Utils.getMyNetworkType(ctx) == Utils.NET_WIFI;
    }
}
