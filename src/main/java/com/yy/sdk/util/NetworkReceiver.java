package com.yy.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Tells the registered listeners whether a network is there each time connectivity changes. */
public class NetworkReceiver extends BroadcastReceiver {
    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean available);
    }

    private static final List<NetworkStateListener> sListeners = new ArrayList<NetworkStateListener>();

    public static void addNetworkStateListener(NetworkStateListener l) {
        synchronized (sListeners) {
            if (!sListeners.contains(l)) {
                sListeners.add(l);
            }
        }
    }

    public static void removeNetworkStateListener(NetworkStateListener l) {
        synchronized (sListeners) {
            sListeners.remove(l);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = Utils.isNetworkAvailable(context);
        List<NetworkStateListener> ls;
        synchronized (sListeners) {
            ls = new ArrayList<NetworkStateListener>(sListeners);
        }
        for (NetworkStateListener l : ls) {
            l.onNetworkStateChanged(available);
        }
    }
}
