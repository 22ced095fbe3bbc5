/*
 * Static network checks: whether an active connection exists, read from `ConnectivityManager`
 * through the app context, and the system's default proxy as a socket address.
 */
package com.duowan.ark.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.duowan.ark.app.BaseApp;

import java.net.InetSocketAddress;

public class NetworkUtil {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BaseApp.gContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // `getActiveNetworkInfo` is null when there is no default network, which counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The proxy that the current network asks for, or null when it names none.
     */
    @SuppressWarnings("deprecation")
    public static InetSocketAddress getTunnelProxy() {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // Android reports "no proxy" as a null host and a port of -1; both are mapped to null
        // here.
        if (host == null || host.length() == 0 || port <= 0) {
            return null;
        }
        return new InetSocketAddress(host, port);
    }
}
