/*
 * Wraps a local Android media service behind a client facade that loads the native libraries,
 * binds the service and forwards calls to it. The call order is: construct, call bind(), wait for
 * OnMediaServiceBoundListener.onMediaServiceBound(), then configure and connect(), and finally
 * call release() to unbind. Most public methods log, call checkService() and forward to
 * mServiceImpl. While connected, the service pushes a ConnMediaStat each period into
 * mStatisticHandler, which updates the RTT, the resend rate, the byte counters and a small ring of
 * samples. The getters then read RTT, byte rates and totals from that state without calling the
 * service.
 */
package com.lorlator.mobile.mediasdk;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.lorlator.mobile.audio.audioloop.AudioLoopUnit;
import com.lorlator.mobile.audio.cap.AudioParams;
import com.lorlator.mobile.audio.statistics.outlet.ConnMediaStat;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.env.Env;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class YYMedia {

    /**
     * Connection status codes; 907, 908 and 913 to 919 are not defined in this class.
     */
    public static final int MEDIA_SERVER_CONNECTED = 901;
    public static final int MEDIA_SERVER_CONNECTED_TCP = 902;
    public static final int MEDIA_SERVER_CONNECTING = 903;
    public static final int MEDIA_SERVER_CONNECT_FAIL = 904;

    public static final int MEDIA_P2P_CONNECTED = 905;
    public static final int MEDIA_P2P_DISCONNECTED = 906;

    public static final int MEDIA_PEER_CONNECTED = 909;
    public static final int MEDIA_PEER_NOT_ALIVE = 910;
    public static final int MEDIA_PEER_BECOME_ALIVE = 911;
    public static final int MEDIA_RECORDER_DEVICE_ERROR = 912;
    public static final int MEDIA_REGET_MS_LIST = 920;

    public final static int NETWORK_WIFI = 1;
    public final static int NETWORK_2G = 2;
    public final static int NETWORK_3G = 3;
    public final static int NETWORK_UNKNOWN = 5;

    private final static String TAG = "yy-media";

    /**
     * Static, so enableDebug() changes checkService() behaviour for every instance in the process.
     */
    private static boolean sIsDebug = false;

    private Context mContext = null;
    private YYMediaService mServiceImpl;

    /**
     * Long running totals since the last connect(), added to under mStatLock by the statistics
     * handler.
     */
    private long totalBytesRead = 0;
    private long totalBytesWrite = 0;
    /**
     * Ring of per-period stats. statIndex is the next slot to write, and every access to the ring
     * synchronizes on mStatLock.
     */
    private MediaStat stats[] = new MediaStat[3];
    private Integer statIndex = 0;
    private final Object mStatLock = new Object();
    /**
     * Length of the ring; connect() allocates stats with this size, so it must stay at least 1 or
     * the modulo arithmetic divides by zero.
     */
    private int statInterval = 3;
    private static final int DEFAULT_STAT_INTERVAL = 3;

    private AudioEchoDetector.IAudioEchoDetectResultListener mEchoResultListener = new
            AudioEchoDetector.IAudioEchoDetectResultListener() {

                @Override
                public void reportEcho(int reportSampleCount) {
                    // A count of zero or less leaves AEC as it is; any positive count turns it on.
                    if (reportSampleCount > 0) {
                        Log.e(TAG, "enable AEC");
                        enableAEC(true);
                    }
                }
            };

    private AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);

    /**
     * Stays -1 until the first statistic arrives after connect(), which getRTT() treats as
     * unknown.
     */
    private int rttMS = -1;
    private int rttRS = -1;
    private String iplist = "";
    public static int netType = 0;

    /**
     * Int versions of the totals. They sum the same per-period bytes as totalBytesRead and
     * totalBytesWrite, and connect() also resets them.
     */
    private int bytesRead = 0;
    private int bytesWrite = 0;

    /**
     * Becomes true as soon as bindService() accepts the request, before onServiceConnected runs,
     * so it alone does not mean mServiceImpl is usable.
     */
    private boolean mIsBound = false;

    private OnMediaServiceBoundListener mListener;
    private OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;

    public static final int EARPIECE = 0;
    public static final int LOUDSPEAKER = 1;

    public static final int OP_ADD_SERVER_LIST = 301;
    public static final int OP_ADD_SERVER = 302;
    public static final int OP_REMOVE_SERVER = 303;
    public static final int OP_REMOVE_SERVER_LIST = 304;
    public static final int OP_RESET_SERVER_LIST = 305;

    /**
     * Sets of device model strings, filled once by the static block below; HashSet lookup is exact
     * and case-sensitive.
     */
    public static final HashSet<String> MODELS_VOICE_COMMUNICATION = new HashSet<String>();
    public static final HashSet<String> MODELS_AECM_ON_EARPHONE = new HashSet<String>();
    public static final HashSet<String> MODELS_STEREO_ONLY = new HashSet<String>();

    static {
        MODELS_VOICE_COMMUNICATION.add("MI-ONE Plus");
        MODELS_VOICE_COMMUNICATION.add("Galaxy Nexus");
        MODELS_AECM_ON_EARPHONE.add("MI 2");
        MODELS_STEREO_ONLY.add("MI 2");
        MODELS_STEREO_ONLY.add("MI-ONE Plus");
        MODELS_STEREO_ONLY.add("MI 1S");
        MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
    }

    /**
     * Loads the two native libraries in this order; an UnsatisfiedLinkError propagates to the
     * caller.
     */
    public static void initModule() {
        System.loadLibrary("yycommonlib");
        System.loadLibrary("yyjni");
        Log.i(TAG, "#### yycodec and yyjni loaded");
    }

    public YYMedia(Context context) {
        // CPUFeatures.init() and initModule() share one try, so an UnsatisfiedLinkError from
        // either skips the rest, is logged, and construction still completes without native code.
        try {
            CPUFeatures.init();
            initModule();
        } catch (UnsatisfiedLinkError ex) {
            Log.e(TAG, "### load library failed in YYVideo()!!!", ex);
        }

        mContext = context;

        // Writes a process-wide static, so the last constructed instance sets the files directory
        // for everyone.
        SdkEnvironment.appFilesDir = context.getFilesDir().getPath();

        Log.i(TAG, "[YYMediaAPI]create instance @" + SystemClock.uptimeMillis());
        Log.i(TAG, "[YYMediaAPI]SDK Version:" + getVersion());
        Log.i(TAG, "[YYMediaAPI]SDK Version Code:" + getVersionCode());
        Log.i(TAG, "[YYMediaAPI]SDK Version Tag:" + getVersionTag());
    }

    public Context context() {
        return mContext;
    }

    public static String getVersion() {
        return "1.1.0";
    }

    public static int getVersionCode() {
        return 65792;
    }

    public static String getVersionTag() {
        return "dev";
    }

    public static void enableDebug(boolean debug) {
        sIsDebug = debug;
    }

    /**
     * set whether current client is caller.
     */
    public void setIsCaller(boolean isCaller) {
        Log.d(TAG, "[YYMediaAPI]:" + "setIsCaller = " + isCaller);
        // Like most forwarding methods, this calls mServiceImpl right after checkService(), so it
        // only works after onServiceConnected has set the service.
        checkService();
        mServiceImpl.setIsCaller(isCaller);
    }

    public void setIsGroupCall(boolean isGroupCall) {
        Log.d(TAG, "[YYMediaAPI]:" + "setIsGroupCall = " + isGroupCall);
        checkService();
        mServiceImpl.setIsGroupCall(isGroupCall);
    }

    public interface OnMediaServiceBoundListener {
        public void onMediaServiceBound();
    }

    public void bind(OnMediaServiceBoundListener listener) {
        // The listener is stored before binding so the connection callback can find it; Android
        // delivers ServiceConnection callbacks on the main thread.
        mListener = listener;

        doBindService();
    }

    private void serviceBound() {
        if (mListener != null) {
            mListener.onMediaServiceBound();

            Log.d(TAG, "MediaSDK service connected");
        } else {
            Log.d(TAG, "MediaSDK service connected but no listener to handle it");
        }
    }

    public boolean IsServiceOK() {
        // Both checks are needed, because mIsBound is true while the bind is still pending and
        // mServiceImpl is cleared again on an unexpected disconnect.
        return mIsBound && mServiceImpl != null;
    }

    private void checkService() {
        // In debug mode this throws IllegalStateException. Otherwise it only logs and returns, and
        // the caller goes on to its service call.
        if (!mIsBound || mServiceImpl == null) {
            Log.e(TAG, "[yymedia-svc]" + "service haven't been bound!");
            if (sIsDebug) {
                throw new IllegalStateException("YYMediaService haven't been bound!");
            }
        }
    }

    public void prepare(int uid, int sid, int subSid, byte[] cookie,
            int timestamp, int cookiekeyver) {
        Log.d(TAG, "[YYMediaAPI]" + "prepare:" + uid + "," + sid);
        // Unlike most methods this skips checkService() and does nothing when the service is not
        // ready.
        if (mIsBound && mServiceImpl != null) {
            mServiceImpl.prepare(uid, sid, subSid, cookie, timestamp, cookiekeyver);
        }
    }

    public void connect() {
        Log.d(TAG, "[YYMediaAPI]" + "connect");
        // Replaces the ring rather than clearing it, so rates from an earlier call never mix with
        // the new one; the lock keeps the statistics handler from writing into the old array
        // mid-swap.
        synchronized (mStatLock) {
            stats = new MediaStat[statInterval];
            statIndex = 0;
        }

        totalBytesRead = 0;
        totalBytesWrite = 0;

        // Back to -1 so getRTT() reports unknown until the new connection sends its first
        // statistic.
        rttMS = -1;
        rttRS = -1;

        bytesRead = 0;
        bytesWrite = 0;
        if (mIsBound && mServiceImpl != null) {
            mServiceImpl.connect();
        }
    }

    /**
     * mediasdk:OP_RESET_SERVER_LIST OP_ADD_SERVER_LIST OP_ADD_SERVER OP_REMOVE_SERVER
     * OP_REMOVE_SERVER_LIST
     */
    public void networkOP(int op, List<IPInfo> msList) {
        // msList must be non-null, since its size is read for the log before anything else.
        Log.d(TAG, "[YYMediaAPI]" + "networkOP:" + op + ",msList:" + msList.size());
        checkService();
        mServiceImpl.networkOP(op, msList);
    }

    public void disconnect() {
        Log.d(TAG, "[YYMediaAPI]" + "disconnect");
        checkService();
        mServiceImpl.disconnect();
    }

    public int getVoiceBrokenTime() {
        checkService();
        return mServiceImpl.getVoiceBrokenTime();
    }

    public int getVoiceBrokenCount() {
        checkService();
        return mServiceImpl.getVoiceBrokenCount();
    }

    public void startRecord() {
        Log.d(TAG, "[YYMediaAPI]" + "startRecord");
        checkService();
        mServiceImpl.startRecord();
    }

    public void stopRecord() {
        Log.d(TAG, "[YYMediaAPI]" + "stopRecord");
        checkService();
        mServiceImpl.stopRecord();
    }

    public void stopStatistics() {
        Log.d(TAG, "[YYMediaAPI]" + "stopStatistics");
        checkService();
        mServiceImpl.stopStatistics();
    }

    public void muteMe(boolean mute) {
        Log.d(TAG, "[YYMediaAPI]" + "mute me:" + mute);
        checkService();
        mServiceImpl.muteMe(mute);
    }

    public void pauseMediaFromServer() {
        Log.d(TAG, "[YYMediaAPI]pause media from  server.");

        int uid = 0;
        // Passes uid 0, an allmode of 1 and empty per-user arrays; resumeMediaFromServer() differs
        // only in passing allmode 0.
        int allmode = 0x01;
        int[] uIds = new int[0];
        int[] umodes = new int[0];

        checkService();
        mServiceImpl.pauseMediaFromServer(uid, allmode, uIds, umodes);
    }

    public void resumeMediaFromServer() {
        Log.d(TAG, "[YYMediaAPI]resume media from server.");

        int uid = 0;
        int allmode = 0x00;
        int[] uIds = new int[0];
        int[] umodes = new int[0];

        checkService();
        mServiceImpl.resumeMediaFromServer(uid, allmode, uIds, umodes);
    }

    public void mutePlayer(boolean mute) {
        Log.d(TAG, "[YYMediaAPI]" + "mute player:" + mute);
        checkService();
        mServiceImpl.mutePlayer(mute);
    }

    public void pauseMedia() {
        Log.d(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
        checkService();
        mServiceImpl.pauseMedia();
    }

    public void resumeMedia() {
        Log.d(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
        checkService();
        mServiceImpl.resumeMedia();
    }

    public void enableAGC(boolean enable, int val) {
        Log.d(TAG, "[YYMediaAPI]" + "enableAGC:" + enable + ",val=" + val);
        checkService();
        mServiceImpl.enableAGC(enable, val);
    }

    public void setVolLevel(int vol) {
        Log.d(TAG, "[YYMediaAPI]" + "setVolLevel:" + vol);
        checkService();
        mServiceImpl.setVolLevel(vol);
    }

    public void changeSystemVol(int vol) {
        checkService();
        mServiceImpl.changeSystemVol(vol);
    }

    public void startAudioStatusCheck() {
        checkService();
        mServiceImpl.startAudioStatusCheck();
    }

    public void stopAudioStatusCheck() {
        checkService();
        mServiceImpl.stopAudioStatusCheck();
    }

    public void changeSpeakerType() {
        checkService();
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int speakerType;
        // Reads the current routing from the system AudioManager rather than from a field, so it
        // reflects changes made outside this class.
        boolean isSpeakOn = audioManager.isSpeakerphoneOn();
        // 0 is earpiece; 1 is loudspeaker
        if (isSpeakOn) {
            // Matches the LOUDSPEAKER and EARPIECE constants of this class.
            speakerType = 1;
        } else {
            speakerType = 0;
        }
        AudioParams audioParams = AudioParams.inst();
        if (audioParams != null) {
            int ret = audioParams.changeSpeakerType(speakerType);
            // AEC is turned on only when changeSpeakerType returns 1; any other result, or a null
            // AudioParams instance, leaves AEC unchanged.
            if (ret == 1) {
                enableAEC(true);
            }
        }
    }

    public void setMicType(int type) {
        Log.d(TAG, "[YYMediaAPI]" + "setMicType:" + type);
        checkService();
        mServiceImpl.setMicType(type);
    }

    public void setBufferSize(int size, int bufferSize) {
        Log.d(TAG, "[YYMediaAPI]" + "setBufferSize:" + size + "/" + bufferSize);
        checkService();
        mServiceImpl.setBufferSize(size, bufferSize);
    }

    public void setStereoPlayer(boolean isStereo) {
        Log.d(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + isStereo);
        checkService();
        mServiceImpl.setStereoPlayer(isStereo);
    }

    public void setJBMaxDelay(int delay) {
        Log.d(TAG, "[YYMediaAPI]setJBMaxDelay=" + delay);
        checkService();
        mServiceImpl.setJBMaxDelay(delay);
    }

    public void setJBMinDelay(int delay) {
        Log.d(TAG, "[YYMediaAPI]setJBMinDelay=" + delay);
        checkService();
        mServiceImpl.setJBMinDelay(delay);
    }

    public void setJBDiscardFrameThreshold(int delay) {
        Log.d(TAG, "[YYMediaAPI]setJBDiscardFrameThreshold=" + delay);
        checkService();
        mServiceImpl.setJBDiscardFrameThreshold(delay);
    }

    public void setPlayerMaxCount(int count) {
        Log.d(TAG, "[YYMediaAPI]setPlayerMaxCount=" + count);
        checkService();
        mServiceImpl.setPlayerMaxCount(count);
    }

    public void startAudioLoop(AudioLoopUnit.IAudioLoopListener resultListener) {
        Log.d(TAG, "[YYMediaAPI]startAudioLoop");
        checkService();
        mServiceImpl.startAudioLoop(resultListener);
    }

    public void release() {
        Log.i(TAG, "[YYMediaAPI]" + "release yymedia service.");
        // Clears the listener first, so a connection callback that still runs after this point
        // only logs.
        mListener = null;

        doUnBindService();
    }

    public int getRTT() {
        int rtt = -1;
        int rttMS = getRTTMS();
        int rttRS = getRTTRS();
        // Both legs must be positive. For example, 40 and 60 give 100, while -1 for either leg, as
        // after connect(), gives -1.
        if (rttMS > 0 && rttRS > 0) {
            rtt = rttMS + rttRS;
        }
        return rtt;
    }

    public int getRTTMS() {
        return rttMS;
    }

    public int getRTTRS() {
        return rttRS;
    }

    public String getIPList() {
        return iplist;
    }

    public int getMissingRate() {
        Log.d(TAG, "[YYMediaAPI]getMissingRate");
        checkService();
        // Forwards to the service's play loss rate; the name differs but no conversion happens
        // here.
        return mServiceImpl.getPlayLossRate();
    }

    public int getBytesRead() {
        return bytesRead;
    }

    public int getBytesWrite() {
        return bytesWrite;
    }

    public int getBytesReadPerSecond() {
        synchronized (mStatLock) {
            // statIndex is the next slot to write, so it holds the oldest sample once the ring is
            // full, and the slot before it holds the newest.
            int firstIndex = statIndex;
            int lastIndex = (statIndex - 1 + statInterval) % statInterval;

            // do not have start or end item, return 0
            if (stats[lastIndex] == null) {
                return 0;
            }

            // find the first item
            while (stats[firstIndex] == null) {
                firstIndex = (firstIndex + 1) % statInterval;
            }

            // calc the target stat as firstIndex, lastIndex

            int retBytes = 0;
            double retTimespan = 0;

            int i = firstIndex;
            // Sums every filled slot from oldest to newest. With three slots and two samples
            // written, statIndex is 2, lastIndex is 1, firstIndex moves from 2 to 0, and slots 0
            // and 1 are summed.
            while (i != lastIndex) {
                retBytes += stats[i].bytesRead;
                retTimespan += stats[i].timespan;

                i = (i + 1) % statInterval;
            }

            retBytes += stats[lastIndex].bytesRead;
            retTimespan += stats[lastIndex].timespan;

            // Bytes times 1000 over the summed timespan, so the result is per second when timespan
            // is in milliseconds. For example, 3000 and 3000 bytes over 1000 and 1000 gives 3000.
            // A zero total timespan gives an infinite double, which the cast turns into
            // Integer.MAX_VALUE.
            return (int) ((retBytes * 1000) / retTimespan);
        }
    }

    public int getBytesWritePerSecond() {
        synchronized (mStatLock) {
            // Same ring walk as getBytesReadPerSecond(), but over bytesWrite.
            int firstIndex = statIndex;
            int lastIndex = (statIndex - 1 + statInterval) % statInterval;

            // do not have start or end item, return 0
            if (stats[lastIndex] == null) {
                return 0;
            }

            // find the first item
            while (stats[firstIndex] == null) {
                firstIndex = (firstIndex + 1) % statInterval;
            }

            // calc the target stat as firstIndex, lastIndex

            int retBytes = 0;
            double retTimespan = 0;

            int i = firstIndex;
            while (i != lastIndex) {
                retBytes += stats[i].bytesWrite;
                retTimespan += stats[i].timespan;

                i = (i + 1) % statInterval;
            }

            retBytes += stats[lastIndex].bytesWrite;
            retTimespan += stats[lastIndex].timespan;

            return (int) ((retBytes * 1000) / retTimespan);
        }
    }

    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    public long getTotalBytesWrite() {
        return totalBytesWrite;
    }

    public boolean setEncoderType(int codecType, int bitRate, boolean stream, boolean highQuality) {
        // Two frames per packet in stream mode, four otherwise; qualityValue is 1 here even when
        // highQuality is false.
        int framePerPkg = stream ? 2 : 4;
        return setEncoderType(codecType, bitRate, stream, framePerPkg, highQuality, 1);
    }

    public boolean setEncoderType(int codecType, int bitRate, boolean stream) {
        int framePerPkg = stream ? 2 : 4;
        boolean highQuality = true;
        return setEncoderType(codecType, bitRate, stream, framePerPkg, highQuality, 1);
    }

    public boolean setEncoderType(int codecType, int bitRate, boolean stream,
            int framePerPkg, boolean highQuality) {
        // Derives qualityValue from highQuality: 1 when true and 0 when false.
        return setEncoderType(codecType, bitRate, stream, framePerPkg, highQuality,
                highQuality ? 1 : 0);
    }

    public boolean setEncoderType(int codecType, int bitRate, boolean stream,
            int framePerPkg, boolean highQuality, int qualityValue) {

        Log.i(TAG, "[YYMediaAPI]setEncoderType:" + "codec=" + codecType
                + ",srate=" + bitRate + ",split=" + stream + ",frames=" + framePerPkg
                + ",highQ=" + highQuality + ",qualityValue=" + qualityValue);

        boolean ret = false;
        // Only the listed AudioProfile codecs are accepted. Any other value returns false without
        // touching the service, so the caller must check the result.
        if (codecType != AudioProfile.SPEEX_MODE_8 && codecType != AudioProfile.SPEEX_MODE_2 && codecType != AudioProfile.SPEEX_MODE_4 && codecType != AudioProfile.SILK_VOICE_HIGHER &&
                codecType != AudioProfile.SILK_VOICE_8K && codecType != AudioProfile.ILBC && codecType != AudioProfile.ISAC) {

            ret = false;
        } else {
            checkService();
            mServiceImpl.setEncoderType(codecType, bitRate, stream, framePerPkg, highQuality, qualityValue);
            ret = true;
        }

        return ret;
    }

    public boolean setEncoderType(int codecType, int bitRate, boolean stream, int framePerPkg) {
        boolean highQuality = true;
        return setEncoderType(codecType, bitRate, stream, framePerPkg, highQuality, 1);
    }

    public boolean setEncoderType(int codecType, int bitRate, boolean stream,
            int framePerPkg, int qualityValue) {
        boolean highQuality = true;
        return setEncoderType(codecType, bitRate, stream, framePerPkg, highQuality, qualityValue);
    }

    public void setSoundTouchEffect(boolean enable, float value) {
        Log.d(TAG, "[YYMediaAPI]" + "setSoundTouchEffect:" + enable + ",val=" + value);
        checkService();
        mServiceImpl.setSoundTouchEffect(enable, value);
    }

    public boolean setConnectionNumber(int number) {
        Log.d(TAG, "[YYMediaAPI]" + "setConnectionNumber:" + number);

        boolean ret = true;
        // Accepts 0, 1 or 2 only; any other value returns false and is never forwarded.
        if (number > 2 || number < 0) {
            ret = false;
        } else {
            checkService();
            mServiceImpl.setConnectionNumber(number);
        }
        return ret;
    }

    public void enableSendDoubleVoice(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enableSendDoubleVoice:" + enable);
        checkService();
        mServiceImpl.enableSendDoubleVoice(enable);
    }

    public void enableRecordToFile(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enableRecordToFile:" + enable);
        checkService();
        mServiceImpl.enableRecordToFile(enable);
    }

    public void setVadConfig(int silenceThresholdInMs, int speechThresholdInMs) {
        Log.d(TAG, "[YYMediaAPI]setVadConfig:" + silenceThresholdInMs + "," + speechThresholdInMs);
        checkService();
        mServiceImpl.setVadConfig(silenceThresholdInMs, speechThresholdInMs);
    }

    public void enablePeerAliveCheck(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enable PeerAliveCheck:" + enable);
        checkService();
        mServiceImpl.enablePeerAliveCheck(enable);
    }

    public void enableCompactVoiceHeader(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enable CompactVoiceHeader:" + enable);
        checkService();
        mServiceImpl.enableCompactVoiceHeader(enable);
    }

    public void enableCompactVoiceFEC(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enable CompactVoiceFEC:" + enable);
        checkService();
        mServiceImpl.enableCompactVoiceFEC(enable);
    }

    public void enableAudioLoop(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enable AudioLoop:" + enable);
        checkService();
        mServiceImpl.enableAudioLoop(enable);
    }

    public boolean isAudioRSEnable() {
        checkService();
        boolean isEnable = false;
        // Re-checks the service because checkService() does not throw outside debug mode, so this
        // returns false instead of failing when unbound.
        if (mServiceImpl != null) {
            isEnable = mServiceImpl.isAudioRSEnable();
        }

        return isEnable;
    }

    public boolean isYYCallRSEnabled() {
        checkService();
        boolean isEnable = false;
        if (mServiceImpl != null) {
            isEnable = mServiceImpl.isYYCallRSEnabled();
        }

        return isEnable;
    }

    public void enableYYCallAudioRS(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enable AudioYYCallAudioRS:" + enable);
        checkService();
        mServiceImpl.enableYYCallRS(enable);
    }

    public void enableAEC(boolean enable) {
        // Both the echo detector callback and changeSpeakerType() route through here, so any AEC
        // change from this class reaches the service via this method.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        Log.d(TAG, "[YYMediaAPI]" + "enableAEC:" + enable);
        checkService();
        mServiceImpl.enableAEC(enable);
    }

    public void enableGroupChat(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enableGroupChat:" + enable);
        checkService();
        mServiceImpl.enableGroupChat(enable);
    }

    public void enableMixer(boolean enable) {
        Log.d(TAG, "[YYMediaAPI]" + "enableMixer(software):" + enable);
        checkService();
        mServiceImpl.enableMixer(enable);
    }

    public void setAecMParam(double param) {
        Log.d(TAG, "[YYMediaAPI]" + "setAecMParam:" + param);
        checkService();
        mServiceImpl.setAecMParam(param);
    }

    public void setAecMRoutingMode(int mode) {
        Log.d(TAG, "[YYMediaAPI]" + "setAecMRoutingMode:" + mode);
        checkService();
        mServiceImpl.setAecMRoutingMode(mode);
    }

    public void setRecoverCountThreshold(int count) {
        Log.d(TAG, "[YYMediaAPI]" + "setRecoverCountThreshold:" + count);
        checkService();
        mServiceImpl.setRecoverCountThreshold(count);
    }

    public void setPeerAliveThreshold(int delay) {
        checkService();
        mServiceImpl.setPeerAliveThreshold(delay);
    }

    public interface OnMediaConnectionStatusListener {
        public void onMediaConnectionStatusChange(int status);
    }

    public void setMediaReadyListener(OnMediaConnectionStatusListener listener) {
        Log.i(TAG, "[YYMediaAPI]" + "setMediaReadyListener:" + listener);
        checkService();
        mServiceImpl.setMediaReadyListener(listener);
    }

    public void enableP2p(boolean enable, boolean mix) {
        checkService();
        mServiceImpl.enableP2p(enable, mix);
    }

    public boolean isInP2pMode() {
        checkService();
        boolean isEnable = false;
        // Returns false rather than failing when the service is not set outside debug mode, as in
        // isAudioRSEnable().
        if (mServiceImpl != null) {
            isEnable = mServiceImpl.isInP2pMode();
        }

        return isEnable;
    }

    public void updatePeersNetworkType(int localNetType, int remoteNetType) {
        checkService();
        // Logs a warning instead of forwarding when the service is missing and debug mode is off.
        if (mServiceImpl != null) {
            mServiceImpl.updatePeersNetworkType(localNetType, remoteNetType);
        } else {
            Log.w(TAG, "[YYMedia]updatePeersNetworkType while service is not bound.");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void switchToCallMode(boolean inCall) {
        if (inCall) {
            // The mode is changed only when the SDK config allows it, and the flag records that
            // this instance made the change.
            if (SdkEnvironment.CONFIG.audioUseModeInCall) {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // MODE_IN_COMMUNICATION exists from API 11, so older devices fall back to
                // MODE_IN_CALL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    am.setMode(AudioManager.MODE_IN_CALL);
                }
                mIsCallModeSet.set(true);
            }
        } else {
            // getAndSet restores MODE_NORMAL at most once, and only if this instance set a call
            // mode, so a mode set elsewhere is left untouched.
            if (mIsCallModeSet.getAndSet(false)) {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public void fixCompactHeader(boolean fix) {
        // Logs through android.util.Log directly and sets a process-wide flag, so it takes effect
        // without a bound service.
        android.util.Log.e(TAG, "[YYMedia]fixCompactHeader=" + fix);
        SdkEnvironment.fixCompactHeader.set(fix);
    }

    public interface OnSpeakerChangeListener {
        // speaker type: 0 is handset ear, 1 is loudspeaker
        public void onSpeakerChange(final int[] uids, final int speakerType);
    }

    public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener) {
        Log.i(TAG, "[YYMediaAPI]setOnSpeakerChangeListener:" + listener);
        checkService();
        mServiceImpl.setOnSpeakerChangeListener(listener);
    }

    public interface OnPeriodNotifyVoiceResentListener {
        public void onPeriodNotifyVoiceResent(int resentAmount);
    }

    public void setOnPeriodNotifyVoiceResentListener(OnPeriodNotifyVoiceResentListener listener) {
        Log.i(TAG, "[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:" + listener);
        // Kept in this class rather than passed to the service, and needs no bound service;
        // mStatisticHandler invokes it once per statistic.
        mOnPeriodNotifyVoiceResentListener = listener;
    }

    public interface onRingtoneCompletionListener {
        public void onCompletion();
    }

    public void playRingtone(byte[] pcm, onRingtoneCompletionListener listener) {
        // pcm must be non-null, because its length is read for the log before the service is
        // checked.
        Log.i(TAG, "[YYMediaAPI]playRingtone. pcm buffer length:" + pcm.length);
        checkService();
        mServiceImpl.playRingtone(pcm, listener);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "[YYMedia]connected with yymedia service.");
            // The cast only holds for a binder from YYMediaService in the same process, which is
            // what doBindService() requests.
            YYMediaService.LocalBinder binder = (YYMediaService.LocalBinder) service;
            mServiceImpl = binder.getService();
            // The statistics handler is registered before the bound listener is notified, so
            // statistics can start flowing as soon as the client reacts.
            mIsBound = true;
            mServiceImpl.setMediaStatisticListener(mStatisticHandler);

            serviceBound();
        }

        // Clears mServiceImpl, so IsServiceOK() is false and later calls fail in checkService()
        // until the service is connected again. The binding itself stays until release().
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "[YYMedia]disconnected with yymedia service.");
            mServiceImpl = null;
        }
    };

    private void doBindService() {
        Log.d(TAG, "[YYMedia]start bind yymedia service.");
        Intent binder = new Intent(mContext, YYMediaService.class);
        // Stores whether the bind request was accepted; mServiceImpl stays null until
        // onServiceConnected, so IsServiceOK() stays false until then.
        mIsBound = mContext.bindService(binder, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnBindService() {
        Log.d(TAG, "[YYMedia]start unbind yymedia service.");
        // Unbinds whenever bindService succeeded, also before the connection arrives; a second
        // release() is a no-op on the context.
        if (mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    public interface IMediaStatisticListener {
        public void onNewStat(ConnMediaStat stat);
    }

    private IMediaStatisticListener mStatisticHandler = new IMediaStatisticListener() {
        public void onNewStat(ConnMediaStat stat) {
            // RTT fields take the latest period's values and are not averaged.
            rttMS = stat.rttMS;
            rttRS = stat.rttRS;

            //Calculate resend rate. give to VideoController for make quality adaptive logic
            final int sendCount = stat.voicePeriodSendCount;
            final int resendCount = stat.voicePeriodResendCount;
            float resendRate = 0.0f;

            // The resend rate is resends over first sends, so 110 sends with 10 resends give 10 /
            // 100 = 0.1, which the listener gets as 10. When sends do not exceed resends, the rate
            // stays 0, the video controller is not updated, and the listener still gets 0.
            if (sendCount - resendCount > 0) {
                resendRate = 1.0f * resendCount / (sendCount - resendCount);
                // give the resend rate to video controller for video resolution adjustment
                Env.videoControl().statAudioResendRate(resendRate);
            }

            if (mOnPeriodNotifyVoiceResentListener != null) {
                int nResentPercent = (int) (resendRate * 100);
                mOnPeriodNotifyVoiceResentListener.onPeriodNotifyVoiceResent(nResentPercent);
            }

            bytesRead += stat.bytesRead;
            bytesWrite += stat.bytesWrite;
            // The IP list is replaced by each new statistic, not merged.
            iplist = stat.ipList;

            synchronized (mStatLock) {
                // Slot objects are created on first use after connect() and then reused when the
                // ring wraps around.
                if (stats[statIndex] == null) {
                    stats[statIndex] = new MediaStat();
                }

                stats[statIndex].timespan = stat.timespan;
                stats[statIndex].bytesRead = stat.bytesRead;
                stats[statIndex].bytesWrite = stat.bytesWrite;

                // The totals are updated inside the lock together with the ring slot, so they
                // always match the samples written since connect().
                totalBytesRead += stats[statIndex].bytesRead;
                totalBytesWrite += stats[statIndex].bytesWrite;

                // Advancing after the write keeps statIndex pointing at the next slot, which is
                // what the per-second readers rely on.
                statIndex = (statIndex + 1) % statInterval;
            }
        }
    };

    /**
     * One period's sample in the ring: its timespan and the bytes read and written during it.
     */
    static class MediaStat {
        public long timespan = 0;
        public int bytesRead = 0;
        public int bytesWrite = 0;
    }
}
