package com.lorlator.mobile.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Timeouts of the media links, in ms, set from the kind of network the device is on: a mobile
 * network gets twice the time of wifi.
 */
public class TimeoutConstants {
    private static final int UDP_LOGIN_TIMEOUT_WIFI = 3000;

    public static volatile int UDP_LOGIN_TIMEOUT = UDP_LOGIN_TIMEOUT_WIFI;

    public static void reset(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        UDP_LOGIN_TIMEOUT = wifi ? UDP_LOGIN_TIMEOUT_WIFI : 2 * UDP_LOGIN_TIMEOUT_WIFI;
    }
}
