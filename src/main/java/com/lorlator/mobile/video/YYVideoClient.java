/*
 * Runs one video session on top of a ConnMgr connection. start() resets login state, records when
 * connecting began, starts the net runner and asks ConnMgr to connect, and ConnMgr then calls back
 * into this listener. On each video-server connect the client sends a simple command to the
 * messenger and registers compact-data handlers: type 5 carries incoming stream data to
 * Env.DUMMY_USER, and type 6 carries acks to VideoSender. On the first connect it also starts the
 * StatRunner and begins a peer exchange-info retry loop on mHandler. Disconnect and stop() undo
 * those registrations. The fields info, mExchangeInfoCount and mExchangeInfoAcked are shared by
 * the connect callback, the config listener, both exchange-info receivers and the posted task.
 */
package com.lorlator.mobile.video;

import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.lorlator.mobile.conn.ConnMgr;
import com.lorlator.mobile.conn.ConnMonitor;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.env.UserEntity;
import com.lorlator.mobile.video.fec.FecGenerator;
import com.lorlator.mobile.video.protocol.IOnCompactProtoData;
import com.lorlator.mobile.video.protocol.NotifyPkgNumHandler;
import com.lorlator.mobile.video.protocol.PPackVideoStreamData;
import com.lorlator.mobile.video.protocol.p2p.PeerExchangeInfo;
import com.lorlator.mobile.video.protocol.p2p.PeerExchangeInfoAck;
import com.lorlator.mobile.video.sender.VideoSender;
import com.lorlator.mobile.video.stat.StatRunner;
import com.lorlator.mobile.videosdk.IPInfo;
import com.lorlator.mobile.videosdk.RawVideoMemory;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class YYVideoClient implements ConnMgr.OnConnChangeListener {
    private MsgSender mMsgSender = new MsgSender();
    /**
     * Bound to Daemon.looper(), so the exchange-info sends and the disconnect posted by stop() run
     * on that looper's thread, not on the caller's.
     */
    private Handler mHandler = new Handler(Daemon.looper());
    private boolean mIsCaller = false;
    private boolean mP2pEnabled = false;
    private boolean mP2pModifyEnable = false;
    private FecGenerator mFecGenerator = null;
    /**
     * Volatile so that the writes made by start() and stop() are seen by the connection callbacks
     * and the config listener even when those run on another thread.
     */
    private volatile boolean mLoginedOnce = false;
    private VideoSender mVideoSender = new VideoSender();
    public NotifyPkgNumHandler kNotifyPkgNumHandler =
            new NotifyPkgNumHandler();

    /**
     * mConnMgr is set by its field initializer, which runs before this body even though it is
     * declared further down, so it is non-null here. This client is registered before the
     * StatRunner, which shares the same message sender.
     */
    public YYVideoClient() {
        mConnMgr.addListener(this);
        mStatRunner = new StatRunner(mMsgSender);
        mConnMgr.addListener(mStatRunner);
    }

    public VideoSender getVideoSender() {
        return mVideoSender;
    }

    /**
     * Null until start() is called and again after stop().
     */
    public FecGenerator getFecGenerator() {
        return mFecGenerator;
    }

    public void setVideoMessenger(Messenger msgr) {
        mMsgSender.setMessenger(msgr);
    }

    public MsgSender msgSender() {
        return mMsgSender;
    }

    public StatRunner statRunner() {
        return mStatRunner;
    }

    public ConnMgr connMgr() {
        return mConnMgr;
    }

    /**
     * Returns the same ConnMgr object, seen through its ConnMonitor type.
     */
    public ConnMonitor connMonitor() {
        return mConnMgr;
    }

    private ConnMgr mConnMgr = new ConnMgr();
    private StatRunner mStatRunner;
    private VideoId mVideoId = new VideoId();
    private boolean mFecEnabled = false;
    private boolean mEnableP2pInServerMode = false;
    private long mConnectStartTime;

    @Override
    public void onServerChange() {
        Log.e("mark", "video client onServerChange!!!");
        com.lorlator.mobile.util.Log.d("yy-biz", "onServerChange");
    }

    @Override
    public void onVSConnected() {
        Log.e("mark", "video client onVSConnected!!!");
        com.lorlator.mobile.util.Log.d("yy-biz", "onVSConnected");

        mMsgSender.sendSimpleCmd(5003);
        // Packet-number tracking restarts with every new server connection.
        kNotifyPkgNumHandler.reset();

        startEverything();
        
        // Only the first connect after start() starts the stat runner, and reconnects skip it. It
        // gets the connect delay, e.g. a start at uptime 1000 ms and a connect at 1350 ms pass
        // 350.
        if (!mLoginedOnce) {
            mLoginedOnce = true;
            mStatRunner.start(SystemClock.uptimeMillis() - mConnectStartTime);
        } 
        
        // info is built only when it is still null and the auto-flesh config flag is set. Once
        // built, it is kept across reconnects and stop().
        if (info == null) {
        	if (SdkEnvironment.CONFIG.videoUseAutoFlesh) {
            info = new PeerExchangeInfo();
            info.setEnableAutoFlesh();

            mMsgSender.sendSimpleCmd(11001);}
        }

        // startEverything() has just cleared mExchangeInfoAcked, so whenever info exists every
        // connect restarts the full cycle of up to five sends, beginning immediately.
        if (!mExchangeInfoAcked && info != null) {
            mExchangeInfoCount = 0;
            mHandler.post(mExchangeInfoTask);
        }
    }

    @Override
    public void onVSDisconnected() {
        Log.e("mark", "video client onVSDisconnected!!!");
        com.lorlator.mobile.util.Log.d("yy-biz", "onVSDisconnected");
        mMsgSender.sendSimpleCmd(5004);
        // Only the per-connection setup is torn down here. ConnMgr and the stat runner keep
        // running so that a reconnect can follow.
        stopEverything();
    }

    @Override
    public void onRequestRegetVS() {
        com.lorlator.mobile.util.Log.d("yy-biz", "onRequestRegetVS");
        mMsgSender.sendSimpleCmd(5011);
    }

    @Override
    public void onVSReconnecting() {
        Log.e("mark", "video client onVSReconnecting!!!");
        com.lorlator.mobile.util.Log.d("yy-biz", "onVSReconnecting");
        mMsgSender.sendSimpleCmd(5010);
    }

    /**
     * Runs on every server connect, and stopEverything() reverses each registration made here.
     */
    private void startEverything() {
        if (!Env.DUMMY_USER.isPlaying()) {
            Env.DUMMY_USER.startShow();
        }

        // A new connection has to be acknowledged again, so the ack flag and the send count start
        // fresh.
        mExchangeInfoAcked = false;
        mExchangeInfoCount = 0;

        // Paired with the removal in stopEverything(), so the listener stays registered only while
        // connected.
        SdkEnvironment.CONFIG.addConfigChangeListener(mConfigChangeListenr);

        com.lorlator.mobile.util.Log.d("yy-biz", "[PPackVideoStreamData]register proto handler.");
        // video stream data
        Env.protoParser().addCompactDataHandler(5,
                                                       new IOnCompactProtoData
                () {
                    @Override
                    public void onData(ByteBuffer buff) {
                        com.lorlator.mobile.util.Log.d("yy-biz", "recv PPackVideoStreamData " +
                                       "from " +
                                       "network, len=" + buff.limit());

                        // Every type-5 compact packet is handed, buffer as received, to the dummy
                        // user for playback.
                        Env.DUMMY_USER.pushVideo(buff);
                    }
                });

        // Add SendWindow POOL
        mVideoSender.initSendWindow();

        // start send p2p notify
        if (mP2pEnabled) {
        	mVideoSender.startPunchBase();
        }

        // add to netRunner timer base.
        Env.netRunner().setTimer(mVideoSender);

        // recv ack from p2p or server
        Env.protoParser().addCompactDataHandler(6,
                                                       new IOnCompactProtoData
                () {
                    @Override
                    public void onData(ByteBuffer buff) {
                        mVideoSender.handleAck(buff);
                    }
                });

    }

    /**
     * Removes both proto handlers, stops playback, drops the config listener, turns loopback off
     * and releases the shared raw video memory.
     */
    private void stopEverything() {
        com.lorlator.mobile.util.Log.d("yy-biz", "[PPackVideoStreamData]remove proto handler.");
        Env.protoParser().removeCompactDataHandler(5);
        Env.protoParser().removeCompactDataHandler(6);
        if (Env.DUMMY_USER.isPlaying()) {
            Env.DUMMY_USER.stopShow();
        }
        SdkEnvironment.CONFIG.removeConfigChangeListener(mConfigChangeListenr);
        Env.setLoopback(false);
        RawVideoMemory.inst().release();
    }

    public VideoId videoId() {
        return mVideoId;
    }

    /**
     * Saves the video session parameters.
     * @param uid  my own uid.
     * @param sid  SessionId of the video channel.
     */
    public void prepare(int uid, int sid, int localMid, int remoteMid, int
            loginStamp, byte[] cookie) {
                // The cookie is saved in VideoId but left out of the log line.
                com.lorlator.mobile.util.Log.i("yy-biz",
                		"prepare: uid=" + uid +
                		", sid=" + sid +
                		", localMid=" + localMid +
                		", remoteMid=" + remoteMid +
                		", loginStamp=" + loginStamp);
        mVideoId.saveInfo(uid, sid, localMid, remoteMid, loginStamp, cookie);
    }

    public void networkOP(int type, List<IPInfo> pubInfos) {
		com.lorlator.mobile.util.Log.i("yy-biz", "networkOP");
        // Hands the network type and public addresses to ConnMgr and changes no state here.
        mConnMgr.update(type, pubInfos);
    }

    public void start(String myName, int hardwareDecodeSupported, int
            bitrate_min,
    		int bitrate_start, int bitrate_max, int width, int height) {
         com.lorlator.mobile.util.Log.i("yy-biz", "video-client start");

        // new a fec generator
        mFecGenerator = new FecGenerator();

        mLoginedOnce = false;
        // This timestamp is the baseline for the connect delay passed to StatRunner.start() on the
        // first login.
        mConnectStartTime = SystemClock.uptimeMillis();
        Env.netRunner().start();
        mConnMgr.connect();
    }

    public void checkConnect() {
        boolean connected = mConnMgr.isConnected();
                com.lorlator.mobile.util.Log.i("yy-biz", "checkConnect: isConnected=" + connected);
        Log.i("mark", "video client checkConnect(), isConnected:" + connected);
        // The pending reconnect timer is stopped before connecting at once, so only this connect
        // attempt proceeds.
        if (!connected) {
            mConnMgr.stopReConnectTimer();
            mConnMgr.connect();
        }
    }

    public void handleReget(List<IPInfo> newVSIP) {
    	mConnMgr.handleReget(newVSIP);
    }

    public void stopStat() {
        mStatRunner.stopStat();
    }

    public void stop() {
         com.lorlator.mobile.util.Log.i("yy-biz", "Enter video-client stop");
        stopEverything();

        mLoginedOnce = false;

        // stop stat.
        mStatRunner.setLossRateListener(null);
        mStatRunner.stop();
        // Disconnect must run on the handler's looper, and the caller blocks for at most 500 ms
        // waiting for it. The result of tryAcquire is ignored, so if it times out, stop() carries
        // on while the disconnect may still be pending.
        final Semaphore done = new Semaphore(0);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mConnMgr.disconnect();
                done.release();
            }

        });

        try {
            done.tryAcquire(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The net runner is stopped only after the disconnect has had its chance to run.
        Env.netRunner().stop();
        mVideoSender.clientStop();

        Env.VIDEO_PACK_POOL.reset();

        // reset fec generator
        mFecGenerator = null;
        // These process-wide Env flags are reset so that the next session starts with congestion
        // control and interleave off.
        Env.sEnableCongestionControl = false;
        Env.sEnableVideoInterleave = false;

        com.lorlator.mobile.util.Log.i("yy-biz", "Leave video-client stop");
    }

    public void notifyDrawImage(UserEntity e, int width, int height) {
        // Only the size reaches the messenger, and the UserEntity argument is not used.
        mMsgSender.sendImage(width, height);
    }

    public void enableP2p(boolean enabled) {
        com.lorlator.mobile.util.Log.i("yy-biz", "enableP2p = " + enabled);
        mP2pEnabled = enabled;
    }

    public boolean isP2pEnabled() {
        return mP2pEnabled;
    }

    public void enableP2pModify(boolean enabled) {
        com.lorlator.mobile.util.Log.d("yy-video-p2p", "[YYVideoClient]:enableP2pModify = " + enabled);
        mP2pModifyEnable = enabled;
    }

    public boolean isP2pModifyEnable() {
        return mP2pModifyEnable;
    }

    public void enableFec(boolean fecEnabled) {
        mFecEnabled = fecEnabled;
    }

    public boolean isFecEnabled() {
        return mFecEnabled;
    }

    public void enableP2pInServer(boolean yes) {
        mEnableP2pInServerMode = yes;
    }

    public boolean isEnableP2pServerMode() {
        return mEnableP2pInServerMode;
    }

    public boolean isEnableP2pPacket() {
        // True when the sender is in P2P mode or when P2P was enabled for server mode.
        return mVideoSender.isInP2pMode() || mEnableP2pInServerMode;
    }

    public void setFrameWriter(boolean enabled, String path1, String
            path2) {
        Env.DUMMY_USER.setFrameWriter(enabled, path1, path2);
    }

    public void setIsCaller(boolean isCaller) {
        com.lorlator.mobile.util.Log.i("yy-biz", "setIsCaller = " + isCaller);
    	mIsCaller = isCaller;
    }
    public boolean isCaller() {
        return mIsCaller;
    }

    public void queueVideo(PPackVideoStreamData pack) {
        mVideoSender.pushToSendWindow(pack);
    }

    /**
     * With a maximum of 5 and an interval of 3000 ms, the task sends at 0, 3, 6, 9 and 12 s, and
     * after the fifth run the count is 5 and no further send is posted.
     */
    static final int EXCHANGE_INFO_MAX_COUNT = 5;
    static final int EXCHANGE_INFO_INTERVAL = 3000;
    PeerExchangeInfo info = null;
    int mExchangeInfoCount = 0;
    boolean mExchangeInfoAcked = false;
    ExchangeInfoTask mExchangeInfoTask = new ExchangeInfoTask();
	private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    /**
     * Every incoming exchange info is answered with an ack. If our own five sends ran out without
     * an ack and info exists (count 5, acked false), the count is reset to 0 and the cycle is
     * posted again.
     */
    public void onExchangeInfo(PeerExchangeInfo p) {
    	if (p.isAutoFleshEnabled()) {
        	mMsgSender.sendSimpleCmd(11000);
        }
    	
        PeerExchangeInfoAck ack = new PeerExchangeInfoAck();
        Env.protoAsmer().asmP2PCmd(ack, -1);

        if (!mExchangeInfoAcked && mExchangeInfoCount >= EXCHANGE_INFO_MAX_COUNT && info != null) {
            mExchangeInfoCount = 0;
            mHandler.post(mExchangeInfoTask);
        }
    }

    public void onExchangeInfoAck(PeerExchangeInfoAck ack) {

        // An ack ends the cycle and cancels any send that is still queued.
        mExchangeInfoAcked = true;
        mHandler.removeCallbacks(mExchangeInfoTask);
    }

	/**
	 * When the flag is on, each config change replaces info with a fresh auto-flesh object and
	 * sends the command. When logged in, it also cancels the queued task and restarts the
	 * five-send cycle. When the flag is off, the current info is left as it is.
	 */
	class VideoConfigChangeListener implements SdkEnvironment.ConfigList.IConfigChangeListener {
		@Override
		public void onConfigChanged() {
			if (SdkEnvironment.CONFIG.videoUseAutoFlesh){
				info = new PeerExchangeInfo();
				info.setEnableAutoFlesh();
				mMsgSender.sendSimpleCmd(11001);
				if (mLoginedOnce) {
					mHandler.removeCallbacks(mExchangeInfoTask);
					mExchangeInfoAcked = false;
					mExchangeInfoCount = 0;
					mHandler.post(mExchangeInfoTask);
				}
			}
        }
    }

    class ExchangeInfoTask implements Runnable {
        @Override
        public void run() {
            // Sends whatever info currently holds, so a replacement made by the config listener is
            // used from the next run on.
            Env.protoAsmer().asmP2PCmd(info, -1);
            ++mExchangeInfoCount;

            if (mExchangeInfoCount < EXCHANGE_INFO_MAX_COUNT) {
                mHandler.postDelayed(this, EXCHANGE_INFO_INTERVAL);
            }
        }
    }
}
