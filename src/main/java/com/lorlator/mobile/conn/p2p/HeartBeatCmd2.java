/*
 * Sends periodic keep-alives to the peer and answers the peer's own keep-alives, turning echoed
 * timestamps into a peer-to-peer round-trip time. Each execute first asks the puncher's shared
 * quality checker whether pinging may go on, failing the punch if not; otherwise it sends our uid,
 * an uptime timestamp and the checker's sequence number. The peer echoes uid and timestamp in an
 * ack, and onHeartBeatAck feeds the measured RTT back to the same checker.
 */
package com.lorlator.mobile.conn.p2p;

import android.os.SystemClock;

import com.lorlator.mobile.audio.net.IRttProvider;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2Ack;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeartBeatCmd2 extends IPunchCommand {
    private ByteBuffer mSendBuf;
    private SocketAddress mTargetAddr;
    private int lastP2pRtt;
    
    public HeartBeatCmd2(SocketAddress targetAddr, IRttProvider rttProvider) {
        // Stays -1 until the first ack arrives, so latestRTT reports -1 before any measurement.
        lastP2pRtt = -1;
        mTargetAddr = targetAddr;
        mSendBuf = ByteBuffer.allocate(62);
        // Incoming packets are switched to little-endian too, so both directions use one byte
        // order.
        mSendBuf.order(ByteOrder.LITTLE_ENDIAN);
    }
    
    @Override
    public void execute(P2pPuncher puncher) {
        boolean stateOk = puncher.getQualityChecker().onPingSend();
        if (!stateOk) {
            puncher.punchFail();
            Log.e("yy-p2p", "[p2p]punch failed due to beartbeat not balance.");
            return;
        }

        // send client's UID and a timestamp
        PP2pKeepAlive2 hb = new PP2pKeepAlive2();
        hb.peerUid = puncher.uid();
        hb.timestamp = (int)SystemClock.uptimeMillis();
        hb.seq = puncher.getQualityChecker().getPingSeq();

        // send heart beat packet
        mSendBuf.clear();
        hb.marshall(mSendBuf);
        // Flip sets the limit to the bytes just written, which the puncher counts and sends.
        mSendBuf.flip();
        puncher.sendData(mSendBuf, mTargetAddr);
    }
    
    public void onHeartBeat(P2pPuncher puncher, ByteBuffer data, SocketAddress srcAddr) {
        PP2pKeepAlive2 hbMsg = new PP2pKeepAlive2();
        data.order(ByteOrder.LITTLE_ENDIAN);
        hbMsg.unmarshall(data);
        
        puncher.getQualityChecker().onPing(hbMsg.seq);

        // send an ack message to peer.
        PP2pKeepAlive2Ack ack = new PP2pKeepAlive2Ack();
        ack.peerUid = hbMsg.peerUid;
        ack.timestamp = hbMsg.timestamp;

        // send.
        mSendBuf.clear();
        ack.marshall(mSendBuf);
        mSendBuf.flip();
        puncher.sendData(mSendBuf, srcAddr);
    }
    
    public void onHeartBeatAck(P2pPuncher puncher, ByteBuffer data, SocketAddress srcAddr) {
        PP2pKeepAlive2Ack ack = new PP2pKeepAlive2Ack();
        data.order(ByteOrder.LITTLE_ENDIAN);
        ack.unmarshall(data);
        
        // calculate p2p RTT.
        int now = (int)SystemClock.uptimeMillis();
        // Only our own clock is read, since the ack echoes our timestamp: sent at 1000, acked at
        // 1045, RTT is 45. Int subtraction wraps, so the truncated uptime still gives the right
        // difference.
        int p2pRtt = now - ack.timestamp;
        lastP2pRtt = p2pRtt;
        
        puncher.getQualityChecker().onPingAck(p2pRtt);
    }
    
    public int latestRTT() {
        return lastP2pRtt;
    }
}
