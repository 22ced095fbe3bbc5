/*
 * Turns cumulative byte, packet and frame counters from Env into per-interval rates for
 * rate-control reporting. Each updateRateControlStat call subtracts the counter values saved by
 * the previous call from the current ones. It then divides by elapsed uptime or by a matching
 * packet or frame delta, keeps the results in fields and copies them into the one RateControlStat
 * that rateCtrlStat returns. Code rates come out in bits per second, ratios in whole percent and
 * frame steps in frames per second. Callers are expected to call updateRateControlStat
 * periodically and then read rateCtrlStat.
 */
package com.lorlator.mobile.video.stat;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;

public class RateControl {
    /**
     * Single output object, overwritten on every update, so a caller holding it also sees later
     * values.
     */
    private RateControlStat mRateStat;
    
    // for periodically stat
    private long mLastTime;
    
    // stat variables
    private int sendVideoCodeRate;
    private int fecCodeRate;
    private int resendCodeRate;
    private int resendRate;
    private int sendFecRedunRate;
    private int configVideoCodeRate;
    private int frameRate;
    
    private int rtt;

    private int recvLinkLossRate;
    private int recvRestoreRate;
    private int recvResendRate;
    private int recvAllCodeRate;
    private int recvVideoCodeRate;
    private int recvFecCodeRate;
    
    private int avgPlayDelay;
    private int avgPlayStuckTime;
    
    private int playPktLossRate;
    private int playFrameLossRate;
    
    private int mLastFrameDiscard;
    private int mLastFrameLoss;
    private int mLastFramePlay;
    
    private int mLastEncodeFrameCount;
    private int mLastCaptureFrameCount;
    private int captureRate;
    
    /**
     * Static, so the sequence number stamped into rateControlIdx is shared by every RateControl
     * instance and keeps growing across calls.
     */
    private static int idx = 0;

    /**
     * The mLast fields hold counter values seen by the previous update; they start at 0, so the
     * first update's deltas equal the full counter totals.
     */
    private int mLastTotalPacket;
    private int mLastLinkLossAll;   
    private int mLastLinkRecvPacket;
    private int mLastPlayLossPacket;
    private int mLastRestorePacket;
    private int mLastRecvResendPacket;
    
    private long mLastSendVideoBytesAll;
    private long mLastSendVideoBytesNoDup; 
    private long mLastSendFecBytes;
    private long mLastSendBytesAll;
    
    private long mLastRecvVideoBytesNoDup;
    private long mLastRecvBytesAll;
    private long mLastRecvFecBytes;
    
    private int sendCodeRate/*整体发送码率*/;
    private int configFrameRate;
    
    public RateControl() {
        mRateStat = new RateControlStat();
        mLastTime = 0;
        
        sendCodeRate = 0;
    }
    
    /**
     * Has no effect: baselines, rates and the output object are all kept.
     */
    public void reset() {
    }

    public RateControlStat rateCtrlStat() {
        return mRateStat;
    }
    
