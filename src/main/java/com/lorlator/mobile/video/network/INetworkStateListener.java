package com.lorlator.mobile.video.network;

/**
 * Told by NetworkChangeReceiver whether the device has connectivity.
 */
public interface INetworkStateListener {
    void onNetworkStateChanged(boolean available);
}
