package com.lorlator.mobile.conn.p2p;

import android.os.SystemClock;

import com.lorlator.mobile.audio.net.IRttProvider;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.p2p.PPeerKeepAlive;
import com.lorlator.mobile.video.p2p.PPeerKeepAliveAck;
import com.lorlator.mobile.video.stat.IntAverage;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class HeartBeatCmd extends IPunchCommand {
    private static final int KEEP_ALIVE_LOSS_COUNT = 5;
    private static final int KEEP_ALIVE_WINDOW_SIZE = 10;
    private static final int P2P_RTT_THRESHOLD = 80; // ms
    private int mTimerCount;
    private ByteBuffer mSendBuf;
    private IntAverage mP2pRtt;
    private IntAverage mTotalMSRtt;
    private IRttProvider mRttMsProvider;
    private int mSendBalance;
    private int mRecvBalance;
    private int mAckCount;
    private int mRecvCount;
    private SocketAddress mTargetAddr;

    public HeartBeatCmd(SocketAddress targetAddr, IRttProvider rttProvider) {
        mTimerCount = 0;
        mSendBalance = 0;
        mRecvBalance = 0;
        mAckCount = 0;
        mRecvCount = 0;
        mTargetAddr = targetAddr;
        mSendBuf = ByteBuffer.allocate(40);
        mP2pRtt = new IntAverage(6);
        mTotalMSRtt = new IntAverage(6);
        mRttMsProvider = rttProvider;
    }

    @Override
    public void execute(P2pPuncher puncher) {
        if (++mTimerCount % 2 != 0) {
            return;
        }

        //
        // diff send and recv count, if it reaches 5, it means both we and peer are not
        // able to detect the peer.
        //
        boolean stateOk = (mSendBalance >= KEEP_ALIVE_LOSS_COUNT || mRecvBalance >= KEEP_ALIVE_LOSS_COUNT)?
                false : true;

        // check if we can decide if P2P is okay
        if (stateOk)
        {
            if (mAckCount >= KEEP_ALIVE_WINDOW_SIZE && mRecvCount >= KEEP_ALIVE_WINDOW_SIZE)
            {
                int p2pRttAvg = mP2pRtt.avg();
                int normalRtt = mTotalMSRtt.avg();

                Log.i("yy-p2p", "[p2p]punch comparing two link's RTT, p2p:" + p2pRttAvg
                    + " <=> svr:" + normalRtt);
                
                // p2p link is okay if
                // (1) P2P RTT is lower than normal link's RTT
                // (2) P2P RTT is lower than threshold P2P_RTT_THRESHOLD
                if (p2pRttAvg >= normalRtt || p2pRttAvg > P2P_RTT_THRESHOLD)
                {
                    Log.e("yy-p2p", "[p2p]punch failed due to channel quality not good.");
                    puncher.punchFail();
                    return;
                }

                if (!puncher.isP2pModeStarted()) {
                    puncher.punchSucceed();
                }
                
                mAckCount = 0;
                mRecvCount = 0;
            }
        }
        else
        {
            puncher.punchFail();
            Log.e("yy-p2p", "[p2p]punch failed due to beartbeat not balance.");
            return;
        }
        
        //
        // send client's UID and a timestamp
        //
        PPeerKeepAlive hb = new PPeerKeepAlive();
        hb.peerUid = puncher.uid();
        hb.timestamp = (int)SystemClock.uptimeMillis();

        //
        // send heart beat packet
        //
        mSendBuf.clear();
        hb.marshal(mSendBuf);
        puncher.sendData(mSendBuf, mTargetAddr);
        
        mSendBalance++;
        mRecvBalance++;
    }

    /**
     * respond to a heartbeat message from the peer with an ack which carries the measured RTT of
     * media server <-> phone of our side, which is used to decide if client should use p2p mode
     * or relay mode.
     */
    public void onHeartBeat(P2pPuncher puncher, ByteBuffer data, SocketAddress srcAddr) {
        PPeerKeepAlive hbMsg = PPeerKeepAlive.unmarshal(data);

        mRecvCount++;
        mRecvBalance = 0;
        
        // send an ack message to peer, piggyback the measured RTT of Media server <-> phone.
        PPeerKeepAliveAck ack = new PPeerKeepAliveAck();
        ack.peerUid = hbMsg.peerUid;
        ack.timestamp = hbMsg.timestamp;
        ack.peerRtt = mRttMsProvider.getLatestRttMS();
        
        // send.
        mSendBuf.clear();
        ack.marshal(mSendBuf);
        puncher.sendData(mSendBuf, srcAddr);
    }
    

    /**
     * handle the heartbeat ack from the peer, extract the RTT(Media server <-> phone)
     * value sent from peer, calculate the p2p RTT(phone <-> phone) and feed both RTTs to
     * average stats to be used by p2p vs relay decision making.
     */
    public void onHeartBeatAck(P2pPuncher puncher, ByteBuffer data, SocketAddress srcAddr) {
        PPeerKeepAliveAck ack = PPeerKeepAliveAck.unmarshal(data);
        mSendBalance = 0;
        mAckCount++;
        
        // calculate p2p RTT.
        int now = (int)SystemClock.uptimeMillis();
        int p2pRtt = now - ack.timestamp;
        mP2pRtt.push(p2pRtt);

        // get RTT of media server <-> phone of our side.
        int myMSRtt = mRttMsProvider.getLatestRttMS();
        
        // get RTT of media server <-> phone of peer side, sent by peer in the message.
        int hisMSRtt = ack.peerRtt;    
        
        // push them into averager.
        if (myMSRtt > 0 && hisMSRtt > 0)
            mTotalMSRtt.push(myMSRtt + hisMSRtt);
    }

    public int latestRTT() {
        return mP2pRtt.last();
    }
}
