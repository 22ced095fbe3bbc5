/*
 * Adapts the local video encoder's frame rate, code rate, I-frame interval, FEC settings and send
 * window from link statistics that the two peers exchange. statSelf samples local counters into a
 * P2PStat, pushes it into mMyStat and posts the averaged stat to the peer. receiveStat pushes the
 * peer's report into mRecvStat and runs onStatChange, which picks FEC settings, then one of two
 * code rate strategies, then pushes the results to the encoder, the FEC generator and the video
 * sender. The mLast* baselines persist between statSelf calls so that each report covers only the
 * latest interval. Connection events reset the parameters, and encode size changes rescale the
 * code rate table.
 */
package com.lorlator.mobile.video;

import android.os.Handler;
import android.os.SystemClock;

import com.lorlator.mobile.conn.ConnMgr;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.codec.IVideoEncoder;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.video.fec.FecConfig;
import com.lorlator.mobile.video.network.tcpfriendly.CalcBandwidth;
import com.lorlator.mobile.video.protocol.PMediaTransmissionData;
import com.lorlator.mobile.video.protocol.p2p.P2PStat;
import com.lorlator.mobile.video.protocol.p2p.PayloadP2PCmd;
import com.lorlator.mobile.video.stat.Average;
import com.lorlator.mobile.video.stat.PlayStat;

public class VideoControl {

    private static final int CODE_RATE_RANGE = 40000;
    /**
     * Link loss thresholds for adjustFecRedudancy: at or below 0.01 and at or below 0.05 split the
     * peer's link receive loss into three bands.
     */
    private static final float LINK_LOSS_LIMIT_LOW = 0.01f;
    private static final float LINK_LOSS_LIMIT_HIGH = 0.05f;
    /**
     * RTO bands for adjustFecRedudancy: at or below 100 turns FEC off, up to 150 picks by loss,
     * and 200 or more picks the heavier settings; values strictly between 150 and 200 keep
     * whatever the FEC generator already had.
     */
    private static final int RTO_LIMIT_LOW = 150;
    private static final int RTO_LIMIT_HIGH = 200;
    private static final int RTO_LIMIT_LOWER = 100;

    private static final int NORMAL_CODE_RATE_PER_FRAME = 10000;

    /**
     * Defaults for mMaxCodeRate and mMinCodeRate until setCodeRateRange replaces them.
     */
    private static final int MAX_CODE_RATE = 2000000;
    private static final int MIN_CODE_RATE = 1000;
    /**
     * Number of consecutive onStatChange rounds with mCodeRate at or below mMinCodeRate before the
     * video parameters are reset from the initial code rate.
     */
    private static final int MIN_CODE_RATE_TIMES_LIMIT = 5;
    
    /**
     * Peer play packet loss thresholds in adjustCodeRate3: 0.10 or more drops the code rate to
     * what the peer played, and 0.01 or less allows a step up.
     */
    private static final float PLAY_PKT_LOSS_LIMIT_H = 0.10f;
    private static final float PLAY_PKT_LOSS_LIMIT_L = 0.01f;
    
    /**
     * Peer play frame loss thresholds: above 0.10, adjustCodeRate3 cuts the code rate and
     * adjustIFrameVal shortens the I-frame interval; below 0.01, the interval may grow.
     */
    private static final float PLAY_FRAME_LOSS_LIMIT_H = 0.10f;
    private static final float PLAY_FRAME_LOSS_LIMIT_L = 0.01f;

    /**
     * Ratio of encoded frame rate to expected frame rate in adjustCodeRate3: under 0.4 the code
     * rate drops one step, and under 0.6 it may not rise.
     */
    private static final float SEND_RATE_LIMIT_H = 0.6f;
    private static final float SEND_RATE_LIMIT_L = 0.4f;

    /**
     * Code rate below which getCodeRatePerFrame scales the per-frame budget instead of using
     * NORMAL_CODE_RATE_PER_FRAME.
     */
    private static final int PER_FRAME_CHANGE_POINT = 100000;
    
    /**
     * Bounds for mSendWindowSize as computed in adjustSendWindowSize; DEF is the value before any
     * RTO is known.
     */
    private static final int MIN_SEND_WINDOW_SIZE = 1;
    private static final int BASE_SEND_WINDOW_SIZE = 1;
    private static final int DEF_SEND_WINDOW_SIZE = 12;
    private static final int MAX_SEND_WINDOW_SIZE = 50;
    
    /**
     * Pixel count of the 320x240 reference size that onEncodeSizeChange compares the encode size
     * against.
     */
    public static final int NORMAL_CAPTURE_SIZE = 320 * 240;
    
    public static final int MAX_CAPTURE_RATE = 15;
    public static final int MIN_CAPTURE_RATE = 2;

    /**
     * Paired lookup tables: FRAME_RATE[i] is the frame rate for a code rate of at least
     * CODE_RATE[i] times mCodeRateRecalParam. Both tables must keep the same length and stay
     * ascending, because the lookups scan from the top index down and stop at the first match.
     */
    private final static int[] CODE_RATE = {
        10000, 20000, 30000, 40000, 50000, 100000, 120000, 140000,
        160000, 180000, 200000, 240000, 280000, 320000, 360000, 400000
    };
    private final static int[] FRAME_RATE = {
        1, 2, 3, 4, 5, 5, 
        6, 7, 8, 9, 10, 11, 
        12, 13, 14, 15
    };
    /**
     * Current targets sent to the encoder. mFrameRateLimit caps the encoder frame rate; in
     * congestion control mode it follows the peer's decode speed.
     */
    private int mFrameRate;
    private int mFrameRateLimit = 5;
    private int mCodeRate;
    private int mIFrameVal;
    /**
     * Code rate given to initVideoParams; connection events and the low-rate reset go back to it,
     * or to half of it.
     */
    private int mInitCodeRate;
    /**
     * Target sending rate including FEC overhead, kept near mCodeRate times (1 + fecRedundancy) by
     * the adjust methods.
     */
    private int mSendRate;
    /**
     * Camera frames per second measured over the last statSelf interval; adjustCodeRate3 uses it
     * to cap the expected frame rate.
     */
    private float mCameraCapRate;
    /**
     * Bound to the Daemon looper, so sendStat reads and sends the averaged stat on that looper's
     * thread.
     */
    private Handler mHandler = new Handler(Daemon.looper());
    
    // scale factor for the code rate table, derived from the encode resolution
    private float mCodeRateRecalParam = 1.0f;
    
