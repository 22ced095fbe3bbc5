/*
 * Reads network and SIM state through Android system services, taking the application context from
 * BasicConfig when none is passed. getActiveNetwork underlies the availability, wifi and type
 * checks, and getNetworkType maps getMyNetworkType's codes to strings. lockWifi and unlockWifi
 * share one lazily created wifi lock under the class monitor. The rest are stateless helpers,
 * among them formatters for IPv4 addresses and little-endian ints.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.framework.OperatorProxy;

import java.net.InetSocketAddress;

public final class NetworkUtils {
    /** getMyNetworkType: no network, wifi, a 2G and a faster mobile network. */
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;

    /**
     * Created by the first lockWifi call that finds a WifiManager, then kept; it is read and
     * written only inside the synchronized lock methods.
     */
    private static WifiManager.WifiLock sWifiLock;

    private NetworkUtils() {
    }

    private static Context context() {
        return BasicConfig.instance().context();
    }

    public static NetworkInfo getActiveNetwork(Context c) {
        if (c == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing context or service gives null, which each caller treats as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork(context());
        return info != null && info.isConnected();
    }

    public static boolean isWifiActive() {
        NetworkInfo info = getActiveNetwork(context());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** One of NET_NONE, NET_WIFI, NET_2G, NET_3G. */
    public static int getMyNetworkType(Context c) {
        NetworkInfo info = getActiveNetwork(c);
        // A network that is still connecting counts as NET_NONE here.
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NET_WIFI;
        }
        // Only the listed subtypes count as 2G. Any connection that is not wifi and whose subtype
        // is not listed, including an unknown subtype, is reported as NET_3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NET_2G;
            default:
                return NET_3G;
        }
    }

    /** "wifi", "2g", "3g", or "" without a network. */
    public static String getNetworkType(Context c) {
        switch (getMyNetworkType(c)) {
            case NET_WIFI:
                return "wifi";
            case NET_2G:
                return "2g";
            case NET_3G:
                return "3g";
            default:
                return "";
        }
    }

    /** The name of a ConnectivityManager network type. */
    public static String getNetwrokNameByType(Context c, int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                // Types not named above get their number, so 7 gives "type7".
                return "type" + type;
        }
    }

    private static TelephonyManager telephony() {
        Context c = context();
        return c == null ? null : (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** MCC and MNC of the SIM, "" when unknown. */
    public static String getSimOperator() {
        TelephonyManager tm = telephony();
        String op = tm == null ? null : tm.getSimOperator();
        // Neither a missing TelephonyManager nor a null operator reaches callers; both become "".
        return op == null ? "" : op;
    }

    /** "CMCC", "UNICOM", "CTL", or "" for another or no operator. */
    public static String getOperator() {
        String op = getSimOperator();
        // Exact matches on the five-digit code, so "" or any unlisted code falls through to "".
        if (op.equals("46000") || op.equals("46002") || op.equals("46007")) {
            return "CMCC";
        }
        if (op.equals("46001") || op.equals("46006")) {
            return "UNICOM";
        }
        if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
            return "CTL";
        }
        return "";
    }

    public static String getSubscriberId() {
        TelephonyManager tm = telephony();
        // getSubscriberId throws SecurityException when the phone-state permission is missing, and
        // that is reported as "" like an absent value.
        try {
            String id = tm == null ? null : tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getWifiMacAddr() {
        Context c = context();
        WifiManager wm = c == null ? null : (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        // Each missing piece along the chain (context, WifiManager, connection info, address) ends
        // in "".
        return mac == null ? "" : mac;
    }

    /** Keeps wifi on while the screen is off, until unlockWifi. */
    public static synchronized void lockWifi() {
        Context c = context();
        // The lock is built only once; without a context or WifiManager no lock exists and the
        // call does nothing.
        if (sWifiLock == null && c != null) {
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                sWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NetworkUtils");
            }
        }
        // WifiLocks are reference-counted by default, so the isHeld check keeps repeated calls
        // from acquiring twice, and one unlockWifi is enough to release.
        if (sWifiLock != null && !sWifiLock.isHeld()) {
            sWifiLock.acquire();
        }
    }

    public static synchronized void unlockWifi() {
        // Calling this before lockWifi, or twice in a row, does nothing.
        if (sWifiLock != null && sWifiLock.isHeld()) {
            sWifiLock.release();
        }
    }

    /** The first operator proxy's address when operator proxies are on and wifi is not, else null. */
    public static InetSocketAddress getTunnelProxy() {
        BasicConfig cfg = BasicConfig.instance();
        // Disabled proxies and an active wifi connection both mean a direct connection, signalled
        // by null.
        if (!cfg.isOperatorProxyEnabled() || isWifiActive()) {
            return null;
        }
        // The first proxy whose getProxy gives an address wins, and createUnresolved does no DNS
        // lookup here.
        for (OperatorProxy p : cfg.getOperatorProxy()) {
            OperatorProxy.ProxyAddr addr = p.getProxy();
            if (addr != null) {
                return InetSocketAddress.createUnresolved(addr.addr, addr.port);
            }
        }
        return null;
    }

    /** An IPv4 address held lowest byte first: 0x0100007F is 127.0.0.1. */
    public static String getIpString(int ip) {
        return (ip & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    public static String getIpString(byte[] ip) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ip != null && i < ip.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            // & 0xff prints bytes above 127 as 128–255 rather than negatives; every byte is
            // joined, so a 16-byte array gives 16 numbers.
            sb.append(ip[i] & 0xff);
        }
        return sb.toString();
    }

    public static int getLittleEndianInt(byte[] data, int start) {
        // data[start] is the lowest byte, so {0x01, 0, 0, 0} reads as 1. Four bytes from start
        // must exist, or the array access throws.
        return (data[start] & 0xff) | ((data[start + 1] & 0xff) << 8)
                | ((data[start + 2] & 0xff) << 16) | ((data[start + 3] & 0xff) << 24);
    }
}
