/*
 * Punches a UDP path to a peer and hands the working socket to the listener as a PeerChannel.
 * start opens one blocking datagram socket, a handler thread that runs one-second resend tasks,
 * and a read thread that dispatches packets by uri. The caller, and the callee once the peer's
 * request arrives, keep asking the server to forward a punch request. Both sides then send
 * try-punches to the peer's public and local addresses, and to any try-punch source, until an ack
 * arrives. Heartbeats follow; after five received and five acked the socket is handed over, and a
 * failed check reports failure and stops.
 */
package com.lorlator.mobile.video.p2p.modify;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.NetworkUtil;
import com.lorlator.mobile.video.VideoId;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.network.PeerChannel;
import com.lorlator.mobile.video.p2p.PP2pPunchReq;
import com.lorlator.mobile.video.p2p.PP2pPunchReqForward;
import com.lorlator.mobile.video.p2p.PPeerKeepAlive;
import com.lorlator.mobile.video.p2p.PPeerKeepAliveAck;
import com.lorlator.mobile.video.p2p.PTryPunch;
import com.lorlator.mobile.video.p2p.PTryPunchAck;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.stat.IntAverage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;

/**
 * Call setListener() and start() with the SocketAddress of the P2P server; the punched
 * PeerChannel will be passed to the listener.
 */
public class P2pHolePuncher implements IP2pHolePuncher {
    public static final int P2P_ACCEPTABLE_RTT = 1000;

    /**
     * Read timeout of the socket, 1000 ms, so the read thread rechecks mIsRunning at least once a
     * second.
     */
    private static final int UDP_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(1);

    private VideoId mVideoInfo;
    private HandlerThread mWriteThread;
    private Handler mHandler;
    private DatagramChannel mUdpChannel;
    private ReadThread mReadThread;
    private IP2pPunchListener mPunchListener;

    /**
     * Local and public come from the forwarded punch request; the punch address is the source of a
     * peer try-punch seen before our own ack.
     */
    private SocketAddress mPeerLocalAddr;
    private SocketAddress mPeerPublicAddr;
    private SocketAddress mPeerPunchAddr;
    /**
     * Make try-punch and the callee's punch requests start once per session; stop clears both.
     */
    private boolean mTryPunchStarted = false;
    private boolean mReqPunchStarted = false;

    private SocketAddress mServerAddr;
    /**
     * Source of the latest try-punch ack; heartbeats go here and the handed-over PeerChannel
     * targets it.
     */
    private SocketAddress mPeerConnectedAddr;

    /**
     * Heartbeats sent minus acks received, guarded by mHbLock because the handler thread
     * increments it and the read thread decrements it.
     */
    private int mHbBalance = 0;
    private final Object mHbLock = new Object();
    /**
     * Uptime of the last heartbeat received from the peer; 0 means none yet, which the connection
     * check treats as fresh.
     */
    private long mHbLastTs = 0;
    private boolean mIsConnected = false;
    /**
     * Heartbeats received and acks received; both must reach HEARTBEAT_COUNT before the socket is
     * handed over.
     */
    private int mHBRecvCount = 0;
    private int mHBAckCount = 0;
    private static final int HEARTBEAT_COUNT = 5;
    /**
     * Fed with the direct RTT of each heartbeat ack, and with the sum of both sides' netSender
     * RTTs when both are positive.
     */
    private IntAverage mP2pRtt = new IntAverage(10);
    private IntAverage mBothRttMs = new IntAverage(10);

