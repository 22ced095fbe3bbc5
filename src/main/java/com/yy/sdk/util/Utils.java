package com.yy.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;

/**
 * Network and byte helpers of the SDK. Network types: 0 none, 1 wifi, 2 2G, 3 3G, 4 4G. IPv4
 * addresses are ints with the first octet in the lowest byte, as IpInfo.getIpString prints them.
 */
public class Utils {
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;

    private static NetworkInfo activeNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.isConnected();
    }

    public static int getMyNetworkType(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NET_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NET_4G;
            default:
                return NET_3G;
        }
    }

    /** The bytes from position to limit; the position is left where it was. */
    public static byte[] toBytes(ByteBuffer data) {
        byte[] out = new byte[data.remaining()];
        data.duplicate().get(out);
        return out;
    }

    /** "a.b.c.d" as an int with a in the lowest byte; 0 for anything else. */
    public static int str2Ip(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int out = 0;
        try {
            for (int i = 3; i >= 0; i--) {
                out = (out << 8) | (Integer.parseInt(parts[i]) & 0xff);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return out;
    }

    /** The four octets of an ip int, in address order. */
    public static byte[] getIPArray(int ip) {
        return new byte[] {(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
    }

    /** No phone call is ringing or going on. */
    public static boolean isSysPhoneIdle(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return true;
        }
    }
}