    /**
     * Computes one interval's stats. Each delta depends on its mLast baseline, so every baseline
     * must be stored after its delta is taken, as done below. Two calls close together give rates
     * over the short gap between them.
     */
    public void updateRateControlStat() {
        long curTime = SystemClock.uptimeMillis();
        
        // elapseTime stays 0 on the first call, so the time-based rates fall back to 0 while the
        // baselines are still recorded.
        long elapseTime = 0;
        if (mLastTime != 0 ) {
            elapseTime = curTime - mLastTime;
        }
        mLastTime = curTime;
        
        // update send stat
        long bytesSendAll = Env.CONN_STAT_ADAPTER.bytesWrite();
        long deltaSendAll  = bytesSendAll - mLastSendBytesAll;
        mLastSendBytesAll = bytesSendAll;
        
        long bytesSendVideoAll = Env.CONN_STAT_ADAPTER.bytesVideoWriteAll();
        long deltaSendVideoAll =  bytesSendVideoAll- mLastSendVideoBytesAll;
        mLastSendVideoBytesAll = bytesSendVideoAll;
        
        long bytesSendVideoNoDup = Env.CONN_STAT_ADAPTER.bytesVideoWriteNoDup();
        long deltaSendVideoNoDup =  bytesSendVideoNoDup- mLastSendVideoBytesNoDup;
        mLastSendVideoBytesNoDup = bytesSendVideoNoDup;
        
        long bytesSendFec = Env.CONN_STAT_ADAPTER.bytesVideoWriteFec();
        long deltaSendFec =  bytesSendFec - mLastSendFecBytes;
        mLastSendFecBytes = bytesSendFec;
        
        // Resent video bytes are what remains after removing first-time video and FEC bytes from
        // all video bytes; e.g. all 1200, no-dup 1000 and FEC 100 give 100 resend bytes.
        long deltaSendResend = deltaSendVideoAll - deltaSendVideoNoDup - deltaSendFec;
        
        if (elapseTime != 0) {
            // Bytes times 8000 over ms gives bits per second: 375000 bytes in 3000 ms gives
            // 375000*8000/3000 = 1000000. The product is computed in long before the int cast.
            sendCodeRate =   (int)(deltaSendAll * 8000 / elapseTime);
            sendVideoCodeRate =   (int)(deltaSendVideoNoDup * 8000 / elapseTime);
            fecCodeRate        = (int)(deltaSendFec    * 8000 / elapseTime);
            resendCodeRate     = (int)(deltaSendResend * 8000 / elapseTime); 
        } else {
            sendVideoCodeRate = 0;
            fecCodeRate = 0;
            resendCodeRate = 0;
        }
        
        configVideoCodeRate = Env.videoControl().getCodeRate();
        
        
        // Both ratios are percent of first-time video bytes; with the numbers above resendRate =
        // 100*100/1000 = 10 and sendFecRedunRate = 10. The guard gives 0 for an idle interval
        // instead of dividing by zero.
        if (deltaSendVideoNoDup != 0) {
            resendRate         = (int)(deltaSendResend * 100 / deltaSendVideoNoDup);
            sendFecRedunRate   = (int)(deltaSendFec    * 100 / deltaSendVideoNoDup);
        } else {
            resendRate = 0;
            sendFecRedunRate = 0;
        }
        
        // update recv stat
        long bytesRecvAll = Env.CONN_STAT_ADAPTER.bytesRead();
        long deltaRecvAll  = bytesRecvAll - mLastRecvBytesAll;
        if (elapseTime != 0) {
            recvAllCodeRate      = (int)(deltaRecvAll          * 8000 / elapseTime); 
        } else {
            recvAllCodeRate      = 0 ;
        }
        mLastRecvBytesAll = bytesRecvAll;
        
        // Received first-time video bytes come from DUMMY_USER, while received FEC bytes come from
        // the connection adapter.
        long recvVideoBytesNoDup = Env.DUMMY_USER.getValidVideoBytes();
        long deltaRecvVideoNoDup =  recvVideoBytesNoDup- mLastRecvVideoBytesNoDup;
        
        long recvFecBytes   = Env.CONN_STAT_ADAPTER.bytesVideoReadFec();
        long deltaRecvFec =  recvFecBytes - mLastRecvFecBytes;
        
        if (elapseTime != 0) {
            recvVideoCodeRate  = (int)(deltaRecvVideoNoDup   * 8000 / elapseTime); 
            recvFecCodeRate   = (int)(deltaRecvFec    * 8000 / elapseTime);
        } else {
            recvVideoCodeRate  = 0 ;
            recvFecCodeRate = 0 ;
        }
        
        mLastRecvVideoBytesNoDup = recvVideoBytesNoDup;
        mLastRecvFecBytes = recvFecBytes;
        
        
        
        // update capture and encode stat
        int deltaCaptureFrameCount = Env.videoControl().getCameraCapCount() - mLastCaptureFrameCount; 
        if (elapseTime != 0) {
            // Frames times 1000 over ms gives frames per second, e.g. 45 captured frames in 3000
            // ms gives 15.
            captureRate = (int)(deltaCaptureFrameCount * 1000 / elapseTime);
        } else {
            captureRate = 0 ;
        }
        mLastCaptureFrameCount = Env.videoControl().getCameraCapCount();
        
        int deltaEncodeFrameCount = Env.videoControl().getEncodeCount() - mLastEncodeFrameCount; 
        if (elapseTime != 0) {
            frameRate = (int)(deltaEncodeFrameCount * 1000 / elapseTime);
        } else {
            frameRate = 0 ;
        }
        mLastEncodeFrameCount = Env.videoControl().getEncodeCount();
        
        configFrameRate = Env.videoControl().getFrameRate();
        
        // update rtt
        rtt = Env.videoClient().getVideoSender().currentRtt();
        
        // update play stat
        int totalPacket = Env.DUMMY_USER.getExpectPackets();
        int deltaTotalPacket = totalPacket - mLastTotalPacket;
        
        int recvLinkPacket = Env.DUMMY_USER.getLinkRecvPackets();
        int deltaRecvLinkPacket = recvLinkPacket - mLastLinkRecvPacket;
        
        int playLossPacket = Env.DUMMY_USER.getPlayLossPackets();
        int deltaPlayLossPacket = playLossPacket - mLastPlayLossPacket;
        
        int restorePacket = Env.DUMMY_USER.getRestoredPackets();
        int deltaRestorePacket = restorePacket - mLastRestorePacket;
        
        int recvResendPacket = Env.DUMMY_USER.getResendPackets();
        int deltaRecvResendPacket = recvResendPacket - mLastRecvResendPacket;
        
        
        // Link loss is expected minus received packets, kept as a running total so its delta can
        // be taken like the other counters.
        int recvLinkLossAll = totalPacket - recvLinkPacket;
        int deltaRecvLinkLossAll = recvLinkLossAll - mLastLinkLossAll;
        
        // When no packets were expected in the interval, recvLinkLossRate and playPktLossRate keep
        // their previous values rather than becoming 0.
        if (deltaTotalPacket != 0) {
            recvLinkLossRate = ( deltaRecvLinkLossAll  * 100)         / deltaTotalPacket;
        }
        
        if (deltaTotalPacket != 0) {
            playPktLossRate = (deltaPlayLossPacket * 100) / deltaTotalPacket; 
        }
        
        // Restore and resend rates are percent of the packets lost on the link in this interval:
        // 20 lost and 15 restored give recvRestoreRate 75.
        if (deltaRecvLinkLossAll != 0) {
            recvRestoreRate = ( deltaRestorePacket                * 100) / deltaRecvLinkLossAll ;
            recvResendRate = ( deltaRecvResendPacket             * 100) / deltaRecvLinkLossAll ;
        }  else {
            recvRestoreRate = 0 ;
            recvResendRate = 0 ;
        }
        
        mLastLinkLossAll = recvLinkLossAll;
        mLastTotalPacket = totalPacket;
        mLastLinkRecvPacket = recvLinkPacket;
        mLastPlayLossPacket = playLossPacket;
        mLastRestorePacket = restorePacket;
        mLastRecvResendPacket = recvResendPacket;
        
        avgPlayDelay = Env.DUMMY_USER.getPlayDelay();
        avgPlayStuckTime = Env.DUMMY_USER.getStuckTime();
        
        // update frame loss rate
        int frameLost = 0 ;
        int framePlay = 0 ;
        int frameDiscard = 0 ;
        
        // Without a PlayStat all three frame counts are 0, so the deltas turn negative whenever
        // earlier counts were positive, and the branch below then applies.
        PlayStat playStat = Env.DUMMY_USER.getPlayStat();
        if (playStat != null) {
            frameLost = playStat.frameLost;
            framePlay =  playStat.framePlayed;
            frameDiscard = playStat.frameDiscard;
        }
        
        int deltaFrameLost = frameLost  - mLastFrameLoss;
        int deltaFramePlay = framePlay  - mLastFramePlay;
        int deltaFrameDiscard = frameDiscard  - mLastFrameDiscard;
    
        // A negative delta is taken to mean the play counters restarted, so the raw current counts
        // become this interval's deltas.
        if (deltaFrameLost < 0 || deltaFramePlay < 0 || deltaFrameDiscard <0) {
            deltaFrameLost = frameLost;
            deltaFramePlay = framePlay;
            deltaFrameDiscard = frameDiscard;
        }
        
        // Percent of frames lost among lost plus played, with discards left out: 5 lost and 95
        // played give 5.
        if (deltaFrameLost + deltaFramePlay != 0) {
            playFrameLossRate = (deltaFrameLost)*100 / (deltaFrameLost + deltaFramePlay); 
        }  else {
            playFrameLossRate = 0 ;
        }
        
        mLastFrameLoss = frameLost;
        mLastFramePlay = framePlay;
        mLastFrameDiscard = frameDiscard;

        // Scaling to per-second values comes after playFrameLossRate, so that ratio uses the raw
        // counts. The scaled steps go only to the log and to playFrames, lossFrames and
        // discardFrames; with elapseTime 0 the raw counts are kept.
        if (elapseTime != 0) {
            deltaFramePlay           = (int)(deltaFramePlay * 1000 / elapseTime);  
            deltaFrameLost           = (int)(deltaFrameLost * 1000 / elapseTime);
            deltaFrameDiscard   = (int)(deltaFrameDiscard * 1000 / elapseTime);
        }
        
        String log = "all stat:";
        log +=  "sendCR=" + sendCodeRate;
        
        log +=         ",sendVCR="      + sendVideoCodeRate; 
        log +=         ",fecRdRate="    + sendFecRedunRate;
        log +=         ",resendRate="   + resendRate;
        
        log +=         ",fecCR="    + fecCodeRate;
        log +=         ",resendCR=" + resendCodeRate;

        log +=         ",rtt="       + rtt;
        
        log +=         ",rcvLinkLostR=" + recvLinkLossRate;
        
        log +=         ",rcvCR="    + recvAllCodeRate;
        log +=         ",rcvVCR="   + recvVideoCodeRate;
        log +=         ",rcvRstoreRate=" + recvRestoreRate;
        log +=         ",rcvRsendRate="   + recvResendRate;
        
        log +=         ",playDelay="   + avgPlayDelay;
        log +=         ",playStuckTime="   + avgPlayStuckTime;
        
        log +=         ",playPktLossR="   + playPktLossRate;
        log +=         ",playFrameLossR="   + playFrameLossRate;
        
        log +=         ",configFrameRate="  + configFrameRate;
        
        log +=         ",captureRate="   + captureRate;
        log +=         ",frameRate="   + frameRate;
                
        log +=         ",configVideoCodeRate=" + configVideoCodeRate;
        log +=         ",recvFecCodeRate="          + recvFecCodeRate;
        log +=         ",stepFramePlay="          + deltaFramePlay;
        log +=         ",stepFrameLoss="          + deltaFrameLost;
        log +=         ",stepFrameDiscard="          + deltaFrameDiscard;
        
        Log.d("yy-stat", log);
        
        // send it;
        mRateStat.rateControlIdx = idx ++;
        
        mRateStat.sendCodeRate = sendCodeRate;
        mRateStat.videoCodeRate = sendVideoCodeRate;
        mRateStat.resendRate = resendRate;
        mRateStat.fecSendRate = sendFecRedunRate;
        mRateStat.rtt = rtt; 
        
        mRateStat.rcvLinkLossRate = recvLinkLossRate;
        
        
        mRateStat.rcvRestore = recvRestoreRate;
        mRateStat.rcvResend = recvResendRate;

        mRateStat.playDelay = avgPlayDelay;
        mRateStat.playStuckTime = avgPlayStuckTime;

        mRateStat.fecCodeRate     = fecCodeRate;
        mRateStat.resendCoderate  = resendCodeRate;       
        mRateStat.recvAllCodeRate = recvAllCodeRate;
        mRateStat.recvVideoCodeRate = recvVideoCodeRate;
        
        mRateStat.playPktLossRate = playPktLossRate;
        mRateStat.playFrameLossRate = playFrameLossRate;
        
        mRateStat.recvFecCodeRate = recvFecCodeRate;
        mRateStat.configVideoCodeRate = configVideoCodeRate;
        
        mRateStat.configFrameRate = configFrameRate;
        mRateStat.captureRate = captureRate;
        mRateStat.frameRate = frameRate;
        
        mRateStat.playFrames = deltaFramePlay;
        mRateStat.lossFrames = deltaFrameLost;
        mRateStat.discardFrames = deltaFrameDiscard;
    }
    
}