    /**
     * Rescales the code rate table by half of the relative change in pixel count. For 640x480,
     * which is 4 times the reference, the factor is 1 + 0.5 * 3 = 2.5; for 160x120 it is 1 + 0.5 *
     * (0.25 - 1) = 0.625. The new factor takes effect at the next table lookup and does not change
     * the current rates.
     */
    private IVideoEncoder.IOnVideoEncodeChangeListener mEncodeChangeListener = new IVideoEncoder.IOnVideoEncodeChangeListener() {
        @Override
        public void onEncodeSizeChange(int encodeWidth, int encodeHeight) {
            int newCaptureSize = encodeWidth * encodeHeight;
            mCodeRateRecalParam = 1.0f + 0.5f * ((float)newCaptureSize * 1.0f / (float)NORMAL_CAPTURE_SIZE - 1.0f);
            Log.i("yy-control", "onEncodeSizeChange encodeWidth " + encodeWidth + ", encodeHeight " + encodeHeight + ", new param " + mCodeRateRecalParam);
        }
    };
    
    /**
     * Disconnect, connect and server change all restore the initial code rate and clear both stat
     * averages and the byte baselines, so the next adjustment starts from fresh reports;
     * reconnecting only logs.
     */
    private ConnMgr.OnConnChangeListener mConnChangeListener = new ConnMgr.OnConnChangeListener() {
        @Override
        public void onVSDisconnected() {
            resetVideoParams(mInitCodeRate);
            resetStat();
            Log.e("yy-control", "onVSDisconnected, reset video param, coderate=" + mCodeRate + ",framerate=" + mFrameRate + ",iframeval=" + mIFrameVal);
        }
        @Override
        public void onVSConnected() {
            resetVideoParams(mInitCodeRate);
            resetStat();
            Log.e("yy-control", "onVSConnected, reset video param, coderate=" + mCodeRate + ",framerate=" + mFrameRate + ",iframeval=" + mIFrameVal);
        }
        @Override
        public void onServerChange() {
            resetVideoParams(mInitCodeRate);
            resetStat();
            Log.e("yy-control", "onServerChange, reset video param, coderate=" + mCodeRate + ",framerate=" + mFrameRate + ",iframeval=" + mIFrameVal);
        }
        @Override
        public void onVSReconnecting() {
            Log.i("yy-control", "onVSReconnecting");
        }
        @Override
        public void onRequestRegetVS() {
        }
    };

    /**
     * Default used when Utils.getMaxCpuFreq returns a negative value; it feeds
     * canEnbleLowCodeRateEnhancement.
     */
    private int mMaxCpuFreq = 800 * 1000;

    private boolean mIsSingleCpu;

    private int mMinCodeRate = MIN_CODE_RATE;
    private int mMaxCodeRate = MAX_CODE_RATE;

    /**
     * Shared between adjustFecRedudancy, the send rate math in the adjust methods, and the FEC
     * generator, which receives it in every onStatChange round.
     */
    private FecConfig fecConfig = new FecConfig();
    
    /**
     * Running totals raised by the inc methods; statSelf turns their differences against the
     * mLast* copies into per-second rates.
     */
    private int mPlayCount;
    private int mEncodeCount;
    private int mCameraCapCount;
    private int mSendWindowSize = DEF_SEND_WINDOW_SIZE;
    
    /**
     * Last value given to statAudioResendRate, copied into each local stat report.
     */
    private float mAudioResendRate;
    
    /**
     * Counts consecutive rounds at the minimum code rate. The first reset uses half the initial
     * code rate and later resets use the full rate.
     */
    private int mMinCodeRateTimes = 0;
    private boolean hasRestoredBefore = false;
    
    /**
     * Values from the previous statSelf call; each report covers only the change since then.
     */
    private int mLastPlayCount;
    private int mLastEncodeCount;
    private int mLastCameraCapCount;
    private long mLastPktSendVideoBytesNoDup;
    private long mLastStatTime;
    private int mLastExpectCount;
    private int mLastRealLossCount;
    private int mLastLinkRealRecvCount;
    private int mLastFramePlayed;
    private int mLastFrameLost;
    private int mLastFrameDiscard;
    
    /**
     * Bandwidth estimator fed by updateBandwidth; its estimate times 8 caps the send rate in
     * congestion control mode.
     */
    private CalcBandwidth mCalBandwidth = new CalcBandwidth();
    /**
     * Averages of the local reports; mRecvStat holds the peer reports. average() may return null,
     * and every reader here checks for it.
     */
    private Average<P2PStat> mMyStat = new Average<P2PStat>(3, new P2PStat(), new P2PStat());
    /**
     * Decode time total and the last per-frame average from the play stats; the average is reused
     * when an interval has no new decoded frames.
     */
    private long mLastDecodeFrameTime = 0;
    private int mLastAvgDecodeFrameTime = 0;


    // for receive mode:
    private long mLastBytesRecvVideoNoDup = 0;
    private long mLastBytesRead = 0;
    private Average<P2PStat> mRecvStat = new Average<P2PStat>(3, new P2PStat(), new P2PStat());
    /**
     * Peer RTO from the most recent received report, exposed by getRemoteRto.
     */
    private int mRemoteRto = 0;

    /**
     * Starts at code rate 1000, 5 fps and I-frame interval 5 until initVideoParams is called,
     * reads the CPU info once, and registers for connection events so that resets on connect and
     * disconnect apply from the start.
     */
    public VideoControl() {
        mFrameRate = 5;
        mCodeRate = 1000;
        mSendRate = mCodeRate;
        mIFrameVal = 5;
        mCameraCapRate = 5.0f;
        mInitCodeRate = 1000;

        mFrameRateLimit = mFrameRate;

        int freq = Utils.getMaxCpuFreq();
        if (freq > -1) {
            mMaxCpuFreq = freq;
        }

        mIsSingleCpu = Utils.isSingleCpu();

        Env.videoClient().connMgr().addListener(mConnChangeListener);

        Log.i("yy-video", "CPU info: max freq = " + mMaxCpuFreq + ", isSingle = " + mIsSingleCpu);
    }

    /**
     * Records the code rate that connection events and the low-rate reset return to, then applies
     * it.
     */
    public void initVideoParams(int codeRate) {
        mInitCodeRate = codeRate;

        resetVideoParams(codeRate);
    }

