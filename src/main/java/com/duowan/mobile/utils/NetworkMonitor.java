/*
 * A single shared broadcast receiver that ignores any action other than the connectivity change.
 * For that action it reads the active network through NetworkUtils.getActiveNetwork and calls
 * every listener with the matching callback. Listeners sit in a copy-on-write list, so they can
 * add or remove themselves during a callback; mLastType is the only state kept between broadcasts.
 */
package com.duowan.mobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the connectivity broadcast and tells its listeners of the active network's state,
 * with the ConnectivityManager type of the network (the last connected one when disconnected).
 */
public class NetworkMonitor extends BroadcastReceiver {

    public interface OnNetworkChange {
        void onDisconnected(int type);

        void onConnecting(int type);

        void onConnected(int type);
    }

    private static final NetworkMonitor sInstance = new NetworkMonitor();

    private final CopyOnWriteArrayList<OnNetworkChange> mListeners = new CopyOnWriteArrayList<OnNetworkChange>();
    /**
     * Stays -1 until the first connected broadcast, so a disconnect seen before any connection
     * reports type -1.
     */
    private volatile int mLastType = -1;

    public static NetworkMonitor instance() {
        return sInstance;
    }

    public void addListener(OnNetworkChange l) {
        mListeners.addIfAbsent(l);
    }

    public void removeListener(OnNetworkChange l) {
        mListeners.remove(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo info = NetworkUtils.getActiveNetwork(context);
        // Connected is tested first because a connected network also counts as
        // connected-or-connecting.
        if (info != null && info.isConnected()) {
            mLastType = info.getType();
            for (OnNetworkChange l : mListeners) {
                l.onConnected(info.getType());
            }
        } else if (info != null && info.isConnectedOrConnecting()) {
            for (OnNetworkChange l : mListeners) {
                l.onConnecting(info.getType());
            }
        } else {
            for (OnNetworkChange l : mListeners) {
                l.onDisconnected(mLastType);
            }
        }
    }
}
