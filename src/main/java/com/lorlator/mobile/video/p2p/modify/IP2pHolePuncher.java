/*
 * Declares the hole-punching contract: start opens a session as caller or callee, the request and
 * try-punch methods send and answer punch packets, the heartbeat methods confirm the path, and
 * stop ends it.
 */
package com.lorlator.mobile.video.p2p.modify;

import com.lorlator.mobile.video.VideoId;
import com.lorlator.mobile.video.p2p.PPeerKeepAlive;
import com.lorlator.mobile.video.p2p.PTryPunch;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface IP2pHolePuncher {
    public void setListener(IP2pPunchListener listener);
    public void start(boolean isCaller, SocketAddress server, VideoId VideoId);
    public void stop(boolean isForce);
    public void requestPunch();
    public void onPunchRequest(ByteBuffer data);
    public void tryPunch();
    public void onTryPunch(SocketAddress target, PTryPunch msg);
    public void onConnected();
    public void heartBeat();
    public void onHeartBeat(SocketAddress target, PPeerKeepAlive msg);
    public void onBothConnected();
}