    /**
     * Sets the send rate equal to the code rate with no FEC margin and makes the I-frame interval
     * equal to the table frame rate. For example, 130000 with factor 1.0 gives 6 fps and interval
     * 6. All values then go to the encoder in one call.
     */
    public void resetVideoParams(int codeRate) {
        mCodeRate = codeRate;
        mSendRate = mCodeRate;
        // look up the frame rate from the code rate table
        mFrameRate = getFrameRateFromCodeRate2(codeRate);
        mIFrameVal = mFrameRate;

        mFrameRateLimit = mFrameRate;

        Env.videoEncoder().resetparams(mFrameRate, mCodeRate,
				            mIFrameVal, canEnbleLowCodeRateEnhancement(), mFrameRateLimit);

    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getIFrameVal() {
        return mIFrameVal;
    }

    public int getCodeRate() {
        return mCodeRate;
    }

    public int getInitCodeRate() {
        return mInitCodeRate;
    }

    public int getSendRate() {
        return mSendRate;
    }

    /**
     * Must be called for the encoder in use, so that size changes update mCodeRateRecalParam.
     */
    public void registerListener(IVideoEncoder encoder) {
        encoder.addEncodeChangeListener(mEncodeChangeListener);
    }

    /**
     * Merges the two averages field by field. It takes the larger value when both exist and the
     * available one otherwise, and returns null only when neither average exists.
     */
    private CodeRateStat getCodeRateStat() {
        CodeRateStat ret = null;
        if (mRecvStat.average() != null || mMyStat.average() != null) {
            ret = new CodeRateStat();

            if (mRecvStat.average() == null)
            {
                ret.playFrameRate = mMyStat.average().playFrameRate;
                ret.upResendRate = mMyStat.average().upResendRate;
                ret.downResendRate = mMyStat.average().downResendRate;
                ret.playPktLossRate = mMyStat.average().playPktLossRate;
                ret.audioResendRate = mMyStat.average().audioResendRate;
            }
            else if (mMyStat.average() == null){
                ret.playFrameRate = mRecvStat.average().playFrameRate;
                ret.upResendRate = mRecvStat.average().upResendRate;
                ret.downResendRate = mRecvStat.average().downResendRate;
                ret.playPktLossRate = mRecvStat.average().playPktLossRate;
                ret.audioResendRate = mRecvStat.average().audioResendRate;
            }
            else {
                float bigVar = mRecvStat.average().playFrameRate;
                float smallVar = mMyStat.average().playFrameRate;
                ret.playFrameRate = bigVar > smallVar ? bigVar : smallVar;

                bigVar = mRecvStat.average().upResendRate;
                smallVar = mMyStat.average().upResendRate;
                ret.upResendRate = bigVar > smallVar ? bigVar : smallVar;

                bigVar = mRecvStat.average().downResendRate;
                smallVar = mMyStat.average().downResendRate;
                ret.downResendRate = bigVar > smallVar ? bigVar : smallVar;

                bigVar = mRecvStat.average().playPktLossRate;
                smallVar = mMyStat.average().playPktLossRate;
                ret.playPktLossRate = bigVar > smallVar ? bigVar : smallVar;

                bigVar = mRecvStat.average().audioResendRate;
                smallVar = mMyStat.average().audioResendRate;
                ret.audioResendRate = bigVar > smallVar ? bigVar : smallVar;
            }
        }

        return ret;
    }

    static class CodeRateStat {
        public float playFrameRate;

        public float upResendRate; // resend packets rate from uplink to server
        // if this value is high, means upLink is not stable

        public float downResendRate; // resend packets rate from server to downlink
        // if this value is high, means downLink is not stable

        public float playPktLossRate; // the total lost packets to play when
        // expect to get them
        // 0.0 ~ 1.0
        // downResend and upResend may cause this value to be high
        // may be caused by:
        // 1. upLink unstable, upResend to a stable server, then long delay
        // from server side
        // the downLink then cannot get these packets
        // 2. downLink unstable, not enough packets arrive at downlink
        
        public float audioResendRate; // resend packets rate for audio
        // if this value is high, means upLink and downLink are all not stable
    }

    /**
     * Stored as given; after each round the adjust methods clamp mCodeRate against these values,
     * checking the maximum first.
     */
    public void setCodeRateRange(int min, int max) {
        mMinCodeRate = min;
        mMaxCodeRate = max;
    }

    /**
     * Below 100000 the budget falls linearly; for example, 50000 gives 40000 - 15000 = 25000. From
     * 100000 up, and for negative input, it is a flat 10000. encodeFrameRate does not affect the
     * result.
     */
    private int getCodeRatePerFrame(int codeRate, float encodeFrameRate) {
        if (codeRate < PER_FRAME_CHANGE_POINT && codeRate >= 0)
            return (int) (40000 - codeRate * 0.3f);
        else
            return NORMAL_CODE_RATE_PER_FRAME;
    }

    /**
     * Linear mapping for code rates strictly between 0 and 100000: 50000 * 16 / 100000 - 6 = 2,
     * and 90000 gives 14 - 6 = 8. Any other value gets 15.
     */
    private int getFrameRateFromCodeRate(int codeRate) {
        if (codeRate > 0 && codeRate < 100000) {
            return codeRate * 16 / 100000 - 6;
        }

        //bigger codeRate, return framerate of 15
        return 15;
    }

    /**
     * Returns the frame rate of the highest entry whose scaled code rate the input reaches. With
     * factor 1.0, 130000 stops at 120000 and gives 6; with factor 2.5 it stops at 50000 * 2.5 =
     * 125000 and gives 5. Rates below the first scaled entry get 1.
     */
    private int getFrameRateFromCodeRate2(int codeRate) {
        int len = CODE_RATE.length;
        for (int i = len - 1; i >= 0 ; i--) {
            if (codeRate >= CODE_RATE[i] * mCodeRateRecalParam) {
                return FRAME_RATE[i];
            }
        }
        return FRAME_RATE[0];
    }

    /**
     * Inverse lookup: takes the code rate of the highest entry whose frame rate is at or below
     * frameRate, then scales it. 7 fps gives 140000. 5 fps matches index 5 first, giving 100000
     * rather than 50000. 0 fps keeps the 10000 fallback.
     */
    private int getMaxCodeRateFromFrameRate(int frameRate) {
        int codeRate = CODE_RATE[0];
        int len = FRAME_RATE.length;
        for (int i = len - 1; i >= 0 ; i--) {
            if (frameRate >= FRAME_RATE[i]) {
                codeRate = CODE_RATE[i];
                break;
            }
        }
        return (int) (codeRate * mCodeRateRecalParam);
    }

    /**
     * Cuts that adjustCodeRate3 applies when play frame loss is high, indexed by how far the loss
     * exceeds 0.10, in tenths.
     */
    private static final int[] DEC_CODE_RATE_ARRAY =
            { 40000, 60000, 100000 };
    private static final int DEC_CODE_RATE_STEP = 10000;
    private static final int INC_CODE_RATE_STEP = 10000;

    // 70kbps
    private static final int ENHANCE_CODE_RATE_LIMIT = 70000;
    /**
     * Frequency, in the same unit as mMaxCpuFreq, at which a single-CPU device may use low code
     * rate enhancement.
     */
    private static final int ENHANCE_CPU_FREQ_LIMIT = 1000000;
    /**
     * Bounds for adjustIFrameVal: the interval never drops below 1 frame and only grows while it
     * spans under 1000 ms at the current frame rate.
     */
    private static final int MIN_IFRAME_VAR = 1;
    private static final int MAX_IFRAME_VAR_TIME = 1000;

    // 200kbps
    private static final int INTERLEAVE_CODE_RATE_LIMIT = 200000;

    /**
     * Chooses the FEC type and redundancy from the averaged RTO and the peer's link loss. With FEC
     * or P2P packets off, it zeroes both; when either average is missing, fecConfig stays as it
     * was. For example, rto 250 with loss 0.03 gives type 17 and redundancy 1, while rto 180 keeps
     * the generator's settings.
     */
    private void adjustFecRedudancy() {
        if (!Env.videoClient().isFecEnabled() || !Env.videoClient().isEnableP2pPacket()) {
            fecConfig.fecCalType = 0;
            fecConfig.fecRedundancy = 0f;
        } else {
            P2PStat recvRate = mRecvStat.average();
            P2PStat myRate = mMyStat.average();
            if (recvRate == null || myRate == null)
                return;

            final int rto = Env.videoClient().isEnableP2pPacket() ? myRate.rto : (recvRate.rto + myRate.rto);
            Log.v("yy-control", "linklossrate = " + recvRate.linkRecvLossRate
                    + " peer2peer rto = " + rto);

            // Reads back the live generator config first, so the RTO gap between the bands keeps
            // those settings instead of stale local ones.
            Env.videoClient().getFecGenerator().getConfig(fecConfig);

            if (rto <= RTO_LIMIT_LOWER) {
                fecConfig.fecCalType = 0;
                fecConfig.fecRedundancy = 0f;
            } else if (rto <= RTO_LIMIT_LOW) {
                if (recvRate.linkRecvLossRate <= LINK_LOSS_LIMIT_LOW) {
                    fecConfig.fecCalType = 0;
                    fecConfig.fecRedundancy = 0f;
                } else if (recvRate.linkRecvLossRate <= LINK_LOSS_LIMIT_HIGH) {
                    fecConfig.fecCalType = 34;
                    fecConfig.fecRedundancy = 0.2f;
                } else {
                    fecConfig.fecCalType = 33;
                    fecConfig.fecRedundancy = 0.5f;
                }
            } else if (rto >= RTO_LIMIT_HIGH) {
                if (recvRate.linkRecvLossRate <= LINK_LOSS_LIMIT_LOW) {
                    fecConfig.fecCalType = 2;
                    fecConfig.fecRedundancy = 0.2f;
                } else if (recvRate.linkRecvLossRate <= LINK_LOSS_LIMIT_HIGH) {
                    fecConfig.fecCalType = 17;
                    fecConfig.fecRedundancy = 1f;
                } else {
                    fecConfig.fecCalType = 17;
                    fecConfig.fecRedundancy = 1f;
                }
            }
            // The low four bits of fecCalType give the I-frame type and the rest give the P-frame
            // type; 34 splits into 2 and 32, and 17 splits into 1 and 16.
            Log.v("yy-control", "fec IFrame caltype = " + (fecConfig.fecCalType & 0xf)
                    + ", PFrame caltype = " + (fecConfig.fecCalType & 0xfffffff0)
                    + ", redundancy = " + fecConfig.fecRedundancy);
        }
    }

    /**
     * Loss-driven step without the frame loss and capture checks of adjustCodeRate3. Play loss of
     * 0.10 or more adopts the peer's played and received rates, and 0.01 or less adds 10000 while
     * the measured send rate is under the maximum. The result is capped by what mSendRate carries
     * after FEC, clamped to the range, and the I-frame interval is scaled to keep the same
     * duration.
     */
    private void adjustCodeRate2() {
        P2PStat recvRate = mRecvStat.average();
        P2PStat myRate = mMyStat.average();
        if (recvRate == null || myRate == null) {
            return;
        }

        Log.v("yy-control", "playpacketloss = " + recvRate.playPktLossRate + ", playcoderate = "
                + recvRate.playPktCodeRate + ", sendcoderate = " + myRate.sendPktCodeRate
                + ", recvcoderate = " + recvRate.recvPktCodeRate);

        // A loss rate of exactly 1 or non-positive rates mark a report with no usable data, so
        // nothing changes.
        if (recvRate.playPktLossRate == 1.0f || recvRate.playPktCodeRate <= 0 || myRate.sendPktCodeRate <= 0) {
            Log.e("yy-control", "invalid stat report");
            return;
        }
        
        int curIframeIval = Env.videoEncoder().getIFrameIVal();
        int curFrameRate = Env.videoEncoder().getFrameRate();
        int curCodeRate = Env.videoEncoder().getCodeRate();
        int curSendRate = mSendRate;
        
        Log.v("yy-control", "before adust: current mCodeRate=" + curCodeRate + ", mCapRate=" + curFrameRate + 
                ", mIFrameVal=" + curIframeIval + ", mSendrate=" + curSendRate);
        
        if (recvRate.playPktLossRate >= 0.10f) {
            Log.v("yy-control", "decrease code rate");
            mCodeRate = recvRate.playPktCodeRate;
            mSendRate = recvRate.recvPktCodeRate;
        } else if (recvRate.playPktLossRate <= 0.01f) {
            Log.v("yy-control", "increase code rate");
            
            if (myRate.sendPktCodeRate < mMaxCodeRate) {
                mCodeRate = curCodeRate + 10000; //10kbps
                mSendRate = (int) (mCodeRate * (1.0 + fecConfig.fecRedundancy));
            }
        }
        
        // Caps the code rate to what the send rate leaves after FEC; a send rate of 120000 with
        // redundancy 0.2 allows 100000.
        int coderate = (int) (mSendRate / (1.0 + fecConfig.fecRedundancy));
        if (mCodeRate > coderate) {
            mCodeRate = coderate;
        }

        if (mCodeRate > mMaxCodeRate) {
            mCodeRate = mMaxCodeRate;
        } else if (mCodeRate < mMinCodeRate) {
            mCodeRate = mMinCodeRate;
        }
        
        mFrameRate = getFrameRateFromCodeRate2(mCodeRate);
        if (curFrameRate > 0) {
            // Keeps the I-frame interval's length in time: at 10 fps with interval 10, a new rate
            // of 6 fps gives 6 * 10 / 10 = 6.
            mIFrameVal = mFrameRate * curIframeIval / curFrameRate;
        }
        if (mIFrameVal <= 0)
            mIFrameVal = 1;
        Log.v("yy-control", "end adust: mCodeRate=" + mCodeRate + ", mCapRate=" + mFrameRate + ", mIFrameVal=" + mIFrameVal +
               ", mSendRate=" + mSendRate);
    }

    /**
     * Probes upward every round: mSendRate grows by one step plus its FEC share, e.g. 10000 * 1.2
     * = 12000 with redundancy 0.2. The bandwidth estimate then caps it when one exists. The code
     * rate is derived back from the send rate, clamped, mapped to a frame rate, and further
     * limited by how fast the peer decodes. Loss rates play no part here.
     */
    private void adjustCodeRate3ForCongestionControl() {
        P2PStat recvRate = mRecvStat.average();
        P2PStat myRate = mMyStat.average();
        if (recvRate == null || myRate == null) {
            return;
        }

        Log.v("yy-control", "playcoderate = "
                + recvRate.playPktCodeRate + ", sendcoderate = " + myRate.sendPktCodeRate
                + ", recvcoderate = " + recvRate.recvPktCodeRate + ", avgDecodeTime = " + recvRate.avgDecodeTime);

        if (recvRate.playPktCodeRate <= 0 || recvRate.recvPktCodeRate <= 0 || myRate.sendPktCodeRate <= 0) {
            Log.e("yy-control", "invalid stat report");
            return;
        }

        int curIframeIval = Env.videoEncoder().getIFrameIVal();
        int curFrameRate = Env.videoEncoder().getFrameRate();
        int curCodeRate = Env.videoEncoder().getCodeRate();
        int curSendRate = mSendRate;

        Log.v("yy-control", "before adust: current mCodeRate=" + curCodeRate + ", mCapRate=" + curFrameRate +
                ", mIFrameVal=" + curIframeIval + ", mSendrate=" + curSendRate);

        int bandwidth = (int) (INC_CODE_RATE_STEP * (1.0 + fecConfig.fecRedundancy));
        mSendRate += bandwidth;
        bandwidth = mCalBandwidth.getBandwidth() * 8;
        // An estimate of zero means none is available yet, so the probe stands.
        if (mSendRate > bandwidth && bandwidth > 0) {
            Log.v("yy-control", "decrease send rate to bandwidth=" + bandwidth);
            mSendRate = bandwidth;
        }

        mCodeRate = (int) (mSendRate / (1.0 + fecConfig.fecRedundancy));

        if (mCodeRate > mMaxCodeRate) {
            mCodeRate = mMaxCodeRate;
        } else if (mCodeRate < mMinCodeRate) {
            mCodeRate = mMinCodeRate;
        }

        mFrameRate = getFrameRateFromCodeRate2(mCodeRate);
        // Frames the peer can decode per second: 125 ms per frame gives 8. If that is below the
        // table frame rate, the frame rate and code rate drop together to that table entry; 8 fps
        // gives 160000 times the scale factor. The limit is stored even when it does not bind, so
        // the encoder still receives it.
        if (recvRate.avgDecodeTime > 0) {
            int cr = 1000 / recvRate.avgDecodeTime;
            if (cr < 1)
                cr = 1;
            mFrameRateLimit = cr;
            if (cr < mFrameRate) {
                mFrameRate = cr;
                mCodeRate = getMaxCodeRateFromFrameRate(mFrameRate);
                Log.v("yy-control", "decode ability is restricted mCodeRate=" + mCodeRate + ",mFrameRate=" + mFrameRate);
            }
        }
        // Recomputed last, so the send rate carries the FEC overhead of the final code rate,
        // including after a decode-speed cut.
        mSendRate = (int) (mCodeRate * (1.0 + fecConfig.fecRedundancy));

        if (curFrameRate > 0) {
            // Up to 3 fps, every frame is an I-frame; above that, the interval equals the frame
            // rate.
            mIFrameVal = mFrameRate <= 3 ? 1 : mFrameRate;
        }
        if (mIFrameVal <= 0)
            mIFrameVal = 1;
        Log.v("yy-control", "end adust: mCodeRate=" + mCodeRate + ", mCapRate=" + mFrameRate + ", mIFrameVal=" + mIFrameVal +
                ", mSendRate=" + mSendRate);
    }

    /**
     * Default-mode step built from successive caps. Play packet loss sets a base, either the
     * peer's rates or +10000. The send rate after FEC, high frame loss and a low encode-to-capture
     * ratio can then only lower it, relative to the encoder's current code rate. When play loss
     * lies between 0.01 and 0.10, mCodeRate starts from its previous value. The result is clamped,
     * mapped to a frame rate, and the I-frame interval is rescaled to the same duration.
     */
    private void adjustCodeRate3() {
        P2PStat recvRate = mRecvStat.average();
        P2PStat myRate = mMyStat.average();
        if (recvRate == null || myRate == null) {
            return;
        }

        Log.v("yy-control", "playpacketloss = " + recvRate.playPktLossRate + ", playcoderate = "
                + recvRate.playPktCodeRate + ", sendcoderate = " + myRate.sendPktCodeRate
                + ", recvcoderate = " + recvRate.recvPktCodeRate);

        if (recvRate.playPktLossRate == 1.0f || recvRate.playPktCodeRate <= 0 || myRate.sendPktCodeRate <= 0) {
            Log.e("yy-control", "invalid stat report");
            return;
        }
        
        int curIframeIval = Env.videoEncoder().getIFrameIVal();
        int curFrameRate = Env.videoEncoder().getFrameRate();
        int curCodeRate = Env.videoEncoder().getCodeRate();
        int curSendRate = mSendRate;
        
        Log.v("yy-control", "before adust: current mCodeRate=" + curCodeRate + ", mCapRate=" + curFrameRate + 
                ", mIFrameVal=" + curIframeIval + ", mSendrate=" + curSendRate);
        
        int coderate;
        int index;
        
        if (recvRate.playPktLossRate >= PLAY_PKT_LOSS_LIMIT_H) {
            Log.v("yy-control", "playPktLoss: decrease code rate to " + recvRate.playPktCodeRate);
            mCodeRate = recvRate.playPktCodeRate;
            mSendRate = recvRate.recvPktCodeRate;
        } else if (recvRate.playPktLossRate <= PLAY_PKT_LOSS_LIMIT_L){
            Log.v("yy-control", "increase code rate");
            
            if (myRate.sendPktCodeRate < mMaxCodeRate) {
                mCodeRate = curCodeRate + INC_CODE_RATE_STEP;
                mSendRate = (int) (mCodeRate * (1.0 + fecConfig.fecRedundancy));
            }
        }
        
        coderate = (int) (mSendRate / (1.0 + fecConfig.fecRedundancy));
        if (mCodeRate > coderate) {
            Log.v("yy-control", "fecRedundance: decrease code rate to " + coderate);
            mCodeRate = coderate;
        }
        
        if (recvRate.playFrameLossRate >= PLAY_FRAME_LOSS_LIMIT_H) {
            // Tenths of loss above 0.10, capped at 2: loss 0.25 gives 1, a cut of 60000, and 0.5
            // gives 4, capped to 2, a cut of 100000.
            index = (int) ((recvRate.playFrameLossRate - PLAY_FRAME_LOSS_LIMIT_H) * 10f);
            if (index > 2) {
                index = 2;
            }
            coderate = curCodeRate - DEC_CODE_RATE_ARRAY[index];
            if (mCodeRate > coderate) {
                Log.v("yy-control", "frameLoss: decrease code rate by " + DEC_CODE_RATE_ARRAY[index] + " to " + coderate);
                mCodeRate = coderate;
            }
        }
        
        if (mCameraCapRate > 0) {
            // The expected rate is the lower of the encoder setting and the measured capture rate.
            // With encoder 10 fps, camera 8 fps and 3 encoded fps, 3 / 8 = 0.375 is below 0.4, so
            // the rate drops 10000 below the current one.
            float preciseRate = curFrameRate <= mCameraCapRate ? curFrameRate : mCameraCapRate;
            float sendFramePercent = myRate.encodeFrameRate * 1.0f / preciseRate;
            if (sendFramePercent < SEND_RATE_LIMIT_L) {
                coderate = curCodeRate - DEC_CODE_RATE_STEP;
                if (mCodeRate > coderate) {
                    Log.v("yy-control", "reduce code rate, the frame rate too low.");
                    mCodeRate = coderate;
                }
            } else if (sendFramePercent < SEND_RATE_LIMIT_H) {
                coderate = curCodeRate;
                if (mCodeRate > coderate) {
                    Log.v("yy-control", "keep code rate unchanged, the frame rate is not high enough.");
                    mCodeRate = coderate;
                }
            }
        }
        
        // The range clamp comes last, so no earlier cut can leave the code rate below mMinCodeRate
        // and the +10000 step cannot exceed mMaxCodeRate.
        if (mCodeRate > mMaxCodeRate) {
            mCodeRate = mMaxCodeRate;
        } else if (mCodeRate < mMinCodeRate) {
            mCodeRate = mMinCodeRate;
        }
        
        mFrameRate = getFrameRateFromCodeRate2(mCodeRate);
        if (curFrameRate > 0) {
            mIFrameVal = mFrameRate * curIframeIval / curFrameRate;
        }
        if (mIFrameVal <= 0)
            mIFrameVal = 1;
        Log.v("yy-control", "end adust: mCodeRate=" + mCodeRate + ", mCapRate=" + mFrameRate + ", mIFrameVal=" + mIFrameVal +
               ", mSendRate=" + mSendRate);
    }

    /**
     * Moves the I-frame interval by one frame per round based on the peer's play frame loss. Above
     * 0.10 it shrinks toward 1; below 0.01 it grows while it spans under one second, so at 10 fps
     * it stops at 10. It is skipped when the peer reports no playback or the encoder rate is zero,
     * which also avoids dividing by zero.
     */
    private void adjustIFrameVal() {
        if (mRecvStat.average() != null) {
            int curFrameRate = Env.videoEncoder().getFrameRate();
            if (curFrameRate > 0 && mRecvStat.average().playFrameRate > 0) {
                float playFrameLossRate = mRecvStat.average().playFrameLossRate;

                if (playFrameLossRate > PLAY_FRAME_LOSS_LIMIT_H) {
                    Log.v("yy-control", "play frameloss rate high limit " + playFrameLossRate);
                    if (mIFrameVal > MIN_IFRAME_VAR) {
                        mIFrameVal--;
                    } else {
                        Log.v("yy-control", "iframe val low limit");
                    }
                } else if (playFrameLossRate < PLAY_FRAME_LOSS_LIMIT_L){
                    Log.v("yy-control", "play frameloss rate low limit " + playFrameLossRate);
                    if (mIFrameVal * 1000 / curFrameRate < MAX_IFRAME_VAR_TIME) {
                        mIFrameVal++;
                    } else {
                        Log.v("yy-control", "iframe val high limit ");
                    }
                } else {
                    Log.v("yy-control", "iframe val balanced state");
                }
            }
        }
    }
    
    /**
     * Sizes the window to four RTOs' worth of frames plus one: rto 150 ms at 10 fps gives 150 * 4
     * * 10 / 1000 = 6, then 7. The result is clamped to 1..50 and given to the video sender;
     * without an RTO the window stays as is. It reads mFrameRate, so it must run after the round
     * has set the rate.
     */
    private void adjustSendWindowSize() {
        if (mMyStat.average() != null) {
            float sendFrameRate = mMyStat.average().encodeFrameRate;
            int rto = Env.videoClient().getVideoSender().rto();
            if (rto > 0) {
                mSendWindowSize = (rto * 4 * mFrameRate / 1000);
                mSendWindowSize++;
                
                if (mSendWindowSize > MAX_SEND_WINDOW_SIZE) {
                    mSendWindowSize = MAX_SEND_WINDOW_SIZE;
                }
                if (mSendWindowSize < MIN_SEND_WINDOW_SIZE) {
                    mSendWindowSize = MIN_SEND_WINDOW_SIZE;
                }
                
                Env.videoClient().getVideoSender().setSendWindowSizeInFrame(mSendWindowSize);
                
                Log.d("yy-control" , "setSendWindowSizeInFrame to " + mSendWindowSize +
                        ", rto=" + rto + ", sendFrameRate=" + sendFrameRate + ", mFrameRate=" + mFrameRate);
            }
        }
    }

    /*
     * 小于 70kbps 的时候，可以打开
     */
    private boolean canEnbleLowCodeRateEnhancement() {
        // Single-CPU devices also need at least ENHANCE_CPU_FREQ_LIMIT; the code rate check uses
        // mCodeRate as it stands at the time of the call.
        return (!mIsSingleCpu || mMaxCpuFreq >= ENHANCE_CPU_FREQ_LIMIT)
                && mCodeRate <= ENHANCE_CODE_RATE_LIMIT;
    }
    
    /**
     * Interleave is considered only at or above 200000.
     */
    public boolean canEnableInterleaveMode() {
        if (mCodeRate < INTERLEAVE_CODE_RATE_LIMIT) {
            return false;
        } else {
            return Env.sEnableVideoInterleave;
        }
    }

    /**
     * Runs after each peer report. FEC comes first because both code rate methods read
     * fecConfig.fecRedundancy; Env.sEnableCongestionControl then selects the code rate method. In
     * default mode the frame rate limit simply follows the frame rate. The FEC config reaches the
     * generator before the low-rate check, so it applies even when a reset follows.
     */
    private void onStatChange() {
        adjustFecRedudancy();
        if (Env.sEnableCongestionControl) {
            adjustCodeRate3ForCongestionControl();
        } else {
            adjustCodeRate3();
            adjustIFrameVal();
            mFrameRateLimit = mFrameRate;
        }

        Env.videoClient().getFecGenerator().setConfig(fecConfig);

        // Five rounds in a row at or below the minimum reset the parameters: the first time to
        // half the initial code rate, e.g. 200000 becomes 100000, and later to the full initial
        // rate. initVideoParams already pushes the new values to the encoder, so the round returns
        // before resetparams and the send window update.
        if (mCodeRate <= mMinCodeRate) {
            mMinCodeRateTimes++;
            if (mMinCodeRateTimes >= MIN_CODE_RATE_TIMES_LIMIT) {
                Log.w("yy-control", "reset video!!!");
                int codeRate = hasRestoredBefore ? mInitCodeRate : mInitCodeRate / 2;
                
                initVideoParams(codeRate);
                
                mCalBandwidth.reset();
                Log.d("yy-control" , "resetparams: frameRate=" + mFrameRate + ", codeRate=" + mCodeRate + ", IframeVal=" + mIFrameVal);
                
                Env.videoClient().getVideoSender().reset();
                hasRestoredBefore = true;
                mMinCodeRateTimes = 0;
                return;
            }
        } else {
            mMinCodeRateTimes = 0;
        }
        // Pushes this round's results to the encoder, then resizes the send window from the new
        // frame rate.
        boolean enableLowCodeRateEnhancement = canEnbleLowCodeRateEnhancement();
        Env.videoEncoder().resetparams(mFrameRate, mCodeRate, mIFrameVal, enableLowCodeRateEnhancement, mFrameRateLimit);
        adjustSendWindowSize();
        Log.d("yy-control" , "resetparams: frameRate=" + mFrameRate + ", codeRate=" + mCodeRate + ", IframeVal=" + mIFrameVal +
                ", enableLowCodeRateEnhancement=" + enableLowCodeRateEnhancement);
    }
    
    public int playCount() {
        return mPlayCount;
    }
    
    public void incPlayCount() {
        mPlayCount++;
    }
    
    public void incEncodeCount() {
        mEncodeCount++;
    }
    
    public int getEncodeCount() {
        return mEncodeCount;
    }
    
    public void incCameraCapCount() {
        mCameraCapCount++;
    }
    
    public int getCameraCapCount() {
        return mCameraCapCount;
    }
    
    /**
     * Held until the next statSelf, which copies it into the local report.
     */
    public void statAudioResendRate(float audioResendRate) {
        this.mAudioResendRate = audioResendRate;
    }

    /**
     * Feeds one sample to the estimator; getBandwidth returns the estimate times 8, the same
     * figure the congestion control path uses as its cap.
     */
    public void updateBandwidth(int x_inst) {
        mCalBandwidth.push(x_inst);
    }

    public int getBandwidth() {
        return mCalBandwidth.getBandwidth() * 8;
    }

    /**
     * Clears both averages and the send and read byte baselines; mLastBytesRecvVideoNoDup and the
     * packet and frame baselines keep their values.
     */
    public void resetStat() {
        mMyStat.reset();
        mRecvStat.reset();

        mLastPktSendVideoBytesNoDup = 0;
        mLastBytesRead = 0;
    }

    /**
     * Samples the local counters, turns their change since the previous call into rates, pushes
     * the result into mMyStat and sends the average to the peer. The first call only records
     * baselines, so its rates are zero, while its packet and frame losses cover everything counted
     * so far.
     */
    public void statSelf(float upResendRate, float downResendRate) {
        long curTime = SystemClock.uptimeMillis();
        long curVideoBytes = Env.CONN_STAT_ADAPTER.bytesVideoWriteNoDup();
        long curBytesOfRecvVideo = Env.DUMMY_USER.getValidVideoBytes();
        PlayStat playStat = Env.DUMMY_USER.getPlayStat();

        long curBytesRead = Env.CONN_STAT_ADAPTER.bytesRead();

        P2PStat myRate = new P2PStat();
        if (mLastStatTime != 0) {
            int interval = (int) (curTime - mLastStatTime);
            myRate.playFrameRate = ((mPlayCount - mLastPlayCount) * 1000f / interval);
            myRate.encodeFrameRate = ((mEncodeCount - mLastEncodeCount) * 1000f / interval);
            mCameraCapRate = ((mCameraCapCount - mLastCameraCapCount) * 1000f / interval);
            long videoBytes = curVideoBytes - mLastPktSendVideoBytesNoDup;
            // Bytes to bits per second: 100000 bytes over 2000 ms give 8 * 100000 * 1000 / 2000 =
            // 400000.
            myRate.sendPktCodeRate = (int)(8*videoBytes * 1000 / interval);
            
            long playBytes = curBytesOfRecvVideo - mLastBytesRecvVideoNoDup;
            myRate.playPktCodeRate = (int) (8000*playBytes / interval);

            myRate.recvPktCodeRate = (int) ((curBytesRead - mLastBytesRead) * 8000 / interval);

            Log.d("yy-control" , "send bytes = " + curVideoBytes + ", last send bytes = " + mLastPktSendVideoBytesNoDup +
                    ", send rate = " + myRate.sendPktCodeRate + ", recv bytes = " + curBytesOfRecvVideo + ", last recv bytes = " +
                    mLastBytesRecvVideoNoDup + ", play pkt rate = " + myRate.playPktCodeRate );
        }
        mLastStatTime = curTime;

        mLastEncodeCount = mEncodeCount;
        mLastCameraCapCount = mCameraCapCount;
        mLastPlayCount = mPlayCount;
        mLastPktSendVideoBytesNoDup = curVideoBytes;
        mLastBytesRecvVideoNoDup = curBytesOfRecvVideo;

        mLastBytesRead = curBytesRead;


        myRate.codeRate = mCodeRate;
        myRate.iFrameVal = mIFrameVal;

        int playPacketsCount = Env.DUMMY_USER.getExpectPackets() - mLastExpectCount;
        int playRealLossCount = Env.DUMMY_USER.getPlayLossPackets() - mLastRealLossCount;

        int linkRealRecvCount = Env.DUMMY_USER.getLinkRecvPackets() - mLastLinkRealRecvCount;
        // Link loss counts expected packets that the link did not receive, while play loss counts
        // packets missing at play time; with no expected packets, both rates are 0.
        int linkRealLossCount = playPacketsCount - linkRealRecvCount;
        if (playPacketsCount == 0) {
            myRate.playPktLossRate = 0f;
            myRate.linkRecvLossRate = 0f;
        } else {
            myRate.playPktLossRate = playRealLossCount * 1.0f / playPacketsCount;
            myRate.linkRecvLossRate = linkRealLossCount * 1.0f / playPacketsCount;
        }
        mLastExpectCount = Env.DUMMY_USER.getExpectPackets();
        mLastRealLossCount = Env.DUMMY_USER.getPlayLossPackets();
        mLastLinkRealRecvCount = Env.DUMMY_USER.getLinkRecvPackets();

        if (playStat != null) {
            // Discarded frames count as lost: 3 lost and 2 discarded against 45 played give 5 / 50
            // = 0.1.
            int stepLoss = playStat.frameLost - mLastFrameLost;
            int stepDiscard = playStat.frameDiscard - mLastFrameDiscard;
            stepLoss += stepDiscard;
            int stepFramePlay = playStat.framePlayed - mLastFramePlayed;
            if (stepLoss <= 0) {
                myRate.playFrameLossRate = 0f;
            } else {
                myRate.playFrameLossRate = stepLoss * 1.0f / (stepFramePlay + stepLoss);
            }

            mLastFramePlayed = playStat.framePlayed;
            mLastFrameLost = playStat.frameLost;
            mLastFrameDiscard = playStat.frameDiscard;

            // Per-frame decode time plus one: 900 ms over 45 frames gives 21. Intervals with no
            // new frames or time repeat the last average, so a receiver's decode limit does not
            // drop out.
            int stepDecodeTime = (int)(playStat.decodeTime - mLastDecodeFrameTime);
            if (stepDecodeTime > 0 && stepFramePlay > 0) {
                myRate.avgDecodeTime = (stepDecodeTime / stepFramePlay) + 1; // avg time of decoding for each frame
                mLastAvgDecodeFrameTime = myRate.avgDecodeTime;
            } else {
                myRate.avgDecodeTime = mLastAvgDecodeFrameTime;
            }
            Log.d("yy-control", "stepDecodeTime=" + stepDecodeTime + ",stepFramePlayed" + stepFramePlay + ",avgDecodeTime=" + myRate.avgDecodeTime);
            mLastDecodeFrameTime = playStat.decodeTime;

        }

        // A negative upResendRate, or a downResendRate of 0 or less, leaves the field as new
        // P2PStat() set it.
        if (upResendRate >= 0)
            myRate.upResendRate = upResendRate;
        if (downResendRate > 0)
            myRate.downResendRate = downResendRate;
        myRate.audioResendRate = mAudioResendRate;
        // Sampled now, so the report carries the RTO and window left by the latest onStatChange.
        myRate.rto = Env.videoClient().getVideoSender().rto();
        myRate.sendWindowSize = mSendWindowSize;

        mMyStat.push(myRate);

        // Every local report is sent with -1 as the destination.
        sendStat(-1);
    }


    /**
     * Each peer report triggers a full adjustment round; mRemoteRto is stored only after that
     * round. head is not read.
     */
    public void receiveStat(PMediaTransmissionData head, P2PStat stat) {
        mRecvStat.push(stat);
        onStatChange();
        mRemoteRto = stat.rto;

        Log.v("yy-control", "receiveStat capture=" + stat.encodeFrameRate + ", play=" + stat.playFrameRate
                + ", codeRate=" + stat.codeRate + ", iFrameVal=" + stat.iFrameVal + ", playPktLoss=" + stat.playPktLossRate
                + ", playFrameLoss=" + stat.playFrameLossRate + ", linkPktLoss=" + stat.linkRecvLossRate
                + ", upResend=" + stat.upResendRate + ", downResend=" + stat.downResendRate + ", audioResend=" + stat.audioResendRate
                + ", rto=" + stat.rto + ", playPktCodeRate=" + stat.playPktCodeRate
                + ", sendPktCodeRate=" + stat.sendPktCodeRate + ", recvPktCodeRate=" + stat.recvPktCodeRate 
                + ", sendWindowSize=" + stat.sendWindowSize + ", avgDecodeTime=" + stat.avgDecodeTime);
    }

    /**
     * The average is read when the posted task runs, so it can include reports pushed after the
     * post; nothing is sent while no average exists.
     */
    private void sendStat(final int dstUid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                P2PStat myRate = mMyStat.average();
                if (myRate != null) {
                    Log.v("yy-control", "sendStat capture=" + myRate.encodeFrameRate + ", play=" + myRate.playFrameRate
                            + ", codeRate=" + myRate.codeRate + ", iFrameVal=" + myRate.iFrameVal + ", playPktLoss=" + myRate.playPktLossRate
                            + ", playFrameLoss=" + myRate.playFrameLossRate + ", linkPktLoss=" + myRate.linkRecvLossRate
                            + ", upResend=" + myRate.upResendRate + ", downResend=" + myRate.downResendRate + ", audioResend=" + myRate.audioResendRate
                            + ", rto=" + myRate.rto + ", playPktCodeRate=" + myRate.playPktCodeRate
                            + ", sendPktCodeRate=" + myRate.sendPktCodeRate + ", recvPktCodeRate=" + myRate.recvPktCodeRate
                            + ", sendWindowSize=" + myRate.sendWindowSize + ", avgDecodeTime=" + myRate.avgDecodeTime);

                    PayloadP2PCmd<P2PStat> spp = new PayloadP2PCmd<P2PStat>();
                    spp.cmd = 1;
                    spp.payload = myRate;
                    Env.protoAsmer().asmP2PCmd(spp, dstUid);
                }
            }
        });

    }

    public int getRemoteRto() {
        return mRemoteRto;
    }

}