    /**
     * Sent to the server every second until a try-punch from the peer arrives and sets
     * mTryPunchRecv, so the server keeps forwarding our addresses.
     */
    private Runnable mRequestPunchTask =  new Runnable() {
        private ByteBuffer buffer = ByteBuffer.allocate(28);
        @Override
        public void run() {
            if (!mTryPunchRecv) {
                PP2pPunchReq request = new PP2pPunchReq();
                request.from_id = mVideoInfo.uid;
                request.sid = mVideoInfo.sid;
                request.to_id = -1;
                request.local_ip = NetworkUtil.getCachedLocalIp();
                DatagramSocket udpSocket = mUdpChannel.socket();
                // The cast keeps the low 16 bits, so ports above 32767 go out negative, e.g. 40000
                // becomes -25536.
                request.local_port = (short) udpSocket.getLocalPort();
                buffer.clear();
                request.marshal(buffer);
                try {
                    mUdpChannel.send(buffer, mServerAddr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reschedules itself; the loop ends through mTryPunchRecv or when stop quits the
                // handler thread.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Sends a try-punch to the peer's public address every second until a try-punch ack arrives;
     * while onPunchRequest has not yet set the address it only logs and retries.
     */
    private Runnable mTryPunchPublicTask = new Runnable() {

        // Each task keeps its own sequence, which onTryPunch on the peer echoes back in the ack.
        private int curSeq = 0;
        private ByteBuffer pubPunchMsg = ByteBuffer.allocate(18);

        @Override
        public void run() {
            if (!mTryPunchAckRecv) {
                if (mPeerPublicAddr == null) {
                    Log.e("yy-p2p", "try punch public ip: null");
                } else {
                    PTryPunch punch = new PTryPunch();
                    punch.seq = curSeq++;
                    punch.uid = mVideoInfo.uid;
                    pubPunchMsg.clear();
                    punch.marshal(pubPunchMsg);
                    try {
                        mUdpChannel.send(pubPunchMsg, mPeerPublicAddr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Same loop as the public task, aimed at the peer's reported local address.
     */
    private Runnable mTryPunchLocalTask = new Runnable() {

        private int curSeq = 0;
        private ByteBuffer localPunchMsg = ByteBuffer.allocate(18);

        @Override
        public void run() {
            if (!mTryPunchAckRecv) {
                if (mPeerLocalAddr == null) {
                    Log.e("yy-p2p", "try punch local ip: null");
                } else {
                    PTryPunch punch = new PTryPunch();
                    punch.seq = curSeq++;
                    punch.uid = mVideoInfo.uid;
                    localPunchMsg.clear();
                    punch.marshal(localPunchMsg);
                    try {
                        mUdpChannel.send(localPunchMsg, mPeerLocalAddr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Same loop aimed at the source address of the peer's own try-punch, which may differ from the
     * addresses the server reported.
     */
    private Runnable mTryPunchBackTask = new Runnable() {

        private int curSeq = 0;
        private ByteBuffer localPunchMsg = ByteBuffer.allocate(18);

        @Override
        public void run() {
            if (!mTryPunchAckRecv) {
                if (mPeerPunchAddr == null) {
                    Log.e("yy-p2p", "try punch back ip: null");
                } else {
                    PTryPunch punch = new PTryPunch();
                    punch.seq = curSeq++;
                    punch.uid = mVideoInfo.uid;
                    localPunchMsg.clear();
                    punch.marshal(localPunchMsg);
                    try {
                        mUdpChannel.send(localPunchMsg, mPeerPunchAddr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Started by onConnected; runs until stop quits the handler thread, and after handover
     * heartBeat returns early because mUdpChannel is null.
     */
    private Runnable mHeartBeatTask = new Runnable() {
        @Override
        public void run() {
            heartBeat();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The link counts as alive while at most 10 heartbeats are unacked and the last received
     * heartbeat is at most 5 s old, or none has come yet. Example: 11 sends with no ack give
     * balance 11 and fail; 6 sends, 5 acks and 5 received give balance 1 and hand over.
     */
    private Runnable mConnCheckTask = new Runnable() {
        @Override
        public void run() {
            long curTs = SystemClock.uptimeMillis();
            int hbBalance;
            synchronized (mHbLock) {
                hbBalance = mHbBalance;
            }
            if (hbBalance <= 10 && (mHbLastTs == 0 || curTs - mHbLastTs <= 5 * 1000)) {
                mIsConnected = true;
            } else {
                mIsConnected = false;
            }

            if (mIsConnected) {
                if (mHBRecvCount >= HEARTBEAT_COUNT && mHBAckCount >= HEARTBEAT_COUNT) {
                    onBothConnected(); // connected.
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            } else {
                mPunchListener.onPunchFail();
                Log.w("yy-p2p", "conn check failed, closing.");
                // The listener is told first, then stop closes the socket and ends both threads.
                stop(false);
            }
        }
    };

    /**
     * Separate reused arrays because heartbeats are written on the handler thread and acks on the
     * read thread; wrapping per send resets the position.
     */
    private byte[] heartBeatMsg = new byte[18];
    private byte[] heartBeatAck = new byte[22];

    private boolean mIsCaller = false;
    /**
     * Volatile because stop and stopMe clear it on other threads while the read loop tests it.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Set by the read thread: the first try-punch ends the punch-request loop, the first try-punch
     * ack ends all three try-punch loops.
     */
    private boolean mTryPunchRecv = false;
    private boolean mTryPunchAckRecv = false;

    @Override
    public void setListener(IP2pPunchListener listener) {
        mPunchListener = listener;
    }

    @Override
    public void start(boolean isCaller, SocketAddress server, VideoId videoInfo) {
        Log.d("yy-p2p", "##puncher start,caller:" + isCaller + ", svr:" + server);
        Log.d("yy-video-p2p", "P2pHolePuncher:start");
        // The handler must exist before requestPunch below posts to it.
        mWriteThread = new HandlerThread("p2p-write");
        mWriteThread.start();
        mHandler = new Handler(mWriteThread.getLooper());

        mIsCaller = isCaller;
        mServerAddr = server;
        mVideoInfo = videoInfo;
        try {
            mUdpChannel = DatagramChannel.open();
            // bind(null) takes an ephemeral port; this one socket serves the server exchange,
            // punching, heartbeats and the final PeerChannel.
            mUdpChannel.socket().bind(null);
            mUdpChannel.configureBlocking(true);
            mUdpChannel.socket().setSoTimeout(UDP_TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
            // On open failure the listener gets onPunchFail and onPunchStarted is never called.
            mPunchListener.onPunchFail();
            stop(false);
            return;
        }
        // Must be true before the read thread starts, or its loop exits at once.
        mIsRunning = true;
        mReadThread = new ReadThread();
        mReadThread.start();

        // Only the caller asks the server now; the callee waits for onPunchRequest.
        if (mIsCaller) { // request punch
            Log.d("yy-video-p2p", "isCaller=" + mIsCaller + "," + "requestPunch");
            requestPunch();
            mReqPunchStarted = true;
        }
        mPunchListener.onPunchStarted(this);
    }

    @Override
    public void stop(boolean isForce) {
        // Locks on the puncher, like the read thread's channel fetch and the handover. A forced
        // stop waits up to 1 s for the handler thread and interrupts the read thread; either way
        // the read thread is joined for up to 1 s, a still-owned socket is closed and the session
        // flags are reset.
        synchronized (this){
        Log.d("yy-p2p", "##puncher stop..peer=" + mPeerConnectedAddr);
        mTryPunchStarted = false;
        mReqPunchStarted = false;

        if (mWriteThread != null) {
            mWriteThread.quit();
            if (isForce) {
                try {
                    mWriteThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mWriteThread = null;
        }
        if (mReadThread != null) {
            mReadThread.stopMe();
            if (isForce) {
                mReadThread.interrupt();
            }
            try {
                mReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mReadThread = null;
        }
        if (mUdpChannel != null) {
            try {
                Log.e("yy-p2p", "[hole-puncher]close current UdpChannel.");
                mUdpChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mUdpChannel = null;
        }
        mIsCaller = false;
        mIsRunning = false;
        mTryPunchRecv = false;
        mTryPunchAckRecv = false;
        Log.d("yy-video-p2p", "P2pHolePuncher:stop");
        }
    }

    // asks the server to forward a punch request to the peer, repeated until a try-punch arrives
    @Override
    public void requestPunch() {
        mHandler.post(mRequestPunchTask);
    }

    @Override
    public void onPunchRequest(ByteBuffer data) {
        // Carries the peer's local and public addresses, which the local and public try-punch
        // tasks read on their next run.
        PP2pPunchReqForward msg = PP2pPunchReqForward.unmarshal(data);
        mPeerLocalAddr = NetworkUtil.parseNetAddress(msg.local_ip, msg.local_port);
        mPeerPublicAddr = NetworkUtil.parseNetAddress(msg.public_ip, msg.public_port);
        // Each call refreshes the addresses, but the loops start only once; later calls just
        // change where they send.
        if (!mTryPunchStarted) {
            tryPunch();
            mTryPunchStarted = true;
        }
        // the callee requests a punch too, once the peer's request has arrived
        if (!mIsCaller && !mReqPunchStarted) {
            requestPunch();
            mReqPunchStarted = true;
        }
    }

    /*=============================*
     * role: caller & callee
     *=============================*/

    // start sending punch packet to try establish punch hole.
    @Override
    public void tryPunch() {
        // Both loops start together; whichever address gets through first yields the ack that
        // stops them.
        mHandler.post(mTryPunchPublicTask);
        mHandler.post(mTryPunchLocalTask);
    }

    @Override
    public void onTryPunch(SocketAddress target, PTryPunch msg) {
        // Runs on the read thread. A try-punch from the peer ends our punch requests; the ack
        // echoes its uid and seq, adds our uid, and goes back to the packet's source.
        mTryPunchRecv = true;
        PTryPunchAck ack = new PTryPunchAck();
        ack.uid = msg.uid;
        ack.seq = msg.seq;
        ack.peerUid = mVideoInfo.uid;
        ByteBuffer bb = ByteBuffer.allocate(22);
        ack.marshal(bb);
        try {
            mUdpChannel.send(bb, target);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        Log.d("yy-video-p2p", "P2pHolePuncher:onTryPunchAck");
        // Repeated acks only update mPeerConnectedAddr in the read thread; the heartbeat and check
        // loops start once.
        if (mTryPunchAckRecv) {
            return;
        }
        mTryPunchAckRecv = true;
        mHandler.post(mHeartBeatTask);
        mHandler.post(mConnCheckTask);
    }

    @Override
    public void heartBeat() {
        PPeerKeepAlive hb = new PPeerKeepAlive();
        hb.peerUid = mVideoInfo.uid;
        // uptimeMillis is truncated to int; the ack echoes it and the RTT is computed with the
        // same truncation, so short differences stay correct across wrap.
        hb.timestamp = (int) SystemClock.uptimeMillis();
        ByteBuffer bb = ByteBuffer.wrap(heartBeatMsg);
        hb.marshal(bb);
        // Read the field once so a concurrent handover or stop cannot null it between the check
        // and the send.
        DatagramChannel chan = mUdpChannel;
        if (chan == null) { // channel may already be handed over or closed
            return;
        }
        DatagramSocket udpSocket = chan.socket();
        udpSocket.getLocalPort();
        try {
            chan.send(bb, mPeerConnectedAddr);
            // The balance rises only after a successful send, so failed sends do not count toward
            // the unacked limit.
            synchronized (mHbLock) {
                mHbBalance++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHeartBeat(SocketAddress target, PPeerKeepAlive msg) {
        // Runs on the read thread; the count and timestamp feed the connection check.
        mHBRecvCount++;
        mHbLastTs = SystemClock.uptimeMillis();
        PPeerKeepAliveAck ack = new PPeerKeepAliveAck();
        ack.peerUid = msg.peerUid;
        ack.timestamp = msg.timestamp;
        // Also sends this side's netSender RTT, which the peer adds to its own for mBothRttMs.
        ack.peerRtt = Env.netSender().rttMS();
        ByteBuffer bb = ByteBuffer.wrap(heartBeatAck);
        ack.marshal(bb);
        try {
            if (mUdpChannel != null) { // channel may already be handed over or closed
                mUdpChannel.send(bb, target);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBothConnected() {
        Log.d("yy-video-p2p", "onBothConnected()");
        PeerChannel p2pChan;

        DatagramChannel tmpChan = null;
        // Taking the socket under the puncher lock ends the read loop, makes heartbeats and acks
        // skip sending, and keeps stop from closing it.
        synchronized (this) {
            tmpChan = mUdpChannel;
            mUdpChannel = null;
        }

        p2pChan = new PeerChannel(tmpChan, (InetSocketAddress) mPeerConnectedAddr);
        // On success the PeerChannel owns the socket with its own beat and link checks off, and
        // stop(false) ends the puncher threads; if prepare fails the socket is closed below and
        // the listener hears nothing.
        if (p2pChan.prepare()) {
            p2pChan.setBlockingMode(false);
            p2pChan.enableCheckBeat(false);
            p2pChan.enableHeartBeat(false);
            p2pChan.enableP2PBeat(false);
            p2pChan.enableLinkCheck(false);
            mPunchListener.onPunchSucceed(p2pChan);
            tmpChan = null; // now owned by the peer channel
            stop(false);
        } else {
            Log.d("yy-video-p2p", "p2pChan.prepare() fail");
        }
        if (tmpChan != null) {
            try {
                tmpChan.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives on the shared socket and dispatches packets; it ends when mIsRunning is cleared or
     * the socket is handed over or released by stop.
     */
    private class ReadThread extends Thread {
        private ByteBuffer buffer = ByteBuffer.allocate(2048);

        public ReadThread() {
            super("p2p-read");
        }

        @Override
        public void run() {
            while (mIsRunning && mUdpChannel != null) {
                try {
                    buffer.clear();
                    SocketAddress srcAddr;
                    DatagramChannel channel;
                    synchronized (P2pHolePuncher.this) {
                        channel = mUdpChannel;
                    }
                    if(channel==null){
                       return;
                    }
                    // The socket's receive, unlike the channel's, returns after UDP_TIMEOUT.
                    DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.capacity());
                    channel.socket().receive(packet);
                    srcAddr = packet.getSocketAddress();
                    // The packet wrote straight into the backing array, so position is set to its
                    // length and flip turns that into the limit; a 22-byte ack leaves position 0,
                    // limit 22.
                    buffer.position(packet.getLength());
                    if (srcAddr != null) {
                        buffer.flip();
                        // Packets accepted by peekCompactHeader are dropped; only uri-based p2p
                        // messages are handled.
                        if (ProtoHeaders.peekCompactHeader(buffer));
                        else {
                            int p2pUri = ProtoHeaders.peekUri(buffer);
                            switch (p2pUri) {
                                case 5377026: // try punch
                                    Log.d("yy-p2p",
                                            "[HolePuncher]##TryPunch received:" + srcAddr);
                                    PTryPunch punchMsg = PTryPunch.unmarshal(buffer);
                                    onTryPunch(srcAddr, punchMsg);
                                    // Before our ack arrives, the try-punch source becomes a third
                                    // target; removing first keeps a single back loop even when
                                    // several try-punches arrive.
                                    if (!mTryPunchAckRecv) {
                                        mPeerPunchAddr = srcAddr;
                                        mHandler.removeCallbacks(mTryPunchBackTask);
                                        mHandler.post(mTryPunchBackTask);
                                    }
                                    break;
                                case 5377282: // try punch ack
                                    // Every ack overwrites the connected address, though
                                    // onConnected starts the loops only once.
                                    mPeerConnectedAddr = srcAddr;
                                    Log.d("yy-p2p", "[HolePuncher]##TryPunchAck received:" + mPeerConnectedAddr);
                                    onConnected();
                                    break;
                                case 5377538: // keep-alive
                                    Log.d("yy-p2p", "[HolePuncher]p2p keep-alive received:" + srcAddr);
                                    PPeerKeepAlive hb = PPeerKeepAlive.unmarshal(buffer);
                                    onHeartBeat(srcAddr, hb);
                                    break;
                                case 5377794: // keep-alive ack
                                    PPeerKeepAliveAck ack = PPeerKeepAliveAck.unmarshal(buffer);
                                    // Updated together under mHbLock, pairing with heartBeat's
                                    // increment.
                                    synchronized (mHbLock) {
                                        mHbBalance--;
                                        mHBAckCount++;
                                    }
                                    // Example: a heartbeat stamped 1000 and acked at uptime 1120
                                    // gives an RTT of 120 ms.
                                    int p2pRTT = (int) SystemClock.uptimeMillis() - ack.timestamp;
                                    mP2pRtt.push(p2pRTT);
                                    // ack.peerRtt: rtt of peer recorded by peer's netSender
                                    int peerNetSenderRtt = ack.peerRtt;
                                    int netSenderRtt = Env.netSender().rttMS();
                                    if (peerNetSenderRtt > 0 && netSenderRtt > 0) {
                                        mBothRttMs.push(peerNetSenderRtt + netSenderRtt);
                                    }
                                    Log.d("yy-p2p", "[HolePuncher]p2p keep-alive ack. p2p RTT=" + p2pRTT +
                                                    ", from=" + srcAddr + ", hisRttMs=" + peerNetSenderRtt
                                                    + ",myRttMs=" + netSenderRtt);
                                    break;
                                default:
                                    Log.e("yy-p2p", "[HolePuncher]unknown p2p msg, uri=" + p2pUri);
                                    break;
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // nothing within UDP_TIMEOUT: check mIsRunning again
                } catch (IOException e) {
                    // Other I/O errors, including those after the socket closes, are logged and
                    // the loop retests its condition.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only clears the flag; the thread sees it once its current receive returns, at most
         * UDP_TIMEOUT later.
         */
        public void stopMe() {
            mIsRunning = false;
        }
    }
}
