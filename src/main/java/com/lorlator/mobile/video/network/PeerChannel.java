/*
 * Runs a connected UDP link straight to one peer address. Datagrams arrive through onRead when the
 * selector drives the channel, or through read in blocking mode. In onRead, punch requests,
 * keep-alives, their acks and link-info exchange are answered or consumed by filterP2pMsg,
 * ping-check replies go to filterPingCheckRes, and everything else goes to the shared protocol
 * parser. checkHeartBeat sends at most one keep-alive per 1000 ms and calls reportBreak when sends
 * outrun arrivals or the peer goes quiet; on the older keep-alive path it also breaks when the
 * direct RTT compares badly. prepare must connect the channel before reads or writes, and close
 * sets a flag that silences later break reports.
 */
package com.lorlator.mobile.video.network;

import android.os.SystemClock;

import com.lorlator.mobile.conn.ConnMonitor;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2Ack;
import com.lorlator.mobile.video.p2p.PPeerKeepAlive;
import com.lorlator.mobile.video.p2p.PPeerKeepAliveAck;
import com.lorlator.mobile.video.p2p.PTryPunch;
import com.lorlator.mobile.video.p2p.PTryPunchAck;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.stat.IntAverage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public class PeerChannel extends ChannelBase {
    private InetSocketAddress mPeerSockAddr;
    private DatagramChannel mChannel;
    private boolean mIsBlocking;
    private boolean mClosing;

    private ByteBuffer mReadBuf;
    private byte[] heartBeatAck;

    private long mBytesRead;
    private int mPktRead;

    private long mBytesWrite;
    private int mPktWrite;

    /**
     * Keep-alives sent minus datagrams received, floored at zero; checkHeartBeat breaks the link
     * once it passes 5, so six sends with nothing coming back end the channel.
     */
    private int mBalancedHBCount;
    private long mLastRecvHBTime;
    private long mLastSendHBTime;
    /**
     * Counts heartbeats on the older keep-alive path; at RTT_UPDATE_INTERVAL it resets to zero and
     * triggers the route-quality comparison.
     */
    private int mRttUpdate;
    /**
     * Ten-sample averages: the peer's RTT plus our own RTT as reported in old-style acks, and the
     * measured direct round trip.
     */
    private IntAverage mBothRttMS;
    private IntAverage mP2pRtt;
    
    private byte[] heartBeatMsg;
    private byte[] heartBeatAck2;
    
    private byte[] heartBeatMsg2;
    private boolean mIsConnected;
    private ConnMonitor mConnListener;

    private static final int RTT_UPDATE_INTERVAL = 20;

    public PeerChannel(DatagramChannel udpChannel, InetSocketAddress peerSockAddr) {
        mBothRttMS = new IntAverage(10);
        mP2pRtt = new IntAverage(10);

        mPktRead = 0;
        mBytesRead = 0;

        mPktWrite = 0;
        mBytesWrite = 0;

        // Direct buffer reused for every datagram and cleared before each read; the channel
        // discards any bytes of a datagram beyond 1400.
        mReadBuf = ByteBuffer.allocateDirect(1400);
        // Preallocated arrays that keep-alives and acks are marshalled into, so each heartbeat
        // wraps one of them instead of allocating.
        heartBeatMsg = new byte[18];
        heartBeatAck = new byte[22];
        heartBeatMsg2 = new byte[22];
        heartBeatAck2 = new byte[18];

        mChannel = udpChannel;
        mPeerSockAddr = peerSockAddr;
        mRttUpdate = 0;
        mIsBlocking = true;
        mClosing = false;
        mIsConnected = false;

        // Both heartbeat clocks start at construction, so the 1000 ms send interval and the 5000
        // ms silence check count from here.
        long nowTime = SystemClock.uptimeMillis();
        mLastRecvHBTime = nowTime;
        mLastSendHBTime = nowTime;
        mBalancedHBCount = 0;
    }

    /**
     * Optional second listener, told of breaks after the global connection monitor.
     */
    public void setConnMonitor(ConnMonitor monitor) {
        mConnListener = monitor;
    }

    @Override
    public SelectableChannel channel() {
        return mChannel;
    }

    @Override
    public InetSocketAddress address() {
        return mPeerSockAddr;
    }

    @Override
    public boolean isTcp() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return mIsBlocking;
    }

    @Override
    public void onRead() {
        if (mChannel == null) {
            Log.e("yy-p2p", "trying to read null channel " + mPeerSockAddr);
            return;
        }
            
        try {
            mReadBuf.clear();
            int readLen = mChannel.read(mReadBuf);
            // A negative length is reported as a break, while a zero-byte read is only logged.
            if (readLen < 0) {
                Log.w ("yy-p2p", "readLen : " + readLen + ", genally it mean server has closed the connection" + mPeerSockAddr);
                reportBreak();
            } else if (readLen == 0) {
                Log.w ("yy-p2p", "UDP read 0 byte : " + mPeerSockAddr);
            } else {
                mReadBuf.flip();
                // Byte counters add a fixed 28 bytes to each datagram's payload length, so a
                // 100-byte payload counts as 128.
                mBytesRead += readLen + 8 + 20;
                mPktRead++;
                // Any arrival, data or control, cancels one unanswered heartbeat.
                if (mBalancedHBCount > 0) mBalancedHBCount--;
                // Control messages are checked first; only datagrams that neither filter claims
                // reach the protocol parser.
                if (!filterP2pMsg(mReadBuf) && !filterPingCheckRes(mReadBuf)) {
                    Env.protoParser().parse(mReadBuf, true);
                }
            }
        } catch (IOException e) {
            Log.e("yy-p2p", "onRead exception, " + mPeerSockAddr, e);
            // Errors raised once close has begun are expected and not reported.
            if (!mClosing) {
            	reportBreak();
            }
        }
    }

    /**
     * Returns true when the datagram was a peer control message and has been handled, so the
     * caller must not parse it again; only datagrams without the compact header are examined,
     * dispatched on the peeked URI.
     */
    private boolean filterP2pMsg(ByteBuffer bb) {
        if (!ProtoHeaders.peekCompactHeader(bb)) {
            int uri = ProtoHeaders.peekUri(bb);
            if (uri == 5377026) { // PTryPunch
                PTryPunch tryPunch = PTryPunch.unmarshal(bb);
                PTryPunchAck tryPunchAck = new PTryPunchAck();
                tryPunchAck.uid = tryPunch.uid;
                tryPunchAck.seq = tryPunch.seq;
                // The ack echoes the requester's uid and seq and adds our own uid, so the peer can
                // match it to its punch attempt.
                tryPunchAck.peerUid = Env.videoId().uid;
                ByteBuffer data = ByteBuffer.allocate(22);
                tryPunchAck.marshal(data);
                doSend(data);
                return true;
            } else if (uri == 5377538) { // PPeerKeepAlive
                PPeerKeepAlive ka = PPeerKeepAlive.unmarshal(bb);
                // A peer keep-alive counts as proof of life for the 5000 ms silence check.
                mLastRecvHBTime = SystemClock.uptimeMillis();
                PPeerKeepAliveAck ack = new PPeerKeepAliveAck();
                ack.peerUid = ka.peerUid;
                ack.timestamp = ka.timestamp;
                // Our current send-path RTT is carried in the ack; the peer's value arrives the
                // same way and feeds mBothRttMS.
                ack.peerRtt = Env.netSender().rttMS();
                ByteBuffer wrap = ByteBuffer.wrap(heartBeatAck);
                ack.marshal(wrap);
                doSend(wrap);
                return true;
            } else if (uri == 5377794) { // PPeerKeepAliveAck
                PPeerKeepAliveAck ack = PPeerKeepAliveAck.unmarshal(bb);
                int now = (int) SystemClock.uptimeMillis();
                // Both sides truncate uptime to int the same way, so the int subtraction still
                // gives elapsed milliseconds, e.g. 1050 - 1000 = 50.
                int p2pRtt = now - ack.timestamp;
                mP2pRtt.push(p2pRtt);
                int peerRtt = ack.peerRtt;
                int myRtt = Env.netSender().rttMS();
                // The combined figure is recorded only when both RTTs are positive, so a missing
                // measurement does not pull the average down.
                if (peerRtt > 0 && myRtt > 0) {
                    mBothRttMS.push(peerRtt + myRtt);
                }
                Log.d("yy-video-p2p", "p2p keep-alive ack. RTT=" + p2pRtt);
                return true;
            }else if(uri == 5378050){ // PP2pKeepAlive2
            	this.mLastRecvHBTime = SystemClock.uptimeMillis();
            	
            	PP2pKeepAlive2 pP2pKeepAlive2  = new PP2pKeepAlive2();
            	// The newer keep-alive messages are little-endian, so the read buffer's byte order
            	// is switched before unmarshalling.
            	bb.order(ByteOrder.LITTLE_ENDIAN);
            	pP2pKeepAlive2.unmarshall(bb);
            	mLinkQualityChecker.onPing(pP2pKeepAlive2.seq);
            	
            	PP2pKeepAlive2Ack pP2pKeepAlive2Ack  = new PP2pKeepAlive2Ack();
            	pP2pKeepAlive2Ack.peerUid = pP2pKeepAlive2.peerUid;
            	pP2pKeepAlive2Ack.timestamp = pP2pKeepAlive2.timestamp;
            	
            	// The reused array is cleared, set little-endian, filled and then flipped, so
            	// doSend writes exactly the marshalled bytes.
            	ByteBuffer peerKpLive2AckBuffer = ByteBuffer.wrap(heartBeatAck2);
            	peerKpLive2AckBuffer.clear();
            	peerKpLive2AckBuffer.order(ByteOrder.LITTLE_ENDIAN);
            	pP2pKeepAlive2Ack.marshall(peerKpLive2AckBuffer);
            	peerKpLive2AckBuffer.flip();
            	doSend(peerKpLive2AckBuffer);
            	
            	return true;
            }else if(uri == 5378306){ // PP2pKeepAlive2Ack
            	PP2pKeepAlive2Ack pP2pKeepAlive2Ack = new  PP2pKeepAlive2Ack();
            	bb.order(ByteOrder.LITTLE_ENDIAN);
            	pP2pKeepAlive2Ack.unmarshall(bb);
            	
            	int now = (int) SystemClock.uptimeMillis();
                int p2pRtt = now - pP2pKeepAlive2Ack.timestamp;
                
                mP2pRtt.push(p2pRtt);
                // This path feeds RTT to the link-quality checker; the RTT_UPDATE_INTERVAL
                // comparison in checkHeartBeat does not run for it.
                mLinkQualityChecker.onPingAck(p2pRtt);
            	Log.d("yy-video-p2p", "PeerChannel:keepAliveAck2. RTT="+ p2pRtt);
            	return true;
            }else if(uri == 5378562 || uri == 5378818){ // link info exchange
            	// Both link-info URIs go unparsed to the video sender, together with the URI so it
            	// can tell them apart.
            	Env.videoClient().getVideoSender().onExchLinkInfo(uri,bb);
            	return true;
            }
        }
        return false;
    }

    @Override
    protected void checkHeartBeat(long nowTime) {
        // Acts only when at least 1000 ms have passed since the last send, so calling more often
        // adds no traffic.
        long escaped = nowTime - mLastSendHBTime;
        if (escaped >= 1000) {
            long uptime = SystemClock.uptimeMillis();
            if (Env.videoClient().isP2pModifyEnable()) {
                PP2pKeepAlive2 pP2pKeepAlive2 = new PP2pKeepAlive2();
                pP2pKeepAlive2.peerUid = Env.videoId().uid;
                pP2pKeepAlive2.timestamp =  (int) uptime;
                pP2pKeepAlive2.seq = mLinkQualityChecker.getPingSeq();
                mLinkQualityChecker.onPingSend();
                ByteBuffer heartBeatBuffer = ByteBuffer.wrap(heartBeatMsg2);
                
                heartBeatBuffer.clear();
                heartBeatBuffer.order(ByteOrder.LITTLE_ENDIAN);
                pP2pKeepAlive2.marshall(heartBeatBuffer);
                heartBeatBuffer.flip();
                doSend(heartBeatBuffer);
            } else {
                PPeerKeepAlive ka = new PPeerKeepAlive();
                ka.peerUid = Env.videoId().uid;
                ka.timestamp = (int) uptime;
                ByteBuffer data = ByteBuffer.wrap(heartBeatMsg);
                ka.marshal(data);
                doSend(data);
            }
            
            // The stored send time is the uptime written into the message, not the nowTime
            // argument.
            mLastSendHBTime = uptime;
            
            mBalancedHBCount++;
            // Checks run in order and the first failure reports: imbalance, then more than 5000 ms
            // without a keep-alive, then route quality on the older path.
            if (mBalancedHBCount > 5) {
                Log.e("yy-p2p", "peer heartbeat not balanced!");
                reportBreak();
            } else {
                if (nowTime - mLastRecvHBTime > 5000) {
                    Log.e("yy-p2p", "peer heartbeat last recv time>5000!");
                    reportBreak();
                } else {
                    // The newer keep-alive path leaves quality decisions to the link-quality
                    // checker and skips the RTT comparison.
                    if(Env.videoClient().isP2pModifyEnable()) {
                        return;
                    }
                    mRttUpdate++;
                    if (mRttUpdate >= RTT_UPDATE_INTERVAL) {
                        int p2pRtt = mP2pRtt.avg();
                        mRttUpdate = 0;
                        int bothRtt = mBothRttMS.avg();
                        // With a p2p average of 300 ms and a combined RTT of 250 ms, the first
                        // condition holds and the link is dropped; any p2p average above 1000 ms
                        // also drops it.
                        if (p2pRtt > bothRtt || p2pRtt > 1000) {
                            Log.e("yy-video-p2p", "close p2p due to quality, p2p RTT:" + p2pRtt + ", bothMsRtt:" + bothRtt);
                            reportBreak();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean prepare() {
        try {
            // Connecting the datagram channel restricts it to the peer address, which the
            // channel's read and write calls require.
            resetStatus();
            mChannel.connect(mPeerSockAddr);
            mIsConnected = true;
            Log.i("yy-p2p", "[PeerChannel]open=" + mChannel.isOpen() + ",connected=" + mChannel.isConnected() + ",blocking=" + mChannel.isBlocking() +
                    ",peer=" + mPeerSockAddr);
            return true;
        } catch (IOException e) {
            Log.e("yy-p2p", "prepare exception", e);
        }
        return false;
    }

    @Override
    public synchronized boolean write(ByteBuffer data) {
        // True only when at least one byte was written; null input, a missing channel and errors
        // all give zero or less from doSend.
        return doSend(data) > 0;
    }

    @Override
    public ByteBuffer read() {
        if (mChannel == null) {
            Log.e("yy-p2p", "trying to read null channel " + mPeerSockAddr);
            return null;
        }
        
        // In non-blocking mode, reads come through onRead from the selector instead, so this
        // returns null.
        if (!isBlocking()) {
            return null;
        }
        
        ByteBuffer buf = null;
        try {
            mReadBuf.clear();
            int readLen = mChannel.read(mReadBuf);
            if (readLen < 0) {
                Log.e ("yy-p2p", "readLen : " + readLen + ", genally it mean server has closed the connection");
            } else if (readLen == 0) {
                Log.e ("yy-p2p", "UDP read 0 byte : " + mPeerSockAddr);
            } else {
                mReadBuf.flip();
                // Returns the shared read buffer itself, which the next read or onRead overwrites;
                // unlike onRead, no control filtering or heartbeat balancing happens here.
                buf = mReadBuf;
                mBytesRead += readLen + 8 + 20;
                mPktRead++;
            }
        } catch (IOException e) {
            Log.e("yy-p2p", "read exception, " + mPeerSockAddr, e);
        }
        return buf;
    }

    @Override
    public void close() {
        Log.i("yy-p2p", "p2p channel closing...");
        // Removal from the net runner happens even without a channel, so the runner stops calling
        // back.
        Env.netRunner().remove(this);
        
        if (mChannel == null) {
            Log.w("yy-p2p", "trying to close null channel");
            return;
        }
        // mClosing is set before the channel closes, so errors caused by closing are not reported
        // as breaks.
        mClosing = true;
        mIsConnected = false;
        try {
            mChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void setBlockingMode(boolean blocking) {
        try {
            // Going blocking removes the channel from the net runner first; going non-blocking
            // registers OP_READ only after configureBlocking(false), since a selector accepts only
            // non-blocking channels.
            mIsBlocking = blocking;
            if (blocking) {
                Env.netRunner().remove(this);
            }
            mChannel.configureBlocking(blocking);
            if (!blocking) {
                Log.i("yy-p2p", "p2p enter non-blocking " + mPeerSockAddr);
                Env.netRunner().setEvent(this, SelectionKey.OP_READ);
            } else {
                Log.i("yy-p2p", "p2p enter blocking " + mPeerSockAddr);
            }
        } catch (IOException e) {
            Log.e("yy-p2p", "setBlockingMode exception, addr=" + mPeerSockAddr, e);
        }
    }

    @Override
    public void enableLinkCheck(boolean enable) {
        // do nothing for p2p channel
    }

    @Override
    public int p2pRtt() {
        return mP2pRtt.avg();
    }

    @Override
    protected long getHeatBeatInterval() {
        return 4294967295L;
    }

    @Override
    protected long getCheckBeatInterval() {
        return 4294967295L;
    }

    @Override
    protected int doSend(ByteBuffer data) {
        // Returns -2 for null data, -1 without a channel, and otherwise the bytes written; an
        // IOException reports a break and returns 0.
        if (data == null) {
            return -2;
        } else if (mChannel == null) {
            Log.e("yy-p2p", "trying to write null channel " + mPeerSockAddr);
            return -1;
        }
        
        int len = 0;
        try {
            len = mChannel.write(data);
            ++mPktWrite;
            mBytesWrite += (len + 8 + 20);
        } catch (IOException e) {
            Log.e("yy-p2p", "doSend exception, " + mPeerSockAddr, e);
            reportBreak();
        }
        return len;
    }

    @Override
    public long bytesRead() {
        return mBytesRead;
    }

    @Override
    public long bytesWrite() {
        return mBytesWrite;
    }

    @Override
    public int pktsRead() {
        return mPktRead;
    }

    @Override
    public int pktsWrite() {
        return mPktWrite;
    }

    public void reportBreak() {
        // Once close has begun nothing is reported; otherwise each call marks the link down and
        // notifies the global monitor, then the optional listener.
        if (!mClosing) {
            Log.e("yy-video-p2p", "PeerChannel reportBreak");
            mIsConnected = false;
            Env.connMonitor().onConnBreak(this);
            if (mConnListener != null) {
                mConnListener.onConnBreak(this);
            }            
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

}
