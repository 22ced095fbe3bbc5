package com.lorlator.mobile.video.p2p.modify;

import com.lorlator.mobile.video.network.PeerChannel;

public interface IP2pPunchListener {
    /**
     * Called when the puncher has started.
     */
    void onPunchStarted(IP2pHolePuncher p2pPuncher);
    /**
     * Called with the punched peer channel.
     * @param peerChannel
     */
    void onPunchSucceed(PeerChannel peerChannel);
    /**
     * Called when the connection check after punching fails.
     */
    void onPunchFail();
}
