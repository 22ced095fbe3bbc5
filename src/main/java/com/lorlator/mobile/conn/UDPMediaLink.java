/*
 * Runs a UDP media link to a media proxy, routing each incoming message by uri through
 * regUriHandler to one of the anonymous handlers below. login() sends a login packet, arms a
 * timeout and routes login responses and voice packets to mLoginingHandler. The first message that
 * handler accepts marks the link logged in. It then starts the ping, p2p ping3, call-config and
 * keepalive2 traffic and swaps in the handlers for their replies. As an alternative, startSlave()
 * only sends periodic check packets and counts the unanswered ones. mHasLogined and mIsSlave
 * record the current mode, and handleCloseEvent uses them to decide which timers to cancel.
 */
package com.lorlator.mobile.conn;

import android.os.Build;
import android.os.SystemClock;

import com.lorlator.mobile.audio.statistics.outlet.P2pPing3Stat;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.network.NetworkLooper;
import com.lorlator.mobile.video.network.TimerTask;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2;
import com.lorlator.mobile.video.p2p.PP2pKeepAlive2Ack;
import com.lorlator.mobile.video.protocol.PMediaTransmissionData;
import com.lorlator.mobile.video.stat.IntAverage;
import com.lorlator.mobile.video.stat.UpdateableMinIntAverage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public class UDPMediaLink extends MediaLink {
    /**
     * Window sizes for the proxy ping RTT average and for the per-serial p2p ping3 total average.
     */
    private static final int RTT_SAMPLES = 6;
    private static final int RTT_RS_SAMPLES = 6;

    public static final int UDP_PING_INTERV = 3000;
    public static final int UDP_PING_LOSS_COUNT = 3;

    /**
     * A tick sends a check while the loss counter read before incrementing is 0, 1 or 2, and
     * disconnects when it reads 3, so with no CheckRes the fourth tick, about 12 s after the last
     * reset, drops the link.
     */
    public static final int UDP_CHECK_INTERV = 3000;
    public static final int UDP_CHECK_LOSS_COUNT = 3;

    public static final int P2PPING3_INTERVAL = 5000;

    private TimerTask mLoginTimeoutTask;
    private TimerTask mP2pKeepAlive2Task;
    private TimerTask mP2pPing3Task;

    /**
     * Set by the first message mLoginingHandler accepts; cleared on a login failure code or when
     * pings go unanswered.
     */
    private boolean mHasLogined = false;
    private boolean mIsSlave = false;

    private IntAverage mRttAverage = new IntAverage(RTT_SAMPLES);
    private UpdateableMinIntAverage mRttRSAverage = new UpdateableMinIntAverage(RTT_RS_SAMPLES);
    private P2pPing3Stat mP2pPing3Stat = new P2pPing3Stat();
    private int mP2pPing3Serial = 0;
    /**
     * Reused 62-byte little-endian buffer into which every keepalive2 tick marshals its packet.
     */
    private ByteBuffer mSendBuf = null;

    private ILinkDataHandler mLoginingHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            // Voice packets are accepted here as well as login responses, so media arriving before
            // the login response still moves the link into the logged-in state.
            if ((uri == IProtoDataHandler.PLoginMediaProxyRes)
                    || (uri == IProtoDataHandler.PChatQualityVoiceExRes)
                    || (uri == IProtoDataHandler.PChatQualityVoiceRes)
                    || (uri == IProtoDataHandler.PChatVoice)
                    || (uri == IProtoDataHandler.PLoginMediaProxyResNew)) {
                if (uri == IProtoDataHandler.PLoginMediaProxyRes) {
                    Log.i("yy-audio", "[udp-link]recv login mediaproxy res!" + kInfo);
                } else if (uri == IProtoDataHandler.PLoginMediaProxyResNew) {
                    MediaProto.LoginMediaProxyResNew res = new MediaProto.LoginMediaProxyResNew();
                    res.parse(data.array());
                    Log.i("yy-audio", "[udp-link]recv login mediaproxy new res:" + kInfo
                            + ", code:" + (int) res.resCode);
                    // A nonzero result code aborts the login and cancels the timeout; the boolean
                    // passed on is true only when the code is 5.
                    if (res.resCode != 0) {
                        Log.e("yy-audio", "[udp-link]login MS failed:" + (int) res.resCode);
                        mHasLogined = false;
                        mLooper.removeTask(mLoginTimeoutTask);
                        mConnListener.onLoginFailed(UDPMediaLink.this, (res.resCode == 5));
                        return;
                    }
                } else {
                    Log.d("yy-audio", "[udp-link]recv voice after login!" + kInfo);
                }
                // Only the first accepted message runs the transition; later login responses that
                // still reach this handler just log.
                if (!mHasLogined) {
                    mHasLogined = true;
                    startLoginedTasks();
                    // Removing the timeout here keeps onLoginFailed from firing after
                    // onLoginSuccess.
                    mLooper.removeTask(mLoginTimeoutTask);
                    // regist other uri handler
                    regUriHandler(IProtoDataHandler.PMediaProxyPingRes, mPingDataHandler);
                    regUriHandler(IProtoDataHandler.PP2pPing3, mP2pPing3DataHandler);
                    regUriHandler(5378050, mP2pKeepAlive2DataHandler);
                    regUriHandler(5378306, mP2pKeepAlive2AckDataHandler);
                    // media uris no longer go to the login handler
                    regUriHandler(IProtoDataHandler.PChatQualityVoiceExRes, null);
                    regUriHandler(IProtoDataHandler.PChatQualityVoiceRes, null);
                    regUriHandler(IProtoDataHandler.PChatVoice, null);
                    mConnListener.onLoginSuccess(UDPMediaLink.this);
                }
            }
        }
    };
    
    private ILinkDataHandler mPingDataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            if (uri == IProtoDataHandler.PMediaProxyPingRes) {
                MediaProto.PingRes pingRes = new MediaProto.PingRes();
                if (pingRes.parse(data.array())) {
                    int curstamp = (int) SystemClock.uptimeMillis();
                    // Only an echoed stamp earlier than now is used, e.g. sent at 1000 and
                    // received at 1150 gives an RTT of 150 that is pushed into the average.
                    if (pingRes.stampc < curstamp) {
                        int totalRtt = curstamp - pingRes.stampc;
                        int lastRtt = totalRtt;
                        mRttAverage.push(lastRtt);
                        if(mLastRttListener != null){
                            mLastRttListener.onLatestRtt(UDPMediaLink.this, totalRtt);
                        }
                        Log.v("yy-audio", "[udp-link]recv a ping res:" + kInfo + ",totalRtt:"
                                + totalRtt);
                        // send mediaproxy2 rtt response
                        sendMediaProxyRealRtt2(mLoginInfo.subSid, mLoginInfo.uid, totalRtt, lastRtt);
                    }
                }
            }
        }
    };
    
    private ILinkDataHandler mP2pPing3DataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            if (uri == IProtoDataHandler.PP2pPing3) {
                MediaProto.P2pPing3 p2pPing3 = new MediaProto.P2pPing3();
                // Ping3 packets carrying this link's own uid are ignored entirely, including the
                // relay below.
                if (p2pPing3.parse(data.array()) && p2pPing3.uid != mLoginInfo.uid) {
                    int curCallRTT = getRttMS();
                    // A packet counts as fake when our own average RTT is negative or its serial
                    // is 0; sendP2pPing3 increments before sending, so serials from it start at 1.
                    boolean isFake = ((curCallRTT < 0) || (p2pPing3.serial == 0));
                    int totalRtt = 0;
                    if (!isFake) {
                        // filter the fake ping3
                        for (int i = 0; i < p2pPing3.values.length; i++) {
                            if (p2pPing3.values[i] < 0) {
                                isFake = true;
                            }
                            totalRtt += p2pPing3.values[i];
                        }
                    }
                    if (isFake) {
                        Log.d("yy-audio", "[udp-link]ignore fake p2p ping, serial:"
                                + p2pPing3.serial + ",curRttMS:" + curCallRTT);
                    } else {
                        // Only totals strictly between 0 and 10000 ms are recorded, e.g. values
                        // {40, 60} give 100, stored under the packet's serial.
                        if ((totalRtt > 0) && (totalRtt < 10000)) {
                            mRttRSAverage.insertOrUpdate(p2pPing3.serial, totalRtt);
                            mP2pPing3Stat.onP2pPing3(p2pPing3, curCallRTT);
                        }
                    }
                    // The position is rewound so the relay sees the whole packet; this happens for
                    // fake and real pings alike.
                    data.position(0);
                    onRelayedData(uri, data);
                }
            }
        }
    };
    
    private ILinkDataHandler mP2pKeepAlive2AckDataHandler = new ILinkDataHandler() {
        ByteBuffer mRecvBuffer = null;
        
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            // Accepts a 22-byte header plus at most 62 payload bytes, so the put below always fits
            // the 62-byte buffer.
            if (data.limit() < 22 || data.limit() - 22 > 62) {
                Log.d("yy-audio", "[udp-link]drop p2p keepalive2 ack, len:" + data.limit());
                return;
            }
            data.position(22);//UDP_HEADER_LEN
            // Allocated on first use and reused by every later call to this handler.
            if(mRecvBuffer == null){
                mRecvBuffer = ByteBuffer.allocate(62);
                mRecvBuffer.order(ByteOrder.LITTLE_ENDIAN);
            }
            mRecvBuffer.clear();
            mRecvBuffer.put(data);
            mRecvBuffer.rewind();
            
            PP2pKeepAlive2Ack keepAlive2Ack =  new PP2pKeepAlive2Ack();
            keepAlive2Ack.unmarshall(mRecvBuffer);
            
            // The ack echoes the uptime stamp set by the keepalive2 task, e.g. sent at 5000 and
            // acked at 5080 gives 80 ms.
            int p2prtt = (int)SystemClock.uptimeMillis() - keepAlive2Ack.timestamp;
            getLinkQualityChecker().onPingAck(p2prtt);
        }
    };
    
    private ILinkDataHandler mP2pKeepAlive2DataHandler = new ILinkDataHandler() {
        ByteBuffer mRecvBuffer = null;
        
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            // Same length bounds as the ack handler, so the payload fits the 62-byte buffer.
            if (data.limit() < 22 || data.limit() - 22 > 62) {
                Log.d("yy-audio", "[udp-link]drop p2p keepalive2, len:" + data.limit());
                return;
            }
            data.position(22);//UDP_HEADER_LEN
            if(mRecvBuffer == null){
                mRecvBuffer = ByteBuffer.allocate(62);
                mRecvBuffer.order(ByteOrder.LITTLE_ENDIAN);
            }
            mRecvBuffer.clear();
            mRecvBuffer.put(data);
            mRecvBuffer.rewind();
            
            PP2pKeepAlive2 keepAlive2 =  new PP2pKeepAlive2();
            keepAlive2.unmarshall(mRecvBuffer);
            
            // The sender's sequence number is reported before the ack is built.
            getLinkQualityChecker().onPing(keepAlive2.seq);
            
            // The ack echoes the sender's uid and timestamp, letting the sender compute the RTT in
            // its ack handler.
            PP2pKeepAlive2Ack keepAlive2Ack = new PP2pKeepAlive2Ack();
            keepAlive2Ack.peerUid = keepAlive2.peerUid;
            keepAlive2Ack.timestamp = keepAlive2.timestamp;
            
            PMediaTransmissionData data2 = new PMediaTransmissionData();
            data2.dst = -1;
            data2.src = mLoginInfo.uid;
            data2.sid = mLoginInfo.subSid;
            // The same receive buffer is reused to marshal the outgoing ack after its contents
            // have been unmarshalled.
            data2.marshall(mRecvBuffer, keepAlive2Ack);
            
            send(mRecvBuffer);
        }
    };
    
    
    private ILinkDataHandler mSlaveCheckDataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            MediaProto.CheckRes checkRes = new MediaProto.CheckRes();
            if (checkRes.parse(data.array())) {
                Log.v("yy-audio", "[udp-link]recv a slave check res:" + kInfo);
                // Each parsed check response resets the loss counter used by scheduleSlaveCheck.
                mSlaveCheckCount.set(0);
            }
        }
    };

    private ILinkDataHandler mFirstCheckDataHandler = new ILinkDataHandler() {
        @Override
        public void onLinkData(int uri, ByteBuffer data, MediaLink link) {
            MediaProto.CheckRes checkRes = new MediaProto.CheckRes();
            if (checkRes.parse(data.array())) {
                Log.i("yy-audio", "[udp-link]recv a check res:" + kInfo);
                // Fires on every parsed check response while this handler is registered by
                // markCheckConn(true).
                mConnListener.onFirstResponse(UDPMediaLink.this);
            }
        }
    };

    private LoginInfo mLoginInfo;
    private TimerTask mCurPingTask;
    /**
     * Loss counter for slave-mode checks, reset by mSlaveCheckDataHandler and incremented by each
     * check tick.
     */
    private AtomicInteger mSlaveCheckCount;
    private TimerTask mCurCheckTask;

    public UDPMediaLink(NetworkLooper looper, int groupCode, int ip, int port, IConnectListener connListener,
            LoginInfo loginInfo) {
        super(looper, groupCode, ip, port, false, connListener);
        mLoginInfo = loginInfo;
        mHasLogined = false;
        mCurPingTask = null;
        mSlaveCheckCount = new AtomicInteger(0);
        mCurCheckTask = null;
        // Sized for the largest keepalive2 packet and little-endian to match the receive buffers.
        mSendBuf  = ByteBuffer.allocate(62);
        mSendBuf.order(ByteOrder.LITTLE_ENDIAN);

    }

    /*
     * Registers (or unregisters) the handler that reports the first check
     * response of this connection.
     */
    public void markCheckConn(boolean isCheck) {
        // startSlave and stopSlaveCheck register on the same uri, so either replaces this handler.
        if (isCheck) {
            regUriHandler(IProtoDataHandler.PMediaProxyCheckRes, mFirstCheckDataHandler);
        } else {
            regUriHandler(IProtoDataHandler.PMediaProxyCheckRes, null);
        }
    }

    @Override
    public void checkConnection() {
        // The uptime is truncated to int, the same time base the ping and keepalive handlers
        // subtract from.
        int curstamp = (int) SystemClock.uptimeMillis();
        byte[] data = MediaProto.toCheckPacket(mLoginInfo.uid, mLoginInfo.sid, curstamp,
                mLoginInfo.timestamp);
        send(ByteBuffer.wrap(data));
        Log.v("yy-audio", "[udp-link]send check packet to:" + kInfo);
    }

    @Override
    public void login() {
        // Leaving slave mode first cancels the check timer and its handler, so check losses cannot
        // disconnect a link that is logging in.
        if (mIsSlave) {
            Log.i("yy-audio", "[udp-link]switch slave to login mode:" + kInfo);
            stopSlaveCheck();
            mIsSlave = false;
        }
        byte[] data = MediaProto.toLoginUdp2Packet(mLoginInfo.uid, mLoginInfo.sid,
                mLoginInfo.cookie, mLoginInfo.timestamp, 7);
        send(ByteBuffer.wrap(data));
        Log.i("yy-audio", "[udp-link]send login packet.");

        // If no accepted response arrives before UDP_LOGIN_TIMEOUT, the login fails with the flag
        // set to true.
        mLoginTimeoutTask = new TimerTask(TimeoutConstants.UDP_LOGIN_TIMEOUT) {
            @Override
            public void onTimeout() {
                mConnListener.onLoginFailed(UDPMediaLink.this, true);
            }
        };
        mLooper.addTask(mLoginTimeoutTask);
        regUriHandler(IProtoDataHandler.PLoginMediaProxyRes, mLoginingHandler);
        regUriHandler(IProtoDataHandler.PChatQualityVoiceExRes, mLoginingHandler);
        regUriHandler(IProtoDataHandler.PChatQualityVoiceRes, mLoginingHandler);
        regUriHandler(IProtoDataHandler.PChatVoice, mLoginingHandler);
        regUriHandler(IProtoDataHandler.PLoginMediaProxyResNew, mLoginingHandler);
    }

    private void startLoginedTasks() {
        Log.i("yy-audio", "[udp-link]start logined tasks.");
        schedulePingTask();
        scheduleSendP2pPing3Task();
        // Not a timer: sends a single call-config request with the device model immediately after
        // login.
        scheduleGetCallConfigTask();
        scheduleSendP2pKeepAlive2Task();
    }

    private void scheduleGetCallConfigTask() {
        byte[] data = MediaProto.toGetCallConfig(0, 1, Build.MODEL.getBytes());
        send(ByteBuffer.wrap(data));
    }

    private void schedulePingTask() {
        mCurPingTask = new TimerTask(UDP_PING_INTERV) {
            @Override
            public void onTimeout() {
                // Same loss rule as slave checks: the fourth tick with no reset of mPingCount
                // declares the link disconnected and stops the logged-in tasks.
                if (mPingCount.getAndIncrement() >= UDP_PING_LOSS_COUNT) {
                    Log.e("yy-audio", "[udp-link]ping in-balanced.");
                    mHasLogined = false;
                    stopLoginedTasks();
                    mConnListener.onDisconnected(UDPMediaLink.this);
                } else {
                    int curstamp = (int) SystemClock.uptimeMillis();
                    int pktsend = pktsSend();
                    byte[] data = MediaProto.toPingPacket(mLoginInfo.uid, mLoginInfo.sid, curstamp,
                            mLoginInfo.timestamp, pktsend);
                    send(ByteBuffer.wrap(data));
                    // Each tick schedules a fresh task, so mCurPingTask always refers to the
                    // pending one that stopLoginedTasks removes.
                    schedulePingTask();
                }
            }
        };
        mLooper.addTask(mCurPingTask);
    }

    private void stopLoginedTasks() {
        Log.i("yy-audio", "[udp-link]stop logined tasks.");
        if (mCurPingTask != null)
            mLooper.removeTask(mCurPingTask);
        if (mP2pPing3Task != null) {
            mLooper.removeTask(mP2pPing3Task);
            mP2pPing3Task = null;
        }

        if(mP2pKeepAlive2Task != null){
            mLooper.removeTask(mP2pKeepAlive2Task);
            mP2pKeepAlive2Task = null;
        }
    }

    private void sendMediaProxyRealRtt2(int sid, int uid, int totalRtt, int lastRtt) {
        byte[] data = MediaProto.toMediaProxyRealRtt2(sid, uid, totalRtt, lastRtt);
        send(ByteBuffer.wrap(data));
    }

    void sendP2pPing3(int subSid, int uid, int rttMS) {
        // The serial is bumped before sending, so the first ping3 carries serial 1 rather than the
        // 0 that receivers treat as fake.
        mP2pPing3Serial++;
        long[] hops = {
            0
        };
        int[] values = {
            rttMS
        };
        // One hop with id 0, carrying our own averaged RTT as its value.
        byte[] data = MediaProto.toP2pPing3(subSid, uid, mP2pPing3Serial, 1, hops, values);
        send(ByteBuffer.wrap(data));
    }

    private void scheduleSendP2pPing3Task() {
        // send p2p ping request
        mP2pPing3Task = new TimerTask(P2PPING3_INTERVAL) {
            @Override
            public void onTimeout() {
                // Sends the current averaged proxy RTT to peers every 5 s, then reschedules
                // itself.
                sendP2pPing3(mLoginInfo.subSid, mLoginInfo.uid, getRttMS());
                scheduleSendP2pPing3Task();
            }
        };
        mLooper.addTask(mP2pPing3Task);
    }
    
    // periodic p2p keep-alive used for link quality checking
    private void scheduleSendP2pKeepAlive2Task(){
        mP2pKeepAlive2Task = new TimerTask(1000L) {
            @Override
            public void onTimeout() {
                // onPingSend is called before the sequence number is read and placed in the
                // packet.
                getLinkQualityChecker().onPingSend();
                PP2pKeepAlive2 keepAlive2 = new PP2pKeepAlive2();
                keepAlive2.peerUid = mLoginInfo.uid;
                keepAlive2.timestamp = (int)SystemClock.uptimeMillis();
                keepAlive2.seq = getLinkQualityChecker().getPingSeq();
                
                PMediaTransmissionData data = new PMediaTransmissionData();
                data.sid = mLoginInfo.subSid;
                data.src = mLoginInfo.uid;
                // A destination of -1 is used here and in the ack, as the same transmission
                // wrapper fields.
                data.dst = -1; 
                data.marshall(mSendBuf, keepAlive2);
                
                send(mSendBuf);
                
                // Rescheduling keeps a keepalive going every second until stopLoginedTasks removes
                // the pending task.
                scheduleSendP2pKeepAlive2Task();
            }
        };
        mLooper.addTask(mP2pKeepAlive2Task);
    }

    @Override
    public void logout(boolean doesKeepAlive) {
        // Only a full logout sends the leave packet; this method cancels no timers either way.
        if (!doesKeepAlive) {
            byte[] data = MediaProto.toLeaveUdpPacket(mLoginInfo.uid, mLoginInfo.sid,
                    mLoginInfo.timestamp);
            send(ByteBuffer.wrap(data));
            Log.i("yy-audio", "[udp-link]send leave UDP packet.");
        } else {
            Log.e("yy-audio", "[udp-link]keepalive logout not implemented yet!");
        }

    }

    @Override
    public void startSlave() {
        mIsSlave = true;
        // Replaces any first-check handler on this uri with the slave loss-counter reset.
        regUriHandler(IProtoDataHandler.PMediaProxyCheckRes, mSlaveCheckDataHandler);
        // The first check is sent on the first tick, 3 s from now, not immediately.
        scheduleSlaveCheck();
    }

    private void scheduleSlaveCheck() {
        mCurCheckTask = new TimerTask(UDP_CHECK_INTERV) {
            @Override
            public void onTimeout() {
                if (mSlaveCheckCount.getAndIncrement() >= UDP_CHECK_LOSS_COUNT) {
                    Log.e("yy-audio", "[udp-link]slave check in-balance.");
                    stopSlaveCheck();
                    mConnListener.onDisconnected(UDPMediaLink.this);
                } else {
                    checkConnection();
                    scheduleSlaveCheck();
                }
            }
        };
        mLooper.addTask(mCurCheckTask);
    }

    private void stopSlaveCheck() {
        Log.i("yy-audio", "[udp-link]stop slave check task.");
        // Unregistering stops late check responses from resetting a counter that no longer has a
        // timer.
        regUriHandler(IProtoDataHandler.PMediaProxyCheckRes, null);
        if (mCurCheckTask != null) {
            mLooper.removeTask(mCurCheckTask);
        }
    }

    @Override
    public boolean isLogined() {
        return mHasLogined;
    }

    @Override
    public void handleConnectedEvent() {
    }

    @Override
    public void handleCloseEvent() {
        // Only the timers of the current mode are cancelled: slave checks, logged-in tasks, or the
        // pending login timeout.
        if (mIsSlave) {
            stopSlaveCheck();
        } else {
            if (mHasLogined) {
                stopLoginedTasks();
            } else {
                if (mLoginTimeoutTask != null) {
                    mLooper.removeTask(mLoginTimeoutTask);
                }
            }
        }
    }

    @Override
    public int getRttMS() {
        // Average of the last six proxy ping RTTs pushed by mPingDataHandler.
        return mRttAverage.avg();
    }

    @Override
    public int getLatestRttMS() {
        return mRttAverage.last();
    }

    @Override
    public int getRTTRS() {
        // Average over the per-serial p2p ping3 totals recorded by mP2pPing3DataHandler.
        return mRttRSAverage.avg();
    }

    @Override
    public void getP2pRttStat(P2pPing3Stat.P2pRttResult result) {
        mP2pPing3Stat.getP2pRttStat(result);
    }
}
