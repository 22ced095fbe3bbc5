/*
 * Drives periodic call statistics on the Daemon looper: run executes about once per second and
 * reposts itself while running. Ticks 0, 60, 120 and so on send a full report; every third tick
 * updates RateControl when enabled. Each tick passes 3-second code rates to MsgSender, and every
 * third completed tick computes resend rates and a windowed packet loss rate for video control and
 * the listener. start resets call counters and posts the first run. stop or stopStat cancels
 * pending runs and sends one final call report; mIsStopped limits that report to once per start.
 */
package com.lorlator.mobile.video.stat;

import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;

import com.lorlator.mobile.conn.ConnMgr;
import com.lorlator.mobile.util.IntSum;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.MsgSender;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.env.Env;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StatRunner implements ConnMgr.OnConnChangeListener, Runnable {
    /**
     * Called on the handler thread from run with the lost share of packets in the window, only
     * when the window holds packets.
     */
    public interface ILossRateListener {
        public void onLossRateUpdate(float rate);
    }

    static final private int VIDEO_CONTROL_INTERVAL = 3;
    static final private int RATE_CONTROL_INTERVAL = 3;
    static final private int REPORT_INTERVAL = 60;
    /**
     * Delay in ms between runs; the other intervals count runs, so at this delay they are roughly
     * seconds.
     */
    static final private long STAT_INTERVAL = 1000;
    static final private int kPacketLossWindowSize = VIDEO_CONTROL_INTERVAL;
    
    private Handler mHandler;
    /**
     * Volatile since start and stop may run on a thread other than the handler's; mRunning decides
     * whether run reposts itself, and mIsStopped guards the one-time final report.
     */
    private volatile boolean mRunning;
    private volatile boolean mIsStopped;
    
    private CallStat mCallStat;
    /**
     * Count of completed runs, set only in the constructor, so interval checks carry on from the
     * previous call after a restart.
     */
    private int mTick_Sec;          // tick of stat loop
    
    private VideoStat mVideoStat;
	private MiscStat mMiscStat;
    private MsgSender mSender;
    
    private RateControl mRateControl;

    private IntSum mPacketNormalSum;
    private IntSum mPacketLossSum;
    private int mLastPacketNormal;
    private int mLastPacketLoss;
    private float mCurPacketLossRate;
    /**
     * Baselines from the previous video-control cycle, starting at 0 so the first cycle's deltas
     * are totals since the counters began.
     */
    private int prevSendNoDup;
    private int prevSendAll;
    
    private int prevRecvNoDup;
    private int prevRecvAll;
    private int prevDLResendNoDup;
    private int prevDLResend;
    
    private int prevPlayPkt;
    private int prevPlayValidResend;
    
    private ILossRateListener mLossRateListener;
    
    public StatRunner(MsgSender sender) {
        mHandler = new Handler(Daemon.looper());
        mRunning =  false;
        mIsStopped = true;
        
        mCallStat    = new CallStat();
        mTick_Sec = 0;
        
        mVideoStat = new VideoStat();
        mMiscStat = new MiscStat();
        
        mSender = sender;
        
        mRateControl = new RateControl();
        
        mPacketNormalSum = new IntSum(kPacketLossWindowSize);
        mPacketLossSum = new IntSum(kPacketLossWindowSize);
        mLastPacketNormal = 0;
        mLastPacketLoss = 0;
        mCurPacketLossRate = 0.0f; // 0% loss rate
    }

    private void onStartCall(long connEstabTime) {
        // callTime first holds the start uptime in ms, truncated to int; onStopCall replaces it
        // with the call duration in seconds.
        mCallStat.callTime = (int)SystemClock.uptimeMillis();
        mCallStat.sendBytes = 0;
        mCallStat.recvBytes = 0;
        mCallStat.connectTime = (int)connEstabTime;
        Env.videoClient().getVideoSender().resetP2pLastTime();
    }

    private void onStopCall() {
        long now = SystemClock.uptimeMillis();

        mVideoStat.refresh(now, true);
        mCallStat.callTime = (int)(now - mCallStat.callTime) / 1000;
        mCallStat.sendBytes = (int)Env.CONN_STAT_ADAPTER.bytesWrite();
        mCallStat.recvBytes = (int)Env.CONN_STAT_ADAPTER.bytesRead();
        mCallStat.p2pLastTime = Env.videoClient().getVideoSender().getP2pLastTime()/1000;
        mCallStat.p2pSwitchTimes = Env.videoClient().getVideoSender().p2pSwitchTimes();
        Log.d("yy-video-p2p", "callTime=" + mCallStat.callTime + " s,useP2pTime=" + mCallStat.p2pLastTime + " s,switchTimes=" + Env.videoClient().getVideoSender().p2pSwitchTimes());

        VideoConStat videoConStat = mVideoStat.conStat();
        PlayStat playStat = mVideoStat.playStat();
        refreshMiscStat();

        final StatToMS stat = new StatToMS();
        stat.addStat(videoConStat);
        stat.addStat(playStat);
        stat.addStat(mMiscStat);
        stat.addStat(mCallStat);

        // Assembly is posted to the handler while this thread waits up to 500 ms for it; on
        // timeout or interrupt the method goes on and logs anyway.
        final Semaphore flush = new Semaphore(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Env.protoAsmer().asmStatToMS(stat);
                flush.release();
            }
        });
        try {
            flush.tryAcquire(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e){
            e.printStackTrace();
        }


        Log.d("yy-stat", "## video call hangup, sending stat.");
        Log.d("yy-stat", videoConStat.toString());
        Log.d("yy-stat", playStat.toString());
        Log.d("yy-stat", mMiscStat.toString());
        Log.d("yy-stat", mCallStat.toString());
    }

    public void start(long connEstablishTime) {
        Log.i("yy-stat", "StatRunner started");
        onStartCall(connEstablishTime);

        // Flags are set before posting, so the first run sees mRunning true and reposts itself.
        mRunning = true;
        mIsStopped = false;
        mHandler.post(this);
    }

    public void stop() {
        Log.i("yy-stat", "StatRunner stopped");

        mRunning = false;
        // The final report is sent only if the loop was running; the packet loss window is reset
        // on every stop call.
        if (!mIsStopped) {
            mIsStopped = true;
            mHandler.removeCallbacks(this);
            onStopCall();
        }
        // reset packet loss rate info
        mPacketNormalSum.reset();
        mPacketLossSum.reset();
        mCurPacketLossRate = 0.0f;
        mLastPacketNormal = 0;
        mLastPacketLoss = 0;
    }

    /**
     * Stops the stat loop and reports the call stat without resetting the packet loss info.
     */
    public void stopStat() {
        if (!mIsStopped) {
            Log.i("yy-stat", "stat runner->stopStat");
            mRunning = false;
            mIsStopped = true;
            mHandler.removeCallbacks(this);
            onStopCall();
        }
    }

    private void refreshMiscStat() {
        mMiscStat.netType = SdkEnvironment.localNetType;
        mMiscStat.peerNetType = SdkEnvironment.remoteNetType;

        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        mMiscStat.processMem = mi.getTotalPss();
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        VideoConStat videoConStat;
        PlayStat playStat;

        // Tick 0 and every 60th tick send a full report with fresh misc stats; other ticks only
        // refresh and update the 3-second connection stat.
        if (mTick_Sec % REPORT_INTERVAL == 0) {
            refreshMiscStat();
            mVideoStat.refresh(now, true);
            videoConStat = mVideoStat.conStat();
            playStat = mVideoStat.playStat();

            StatToMS stat = new StatToMS();
            stat.addStat(videoConStat);
            stat.addStat(playStat);
            stat.addStat(mMiscStat);

            Env.protoAsmer().asmStatToMS(stat);

            Log.d("yy-stat", videoConStat.toString());
            Log.d("yy-stat", playStat.toString());
            Log.d("yy-stat", mMiscStat.toString());

        } else {
            mVideoStat.refresh(now, false);
            mVideoStat.refreshConStat3s(now);
        }

        // Checked before mTick_Sec is incremented, so rate control runs on ticks 0, 3, 6 and so
        // on; its first update sees no elapsed time and reports zero rates.
        if (Env.sEnableReportRateControlStat && mTick_Sec % RATE_CONTROL_INTERVAL == 0) {
            mRateControl.updateRateControlStat();

            StatToMS stat = new StatToMS();
            stat.addStat(mRateControl.rateCtrlStat());
            Env.protoAsmer().asmStatisticsToMS(stat);
        }

        videoConStat = mVideoStat.conStat3s();
        if (videoConStat != null) {
            mSender.sendStatistics(videoConStat.recvCodeRate,
                    videoConStat.sendCodeRate,
                    (int)Env.CONN_STAT_ADAPTER.bytesRead(),
                    (int)Env.CONN_STAT_ADAPTER.bytesWrite());
            
            Log.d("yy-stat", "writeCodeRate:" + videoConStat.recvCodeRate + ",readCodeRate:" + videoConStat.sendCodeRate);
            
        } else {
            // With no 3-second stat yet, zeros are sent for all four values.
            mSender.sendStatistics(0, 0, 0, 0);
        }

        // Incremented before the video-control check, so that block first runs on the fourth run,
        // when the count reaches 3.
        mTick_Sec++;

        //video control
        if (mTick_Sec % VIDEO_CONTROL_INTERVAL == 0)
        {
            // -1 marks a direction with no new packets in this cycle.
            float upResendRate = -1;
            float downResendRate = -1;

            //upstream and downstream resend rate
            int sendNoDup = Env.CONN_STAT_ADAPTER.pktsVideoWriteNoDup() - prevSendNoDup;
            prevSendNoDup = Env.CONN_STAT_ADAPTER.pktsVideoWriteNoDup();
            if (sendNoDup > 0)
            {
                int sendAll = Env.CONN_STAT_ADAPTER.pktsVideoWriteAll() - prevSendAll;
                prevSendAll = Env.CONN_STAT_ADAPTER.pktsVideoWriteAll();
                // Extra sends per first-time packet: 110 sent and 100 first-time give 0.1.
                // prevSendAll advances only inside this branch, so after cycles with no new
                // packets the sendAll delta spans those cycles too.
                upResendRate = (sendAll - sendNoDup) * 1.0f / sendNoDup;
            }
            int recvAll = Env.CONN_STAT_ADAPTER.pktsVideoReadAll() - prevRecvAll;
            prevRecvAll = Env.CONN_STAT_ADAPTER.pktsVideoReadAll();
            int recvNoDup = Env.CONN_STAT_ADAPTER.pktsVideoReadNoDup() - prevRecvNoDup;
            prevRecvNoDup = Env.CONN_STAT_ADAPTER.pktsVideoReadNoDup();
            Log.v("yy-control", "recvAll=" + Env.CONN_STAT_ADAPTER.pktsVideoReadAll() + ", recvAllDelta=" + recvAll
                    + ", recvNoDup=" + Env.CONN_STAT_ADAPTER.pktsVideoReadNoDup() + ", recvNoDupDelta=" + recvNoDup);


            int dlresendNoDup = Env.DUMMY_USER.getDLPacketResendNoDup();
            int dlresendNoDupDelta = dlresendNoDup - prevDLResendNoDup;
            prevDLResendNoDup = dlresendNoDup;
            if (dlresendNoDupDelta > 0)
            {
                // Share of downstream packets that arrived by resend: 30 resends and 270
                // first-time packets give 30/300 = 0.1.
                downResendRate = dlresendNoDupDelta * 1.0f / (recvNoDup + dlresendNoDupDelta);
            }
            int dlresend = Env.DUMMY_USER.getDLPacketResend();
            int dlresendDelta = dlresend - prevDLResend;
            prevDLResend = dlresend;
            Log.d("yy-control", "dlResendNoDupNum=" + dlresendNoDup + ", dlResendNoDupDelta=" + dlresendNoDupDelta + ", downResendRate=" + downResendRate
                    + ", dlResendNum=" + dlresend + ", dlResendDelta=" + dlresendDelta);
            
            int playPacket = Env.DUMMY_USER.getPlayPackets();
            int playPacketDelta = playPacket - prevPlayPkt;
            int validPlayResendPacket = Env.DUMMY_USER.getResendPackets();
            int validPlayResendPacketDelta = validPlayResendPacket - prevPlayValidResend;
            prevPlayPkt = Env.DUMMY_USER.getPlayPackets();
            prevPlayValidResend = Env.DUMMY_USER.getResendPackets();
            Log.d("yy-control", "play packets = " + playPacketDelta + ", valid resend packet = " + validPlayResendPacketDelta + "valid resend rate = " + validPlayResendPacketDelta * 1.0f/ playPacketDelta);
            Env.videoControl().statSelf(upResendRate, downResendRate);
            
            // packet loss rate over the sliding window
            int curPacketNormal = Env.DUMMY_USER.getPacketValid();
            int curPacketLoss = Env.DUMMY_USER.getPacketLoss();
            // Each cycle pushes its own valid and lost packet counts into IntSum objects sized
            // kPacketLossWindowSize; window sums of 900 valid and 100 lost give a rate of 0.1.
            mPacketNormalSum.push(curPacketNormal-mLastPacketNormal);
            mPacketLossSum.push(curPacketLoss-mLastPacketLoss);
            mLastPacketNormal = curPacketNormal;
            mLastPacketLoss = curPacketLoss;
            int windowSum = mPacketNormalSum.getSum()+mPacketLossSum.getSum();
            // With no packets in the window, the previous rate is kept and nothing is sent.
            if (windowSum>0) {
                mCurPacketLossRate = (float) mPacketLossSum.getSum()/windowSum;
                mSender.sendLossRate(mCurPacketLossRate);
                if (mLossRateListener != null)
                    mLossRateListener.onLossRateUpdate(mCurPacketLossRate);
            }
        }
        // Reposting only while mRunning lets stop end the loop, and removeCallbacks in stop drops
        // a run that is already queued.
        if (mRunning) {
            mHandler.postDelayed(this, STAT_INTERVAL);
        }
    }

    @Override
    public void onServerChange() {
        // Server change, connect and disconnect each reset VideoStat; reconnecting and re-get
        // requests leave it intact.
        mVideoStat.reset();
    }

    @Override
    public void onVSConnected() {
        mVideoStat.reset();
    }

    @Override
    public void onVSDisconnected() {
        mVideoStat.reset();
    }

    @Override
    public void onVSReconnecting() {
    }

    @Override
    public void onRequestRegetVS() {
    }

    public void setLossRateListener(ILossRateListener listener) {
        mLossRateListener = listener;
    }
}
