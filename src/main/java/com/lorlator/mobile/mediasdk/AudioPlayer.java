/*
 * Plays one remote user's voice stream. putData passes incoming frames through the redundancy
 * receiver into a jitter buffer, and ReadTask pulls packets back out. It either decodes them with
 * the native decoder or makes concealment audio for late or lost packets, and hands 640-byte PCM
 * frames to play(int). The playing flag picks one of two sinks: a WorkingThread that loops
 * ReadTask and writes to an AudioTrack, or an external mixer that calls peek and poll, each
 * running one ReadTask step to fill an eight-slot ring queue. setupPlayer must run before play,
 * because it opens the decoder, sets framePerPackage and creates the jitter buffer that later
 * calls use; the last release stops playback and reports REMOVE_ME.
 */
package com.lorlator.mobile.mediasdk;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.audiors.AudioRSP2pStat;
import com.lorlator.mobile.audio.audiors.AudioRSReceiver;
import com.lorlator.mobile.audio.statistics.outlet.IPlayStat;
import com.lorlator.mobile.media.utils.Constant;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.PlaybackTime;
import com.lorlator.mobile.video.protocol.Marshallable;
import com.lorlator.mobile.video.stat.IntAverage;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioPlayer {
    private static final String TAG = "yy-player" ;

    /**
     * Converts a packet's frame count into milliseconds, both for the jitter buffer's packet
     * duration and for the redundancy statistics period.
     */
    public static final int MS_PER_FRAME = 20 ;

    /**
     * These statics are shared by every player instance, so each play() call or initAudio call
     * overwrites the value left by another player.
     */
    public static long playStartTime = 0L ;
    public static int notPlayCount = 0 ;
    public static int playMinBufferSize = 0 ;

    public static final int PLAYER_STREAM_TYPE = 0 ;
    public static final int PLAYER_SAMPLER_RATE = 16000 ;
    private static final int queryPlayBufferInterval = 10; //in milliseconds

    /**
     * Slot count of the ring queue the mixer path fills; queue size is computed modulo this value.
     */
    private static final int QUEUE_SIZE = 8;
    /**
     * At the 16 kHz, 16-bit mono player format, 640 bytes are 320 samples, which is one 20 ms
     * frame.
     */
    private static final int FRAME_SIZE = 640 ;
    private static final int EMPTYFRAMEWRITECOUNT = 24 ;
    private static int DEFAULT_RECOVER_COUNT_THRESHOLD = 5;
    /**
     * Static, so setRecoverCountThreshold changes the limit for all players at once; see
     * recoverNextFrame and play(int) for how it is used.
     */
    private static int recoverCountThreshold = DEFAULT_RECOVER_COUNT_THRESHOLD;
    /**
     * Twice the size of result, so that a full result buffer can be widened to two interleaved
     * channels by play(int).
     */
    private byte[] mStereoData = new byte[20480];
    public final static int STATE_FRAME_READY = 0;
    public final static int STATE_NOT_PLAY = 1;
    public final static int REMOVE_ME = 9;
    public final static int MUTE_ME = 10;
    public final static int UNMUTE_ME = 11;
    /**
     * Set to STATE_NOT_PLAY by ReadTask when the jitter buffer has nothing playable in mixer mode,
     * and reset to STATE_FRAME_READY by peek, which returns it.
     */
    volatile int state;
    int mSrc;
    int mSid;
    int uid;

    public int mCapacity = 0;
    public boolean enable = true;
    public boolean mSoundOn = false;
    private AtomicInteger refCount = new AtomicInteger(1);
    private AtomicInteger mDiscardCount = new AtomicInteger();
    private int mPutJitterCount = 0;
    private AudioVadDetector mVadDetector;
    final Player mPlayer;
    IJitterBuffer jb = null;
    public IntAverage mAvgJbSize = new IntAverage(PJMEDIA_JBUF_SIZE_HISTORY_LENGTH);


    int audioDataWritePos = 0;
    private int audioDataPlayPos = 0;
    int minLeftBytesInBuffer = 0;
    private int nativePointer = 0;
    /**
     * Output buffer for decode and recover; each 640-byte chunk is moved to its start before
     * play(int), which always reads from offset 0.
     */
    private byte[] result = new byte[10240];
    public int codec = -1;
    public int mInitDelay = 0;

    final static int PJMEDIA_JBUF_SIZE_HISTORY_LENGTH = 25;
    /**
     * Fixed when the instance is built: true means no mixer, so this player owns an AudioTrack and
     * a working thread; false means frames are queued for the mixer.
     */
    boolean playing = !SdkConfig.instance().isMixerEnabled();
    /**
     * Counts consecutive concealed frames in mixer mode, capped at the threshold and cleared by
     * any non-silent decoded packet.
     */
    private int recoverCount = 0;

    /**
     * Holds the tail bytes of a decoded block shorter than one frame, so they are placed at the
     * front of the next queued frame.
     */
    private byte[] remaining = new byte[FRAME_SIZE];
    private int remainingLen = 0;
    /**
     * Ring queue for the mixer path: play(int) writes at frontPosition, poll reads at endPosition,
     * and emptyAudio marks slots that carry silence instead of data.
     */
    private byte[][] audioQueue = null;
    private boolean[] emptyAudio = null;
    private int frontPosition = 0;
    private int endPosition = 0;
    private byte[] oneFrame = null;
    /**
     * Zero-length array returned by poll for a silent or missing frame, so the mixer can tell it
     * apart from real audio.
     */
    private byte[] emptyFrame = new byte[] {};

    IStateChange stateHandler;

    /**
     * Last buffered byte count reported by the mixer through peek; ReadTask passes it to
     * jb.getFrame, and poll sets it back to -1.
     */
    volatile int leftBytesInBuffer = -1;

    int frameBytes = 0;
    private long timeTAG = 0;
    int missingPackageCount = 0;
    int normalPackageCount = 0;
    private int discardPackageCount = 0;
    int framePerPackage = 0;

    public volatile boolean running = false;

    public static int[] playLossArray = new int[7];
    public static int[] linkLossArray = new int[7];

    boolean voiceSplited = false;

    long mActiveTimestamp = SystemClock.uptimeMillis();

    /**
     * Number of accepted packets between redundancy stat reports; initAudio recomputes it for silk
     * codecs.
     */
    private int mRsStatPeriod = 75;
    private AudioRSReceiver rsReceiver;
    private int p2pCount = 0;
    private int test = 0;

    IRSP2pStat mRSP2pStat = null;
    private int mKeepPlayerAliveCount = 0;

    // for the new audio data structure
    boolean mIsGroupTalk = false;
    boolean mSilentPacket = false;
    byte[] payload = null;
    int datatype = 0 ;
    int startPosition = 0;
    int remainRecoverCount = 0;
    /**
     * Lets a packet that holds several frames, or a run of concealment frames, be spread over many
     * ReadTask steps: DECODE and RECOVER keep working on the current packet, and GET_NEXT fetches
     * a new one.
     */
    DecodeState decodeState = DecodeState.GET_NEXT;
    final ReadTask mReadTask = new ReadTask();
    private int curPlaySeq = 0;
    final TimeoutTask mTimeout = new TimeoutTask();

    private MissingPacketHandlerJB mMissingPacketHandlerJB = new MissingPacketHandlerJB();
    IReqMissingPacket mReqMissingPacket = null;
    
    private WorkingThread mWorkingThread = null;
    int mWorkingThreadTid = 0; // for debug
    
    public interface IStateChange {
        public void stateChange(int uid, int state);
    }

    public interface IRSP2pStat {
        public void onRSStat(Marshallable stat, int uid);
    }

    public interface IReqMissingPacket {
        public void onReq(int seq, int uid);
    }

    /**
     * Each acquire must be matched by a release; the count starts at 1 for the creator.
     */
    public void acquire() {
        refCount.incrementAndGet();
    }

    /**
     * Only the call that brings the count to zero stops playback and frees the redundancy
     * receiver; stop runs first so that no reader is still using the player.
     */
    public void release() {
        if (refCount.decrementAndGet() == 0) {
            Log.d(TAG, "AudioPlayer for uid " + uid + " stop");
            stop();
            rsReceiver.release();
        }
    }

    public static void setRecoverCountThreshold(int threshold) {
        recoverCountThreshold = threshold;
    }

    /**
     * Native decoder bound to this instance; prepareDecoder opens it, and stop or TimeoutTask
     * close it.
     */
    private native boolean openDecoder(int format, int mode, int sampleRate, int channel, int sampleSize, int length);

    native void closeDecoder();

    native void resetDecoder();

    public native int decode(byte[] inputData, int offset, int length, byte[] outputData); // in PCM

    private native int recover(int count, byte[] outputData); // in PCM

    private native int SetVolLevel(int vol);

    private synchronized native void createAecmHandle(int id);

    synchronized native void releaseAecmHandle(int id);
    
    private native void setAecmEnabled (boolean enabled);

    /**
     * The ring queue and frame buffers are allocated here for both modes, but no decoder, track or
     * jitter buffer exists until setupPlayer runs.
     */
    public AudioPlayer(int id){
        uid = id;
        mPlayer = new Player();
        rsReceiver = new AudioRSReceiver(this);
        enable = true ;
        audioQueue = new byte[QUEUE_SIZE][FRAME_SIZE];
        emptyAudio = new boolean[QUEUE_SIZE] ;
        oneFrame = new byte[FRAME_SIZE];

        Log.i("yy-media", "Create AudioPlayer " + id + " for voice call");
    }

    /**
     * Consumes the first len bytes of result. In direct mode with stereo output, each 16-bit
     * sample is written to both channels, so 640 mono bytes become 1280. The return value is
     * writeData's buffered milliseconds, or -1 on a short write. In mixer mode it returns 0 and
     * cuts the data into 640-byte queue slots instead.
     */
    private int play(int len) {
        int ret = 0;
        if (enable && mSoundOn&&playing) {
            if (SdkConfig.instance().isUseStereoPlayer()) {
                for (int i = 0, j = 0; i < len; i+=2, j+=4) {
                    mStereoData[j] = result[i];
                    mStereoData[j + 1] = result[i + 1];
                    mStereoData[j + 2] = result[i];
                    mStereoData[j + 3] = result[i + 1];
                }

                ret = mPlayer.writeData(mStereoData, len * 2);
            } else {
                ret = mPlayer.writeData(result, len);
            }
        } else {
            if (enable && mSoundOn) {
                int begin = 0;
                while (begin + FRAME_SIZE <= len) {
                    int i = 0;
                    if (remainingLen != 0) {
                        System.arraycopy(remaining, 0, oneFrame, 0, remainingLen);
                        i = remainingLen ;
                        remainingLen = 0;
                    }
                    System.arraycopy(result, begin, oneFrame, i, FRAME_SIZE - i);
                    begin += FRAME_SIZE - i;
                    // After recoverCountThreshold concealed frames in a row, or for silence during
                    // group talk, the slot is marked empty, so the mixer gets nothing rather than
                    // long synthetic audio.
                    if (recoverCount >= recoverCountThreshold || (mSilentPacket && mIsGroupTalk)) {
                        emptyAudio[frontPosition] = true ;
                    } else {
                        emptyAudio[frontPosition] = false ;
                        System.arraycopy(oneFrame, 0, audioQueue[frontPosition], 0, FRAME_SIZE);
                    }
                    // Advancing the index is what enqueues the slot; for example, with
                    // frontPosition 7 the next write goes to slot 0.
                    frontPosition = (frontPosition + 1) % QUEUE_SIZE;
                }

                if (begin != len) {
                    remainingLen = len - begin;
                    System.arraycopy(result, begin, remaining, 0,  remainingLen);
                }
            } else {
                // Even with sound off, the mixer path still advances the queue by one empty slot,
                // so poll has something to return for this step.
                if (!playing) {
                    emptyAudio[frontPosition] = true ;
                    frontPosition = (frontPosition + 1) % QUEUE_SIZE;
                }
            }
        }
        return ret;
    }

    /**
     * The mixer reports how many bytes it still has buffered. If the queue is empty, one ReadTask
     * step runs, and the result says whether a frame is ready or the jitter buffer holds nothing
     * to play. For example, front 2 and end 6 give (2 - 6 + 8) % 8 = 4 queued frames, so no read
     * happens.
     */
    public int peek(int left) {
        this.leftBytesInBuffer = left ;
        int size = (frontPosition - endPosition + QUEUE_SIZE) % QUEUE_SIZE ;
        if (size == 0) {
            state = STATE_FRAME_READY;
            mReadTask.run();
            return state;
        }
        return STATE_FRAME_READY;
    }

    /**
     * Returns the oldest queued frame, running one ReadTask step first if the queue is empty. The
     * array returned is the queue slot itself, so it is overwritten once the write index wraps
     * back to it. Empty slots and an empty queue both give the zero-length emptyFrame.
     */
    public byte[] poll(boolean isGroupTalk) {
        this.leftBytesInBuffer = -1;
        // Stored for play(int), which marks silent packets as empty slots only while group talk is
        // on.
        mIsGroupTalk = isGroupTalk;
        int size = (frontPosition - endPosition + QUEUE_SIZE) % QUEUE_SIZE;
        if (size == 0) {
            mReadTask.run();
            size = (frontPosition - endPosition + QUEUE_SIZE) % QUEUE_SIZE;
        }
        byte[] buf = emptyFrame;
        if (size != 0) {
            if (emptyAudio[endPosition]) {
                endPosition = (endPosition + 1) % QUEUE_SIZE;
            } else {
                buf = audioQueue[endPosition];
                endPosition = (endPosition + 1) % QUEUE_SIZE;
            }
        }
        return buf;
    }

    public void setUidSid(int src, int sid) {
        mSrc = src;
        mSid = sid;
    }

    public long getActiveTimestamp() {
        return mActiveTimestamp;
    }

    public long getLastVoiceTimestamp() {
        // mVadDetector is used here and by ReadTask without a null check, so setVadDetector has to
        // be called before frames are read.
        return mVadDetector.getLastVoiceTimestamp();
    }

    public int getUid() { return uid; }
    
    /**
     * Stores codec and buffer settings, opens the decoder, then builds the track and jitter
     * buffer. initAudio throws a RuntimeException for an unknown codec, which makes this return
     * false.
     */
    public boolean setupPlayer(int _codec, int delay, int _jbsize, boolean voiceSplit, int frameNum) {
        Log.i(TAG, "[audio-play]setup player,codec:" + _codec + ",voiceSplit:" + voiceSplit + ",frameNum:" + frameNum);
        this.codec = _codec;
        voiceSplited = voiceSplit;
        mInitDelay = delay;
        mCapacity = _jbsize;

        prepareDecoder(_codec);

        try {
            mPlayer.initAudio(_codec, frameNum);
            // Must follow initAudio, which sets framePerPackage; the jitter buffer takes the
            // packet duration MS_PER_FRAME * framePerPackage, for example 20 * 4 = 80 ms.
            prepareJitterBuffer();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * For the speex modes, the second argument equals the fixed byte length that
     * getNextFrameLength uses for the same mode. An unknown codec opens no decoder here.
     */
    public void prepareDecoder(int _codec) {
        switch (_codec) {
            // speex mode 2
            case AudioProfile.SPEEX_MODE_2:
                openDecoder(0, 15, 8000, 1, 16, 2);
                Log.d(TAG, "[audio]decoder prepared:speex mode2");
                break;

            // speex mode 4
            case AudioProfile.SPEEX_MODE_4:
                openDecoder(0, 20, 8000, 1, 16, 4);
                Log.d(TAG, "[audio]decoder prepared:speex mode4");
                break;

            // speex mode 8
            case AudioProfile.SPEEX_MODE_8:
                openDecoder(0, 38, 16000, 1, 16, 8);
                Log.d(TAG, "[audio]decoder prepared:speex mode8");
                break;

            // silk voice higher
            case AudioProfile.SILK_VOICE_HIGHER:
                openDecoder(4, 0, 16000, 1, 16, 1);
                Log.d(TAG, "[audio]decoder prepared:silk voice higher");
                break;
            case AudioProfile.SILK_VOICE_8K:
                openDecoder(8, 0, 8000, 1, 16, 1);
                Log.i(TAG, "[audio]decoder prepared:silk 8k(sample rate) voice");
                break;
                
            default:
                // unknow codec
                break;
        }
    }

    private void prepareJitterBuffer() {
        jb = new DummyJitterBuffer(mCapacity, mInitDelay, MS_PER_FRAME*framePerPackage);
        jb.setMissingPacketHandler(mMissingPacketHandlerJB);
        // The static loss arrays are pointed at this jitter buffer's arrays, so with several
        // players they reflect whichever player was set up last.
        playLossArray = jb.getPlayLossArray();
        linkLossArray = jb.getLinkLossArray();
    }

    /**
     * Only direct mode starts anything here: an echo-control handle and the working thread. In
     * mixer mode, setting running is what lets peek and poll run ReadTask.
     */
    public void play() {
        running = true;
        playStartTime = SystemClock.uptimeMillis();
        if (playing) {
            createAecmHandle(uid);
            setAecmEnabled(playing);
            
            startWorkingThread();
        }
    }

    /**
     * In direct mode, clearing running ends the ReadTask loop; the working thread then runs
     * TimeoutTask, so join returns only after the track, jitter buffer and decoder are released.
     * In mixer mode there is no thread, so the same cleanup is done here directly.
     */
    private void stop() {
        Log.d(TAG, "[audioplayer]begin stopping, uid:" + uid);
        if (playing) {
            running = false;
            
            //发送结束信号，保证在发数据结束之后，释放播放信号
            if (mWorkingThread != null) {
                mWorkingThread.interrupt();
                try {
                    mWorkingThread.join();
                } catch (InterruptedException e) {
                    Log.w(TAG, "[audioplayer]stop interrupt:", e);
                }
                mWorkingThread = null;
            }
        }  else {
            running = false;
            jb.reset();
            closeDecoder();

            if (stateHandler != null) {
                stateHandler.stateChange(uid, REMOVE_ME);
                Log.i(TAG, "[audioplayer]notify REMOVE_ME, uid:" + uid);
            }
        }
        Log.i(TAG, "[audioplayer]stopped, uid:" + uid);
    }

    /**
     * Every incoming frame refreshes the activity time, even one the redundancy receiver holds
     * back.
     */
    public void putData(VoiceFrame frame) {
        mActiveTimestamp = SystemClock.uptimeMillis();
        if (SdkConfig.instance().isAudioRSEnable()) {
            // With redundancy enabled, the receiver decides whether the frame goes on; false ends
            // handling here.
            if (!rsReceiver.onRecvPacket(frame)) {
                return;
            }
            p2pCount++;
            // report the restore statistics once per period
            if (p2pCount % mRsStatPeriod == 0) {
                AudioRSP2pStat stat = rsReceiver.updateRestoreStat();
                if (stat != null) {
                    stat.uid = mSrc;
                    if (mRSP2pStat != null) {
                        mRSP2pStat.onRSStat(stat, uid);
                    }
                }
            }
        }
        // Frames flagged isRs are not put into the jitter buffer. The count of packets the buffer
        // drops goes both to the per-interval counter and to the running total reported by
        // getVoiceStat.
        if (!frame.isRs) {
            int discarded = jb.putFrame(frame);
            discardPackageCount += discarded;
            mDiscardCount.addAndGet(discarded);
        }
    }

    public void resetRSRecv() {
        if (rsReceiver != null) {
            rsReceiver.reset();
        }
    }

    public void setIRSP2pStat(IRSP2pStat handler) {
        mRSP2pStat = handler;
    }

    public void recvPeerRSStat(AudioRSP2pStat stat) {
        if (stat.uid == uid) {
            rsReceiver.onPeerRSStat(stat);
        }
    }

    public int getPeerLinkLossRate() {
        return rsReceiver.getPeerLinkLossRate();
    }

    public boolean setVolume(int vol) {
        // Accepts -10 through 10 inclusive; other values leave the native volume as it was and
        // return false.
        if (vol < -10 || vol > 10) {
            Log.w(TAG, "[audio]Vol level " + vol + " out of range (-10, 10)");
            return false;
        }
        SetVolLevel(vol);
        return true;
    }

    /**
     * These getters read and reset their counter, so each call returns the count since the
     * previous call.
     */
    public final int getNormalPackage() {
        int count = normalPackageCount;
        normalPackageCount = 0;
        return count;
    }

    public final int getMissingPackage() {
        int count = missingPackageCount;
        missingPackageCount = 0;
        return count;
    }

    public final int getDiscardPackage() {
        int count = discardPackageCount;
        discardPackageCount = 0;
        return count;
    }

    public final int getJitterLen() {
        if (jb != null) {
            return jb.size();
        }
        return 0;
    }

    /**
     * Moves packets from the jitter buffer to play(int). In direct mode it loops until running is
     * cleared. In mixer mode each call does one step and returns, so peek and poll get at most one
     * fetch, decode or recover step per call. Discarded packets are the exception: they continue
     * the loop without using up the mixer's turn.
     */
    private final class ReadTask implements Runnable {

        /**
         * Starts a concealment run of framePerPackage frames and makes the first one now; the
         * others come in the next ReadTask steps. For example, 4 frames per packet give four 20 ms
         * concealed frames, which covers one lost 80 ms packet.
         */
        private void writeEmptyData() {
            if (decodeState != DecodeState.GET_NEXT) {
                Log.e("yy-audio-play", "illegal state in writeEmptyData. decodeState=" + decodeState);
                decodeState = DecodeState.GET_NEXT;
                return;
            }
            remainRecoverCount = framePerPackage;
            decodeState = DecodeState.RECOVER;
            recoverNextFrame();
        }

        @Override
        public void run() {
            while (running) {
                if (decodeState != DecodeState.RECOVER && decodeState != DecodeState.DECODE) {
                    IJitterBuffer.Data data = jb.getFrame(leftBytesInBuffer);
                    datatype = data.type;

                    mPutJitterCount++;
                    // Every 25th fetch samples the jitter buffer size into the moving average that
                    // getVoiceStat reports as jitterLen.
                    if (mPutJitterCount%AudioPlayer.PJMEDIA_JBUF_SIZE_HISTORY_LENGTH == 0) {
                        mAvgJbSize.push(jb.size());
                    }

                    // While paused or muted, fetched packets are not decoded. Playback timing is
                    // still recorded for normal packets, and concealment takes the place of their
                    // audio.
                    if (SdkConfig.instance().isPausePlayer() || SdkConfig.instance().isMutePlayer()) {
                        if (data.type == IJitterBuffer.PJMEDIA_JB_NORMAL_FRAME) {
                            int playtime = (int) SystemClock.uptimeMillis();
                            PlaybackTime.DUMMY_TABLE.record(uid, data.value.timestamp, playtime);
                        }

                        writeEmptyData();
                        mVadDetector.vadDetectNoVoice(true, framePerPackage);

                        if (playing || (datatype == IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME)) {
                            continue;
                        } else {
                            break;
                        }
                    }

                    // type 5 frames are decoded but not played
                    if (data.type == IJitterBuffer.PJMEDIA_JB_NORMAL_FRAME || data.type == IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME) {
                        mSoundOn = true ;
                        normalPackageCount++;
                        mSilentPacket = data.value.silence;
                        mVadDetector.vadDetectNoVoice(data.value.silence, framePerPackage);
                        // Only a non-silent packet clears the run of concealed frames that
                        // play(int) checks against the threshold.
                        if(!data.value.silence){
                            recoverCount = 0;
                        }
                        int playtime = (int) SystemClock.uptimeMillis();
                        PlaybackTime.DUMMY_TABLE.record(uid, data.value.timestamp, playtime);
                        curPlaySeq = data.value.seq;

                        payload = data.value.payload;
                        startPosition = 0;
                        decodeState = DecodeState.DECODE;
                        decodeNextFrameInPacket();

                        if (data.type == IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME) {
                            continue;
                        }
                    } else if (data.type == IJitterBuffer.PJMEDIA_JB_ZERO_EMPTY_FRAME) {
                        writeEmptyData();
                        mVadDetector.vadDetectNoVoice(true, framePerPackage);
                    } else if (data.type == IJitterBuffer.PJMEDIA_JB_ZERO_PREFETCH_FRAME) {
                        writeEmptyData();
                        mVadDetector.vadDetectNoVoice(true, framePerPackage);
                    } else if (data.type == IJitterBuffer.PJMEDIA_JB_MISSING_FRAME) {
                        Log.d("yy-player", "[audioplayer]Get PJMEDIA_JB_MISSING_FRAME ");
                        missingPackageCount++;
                        mSoundOn = true;
                        writeEmptyData();
                        mVadDetector.vadDetectNoVoice(true, framePerPackage);
                        // After a lost packet, the decoder is reset so the next real packet does
                        // not decode from stale state.
                        resetDecoder();
                    } else if (data.type == IJitterBuffer.PJMEDIA_JB_NOT_PLAY_FRAME) {
                        // In direct mode the thread waits 10 ms and asks the jitter buffer again.
                        // In mixer mode it returns STATE_NOT_PLAY through peek instead of blocking
                        // the mixer.
                        if (playing) {
                            SystemClock.sleep(queryPlayBufferInterval);
                            continue;
                        } else {
                            state = STATE_NOT_PLAY;
                            break;
                        }
                    }

                    if (playing) {
                        continue;
                    } else {
                        break;
                    }
                }
                else {
                    if (decodeState == DecodeState.RECOVER) {
                        recoverNextFrame();
                    }
                    else {
                        decodeNextFrameInPacket();
                    }
                    if (playing || (datatype == IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME)) {
                        continue;
                    }
                    else {
                        break;
                    }
                }
            }

            // Only direct mode created the echo-control handle in play(), so only that mode frees
            // it when the loop ends.
            if (playing) {
                releaseAecmHandle(uid);
            }
        }
    }

    /**
     * Returns the byte length of the next coded frame at startPosition. Speex modes use fixed
     * sizes. Silk frames start with a 2-byte little-endian header whose high byte must have its
     * top six bits set; the low ten bits give the body length, and 2 is added for the header. For
     * example, low 0x3C and high 0xFD give ((1 << 8) | 60) + 2 = 318. A truncated header, a bad
     * marker or an overlong length all take the rest of the payload, so the packet is still used
     * up.
     */
    private int getNextFrameLength() {
        int frameLen = 0;
        byte high, low;
        switch (codec) {
            // speex mode 2
            case AudioProfile.SPEEX_MODE_2:
                frameLen = 15;
                break;
                
            // speex mode 4
            case AudioProfile.SPEEX_MODE_4:
                frameLen = 20;
                break;
                
            // speex mode 8
            case AudioProfile.SPEEX_MODE_8:
                frameLen = 38;
                break;
                
            // silk voice higher
            // the frame length is in the first 2 bytes
            case AudioProfile.SILK_VOICE_HIGHER:
            case AudioProfile.SILK_VOICE_8K:
                if (payload.length - startPosition < 2) {
                    Log.e("yy-audio-decoder", "the silk frame header is truncated, remaining=" + (payload.length - startPosition));
                    frameLen = payload.length - startPosition;
                    break;
                }
                low = payload[startPosition];
                high = payload[startPosition + 1];
                if ((high & 0xFC) != 0xFC) {
                    Log.e("yy-audio-decoder", String.format("the silk frame length is wrong, length=%02X%02X", high, low));
                    frameLen = payload.length - startPosition;
                }
                else {
                    frameLen = (((high & 3) << 8) | (low & 0xFF)) + 2;
                    if (frameLen > payload.length - startPosition) {
                        Log.e("yy-audio-decoder", "the silk frame length exceeds payload, length=" + frameLen
                                + ", remaining=" + (payload.length - startPosition));
                        frameLen = payload.length - startPosition;
                    }
                }
                break;
                
            default:
                // unknow codec, return remaining
                frameLen = payload.length - startPosition;
                break;
        
        }
        return frameLen;
    }
    
    /**
     * Decodes one coded frame from payload at startPosition. Each 640-byte chunk of output is
     * moved to the start of result and played; the overlapping copy is handled by
     * System.arraycopy. A decode result of zero or less drops the rest of the packet and switches
     * to framePerPackage concealed frames. Otherwise, reaching the end of the payload returns to
     * GET_NEXT.
     */
    void decodeNextFrameInPacket() {
        if (decodeState != DecodeState.DECODE || payload == null || startPosition >= payload.length) {
            Log.e("yy-audio-play", "illegal state in decodeNextFrameInPacket. decodeState=" + decodeState
                    + ", startPosition=" + startPosition + ",payload.length=" + (payload != null ? payload.length : 0));
            decodeState = DecodeState.GET_NEXT;
            return;
        }
        
        int srcPos = startPosition;
        int inputLen = getNextFrameLength();
        int len = decode(payload, srcPos, inputLen, result);
        int i = 0;
        
        for (i = 0; i + FRAME_SIZE <= len; i += FRAME_SIZE) {
            if (datatype != IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME) {
                System.arraycopy(result, i, result, 0, FRAME_SIZE);
                play(FRAME_SIZE);
            }
        }

        if (i != len) {
            Log.w("yy-audio-decoder", "decode frame length is not a multiple of FRAME_SIZE, length=" + len);
        }

        if (len <= 0) {
            decodeState = DecodeState.RECOVER;
            remainRecoverCount = framePerPackage;
            recoverNextFrame();
        }
        else {
            startPosition += inputLen;
            if (startPosition == payload.length) {
                decodeState = DecodeState.GET_NEXT;
            }
        }
    }

    /**
     * Asks the decoder for one concealed frame and plays each full 640-byte chunk of it. After
     * framePerPackage calls it returns to GET_NEXT.
     */
    void recoverNextFrame() {
        if (decodeState != DecodeState.RECOVER || remainRecoverCount <= 0) {
            Log.e("yy-audio-play", "illegal state in recoverNextFrame. decodeState="
                    + decodeState + ", remainRecoverCount=" + remainRecoverCount);
            decodeState = DecodeState.GET_NEXT;
            return;
        }
            
        int i = 0;
        int len = recover(1, result);
        
        for (i = 0; i + FRAME_SIZE <= len; i += FRAME_SIZE) {
            if (datatype != IJitterBuffer.PJMEDIA_JB_DISCARDED_FRAME) {
                System.arraycopy(result, i, result, 0, FRAME_SIZE);
                play(FRAME_SIZE);
            }
        }

        if (i != len) {
            Log.w("yy-audio-decoder", "recover frame length is not a multiple of FRAME_SIZE, length=" + len);
        }

        // Only mixer mode counts concealment; once the count reaches the threshold, play(int)
        // queues empty slots until a non-silent packet arrives.
        if (!playing && recoverCount < recoverCountThreshold) {
            recoverCount++;
        }

        remainRecoverCount--;
        if (remainRecoverCount == 0) {
            decodeState = DecodeState.GET_NEXT;
        }
    }

    /**
     * Asks for a lost sequence number to be resent at most three times: the first report stores 1
     * and sends a request, and later reports send one while the stored count is below 3. Once more
     * than 20 sequence numbers are tracked, the map is cleared, so old and current numbers start
     * counting again from zero.
     */
    private class MissingPacketHandlerJB implements IJitterBuffer.IMissingPacket {
        private static final int MISSING_MAP_SIZE = 20;
        private static final int RETRY_TIME = 3;
        private SparseIntArray missingMap = new SparseIntArray();

        @Override
        public void missingPacket(int seq) {
            if (missingMap.indexOfKey(seq) >= 0) {
                if (missingMap.get(seq) < RETRY_TIME) {
                    int times = missingMap.get(seq);
                    times++;
                    missingMap.put(seq, times);

                    // handle missing packet
                    if (mReqMissingPacket != null) {
                        mReqMissingPacket.onReq(seq, uid);
                    }
                }
            } else {
                missingMap.put(seq, 1);

                // handle missing packet
                if (mReqMissingPacket != null) {
                    mReqMissingPacket.onReq(seq, uid);
                }
            }

            if (missingMap.size() > MISSING_MAP_SIZE) {
                missingMap.clear();
            }
        }
    }

    public void setVadDetector(AudioVadDetector detector) {
        mVadDetector = detector;
    }

    /**
     * Reports -1 once the player is no longer running, otherwise the sequence number of the last
     * packet fetched for decoding.
     */
    public int getCurPlaySeq() {
        if (running) {
            return curPlaySeq;
        } else {
            return -1;
        }
    }

    enum DecodeState {
        GET_NEXT, DECODE, RECOVER,
    }

    /**
     * Owns the AudioTrack used in direct mode, and sets the frame layout the decode path uses for
     * the codec.
     */
    private final class Player {
        private YYPlayer player;
        private int minSize = 0 ;

        private int _bufferedPlaySamples = 0;
        private int _bufferedRecSamples = 0;
        private int _playPosition = 0;

        public void initAudio(int codec, int frameNum) {
            // A second call keeps the existing track and leaves the frame settings unchanged.
            if (player != null) return;

            _bufferedPlaySamples = 0;
            _bufferedRecSamples = 0;
            _playPosition = 0;

            int encoding = -1;
            switch (codec) {
                // speex
                case AudioProfile.SPEEX_MODE_8:
                    encoding = AudioFormat.ENCODING_PCM_16BIT;
                    AudioPlayer.this.frameBytes = 640;
                    AudioPlayer.this.framePerPackage = 4;
                    if (voiceSplited) {
                        AudioPlayer.this.framePerPackage = frameNum;
                        Log.d(TAG, "[audio]AudioPlayer-[SpeexMode8 Ex]frameNum=" + frameNum);
                    } else {
                        AudioPlayer.this.framePerPackage = 4;
                    }
                    break;
                    
                // silk
                case AudioProfile.SILK_VOICE_HIGHER:
                case AudioProfile.SILK_VOICE_8K:
                    encoding = AudioFormat.ENCODING_PCM_16BIT;
                    AudioPlayer.this.frameBytes = 640;
                    if(voiceSplited){
                        AudioPlayer.this.framePerPackage = frameNum ;
                        Log.d(TAG, "[audio]AudioPlayer-[SilkEx]frameNum=" + frameNum);
                    }else{
                        AudioPlayer.this.framePerPackage = 4;
                    }
                    // For silk, the redundancy stats are reported about every 3 seconds of audio:
                    // with 4 frames per packet, 3000 / (4 * 20) = 37 packets.
                    if (AudioPlayer.this.framePerPackage != 0) {
                        mRsStatPeriod = 3000 / (AudioPlayer.this.framePerPackage * MS_PER_FRAME);
                    }
                    break;
                    
                // speex
                case AudioProfile.SPEEX_MODE_2:
                    encoding = AudioFormat.ENCODING_PCM_16BIT;
                    AudioPlayer.this.frameBytes = 640;
                    if (voiceSplited) {
                        AudioPlayer.this.framePerPackage = frameNum;
                        Log.d(TAG, "[audio]AudioPlayer-[SpeexMode2 Ex]frameNum=" + frameNum);
                    } else {
                        AudioPlayer.this.framePerPackage = 4;
                    }
                    break;
                    
                default:
                    Log.e(TAG, "[audio]Unknow codec: " + codec);
                    throw new RuntimeException();
            }

            int channelConf = AudioFormat.CHANNEL_OUT_MONO;
            int channelNum = 1;
            if (SdkConfig.instance().isUseStereoPlayer()) {
                Log.i(TAG, "[audio]### use stereo channel for audio track.");
                channelConf = AudioFormat.CHANNEL_OUT_STEREO;
                channelNum = 2;
            }

            // align up
            final int ALIGN_IN_BYTE = 640000 * channelNum / 1000;
            int defaultMinSize = 3840000 * channelNum / 1000;
            int playMinSize = AudioTrack.getMinBufferSize(PLAYER_SAMPLER_RATE, channelConf, encoding);
            AudioPlayer.playMinBufferSize = playMinSize / channelNum;
            if(playMinSize <= defaultMinSize) {
                minSize = defaultMinSize;
            }else{
                Log.e(TAG, "[audio]audio track minSize >= 120ms, actualSize=" + playMinSize);
                minSize = ((playMinSize/ALIGN_IN_BYTE) + (playMinSize%ALIGN_IN_BYTE != 0 ? 1 : 0)) * ALIGN_IN_BYTE;
            }

            if (playing) {
                try {
                    player = new YYPlayer(PLAYER_SAMPLER_RATE, channelConf, encoding, minSize, AudioTrack.MODE_STREAM);                 
                } catch (Exception e) {
                    Log.e(TAG, "[audio][YYPlayer]ctor failed,too large buffer:" + minSize + ":" + e);
                }
                
                player.initBuffer();
                player.play();
            } else {
                // In mixer mode there is no track, so only the buffered-byte floor is set: 640 * 3
                // * 1 / 2 = 960 bytes for mono.
                AudioPlayer.this.minLeftBytesInBuffer = AudioPlayer.this.frameBytes * 3 * channelNum / 2;
            }
        }

        private void pause() {
            try {
                player.pause();
            } catch (Exception e) {
                Log.e(TAG, "[audio]audio track pause failed:", e);
            }
        }

        private void play() {
            try {
                if (player.getState() == AudioTrack.STATE_INITIALIZED) {
                    player.play();
                }
            } catch (Exception e) {
                Log.e(TAG, "[audio]audio track play failed:", e);
            }
        }

        private void releasePlayer() {
            try {
                player.flush();
                player.stop();
                player.release();
                Log.d("yy-stat", "[AudioPlayer]:player release");
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        /**
         * Returns -1 on a short write. Otherwise it estimates the milliseconds still queued in the
         * track: written bytes add two-byte samples, and the play head's progress since the last
         * call takes them away. The result never goes below zero, and a head that moves backwards
         * restarts the count. For example, 640 bytes written from zero with the head 160 samples
         * further on leaves 160 samples, and 160 * 1000 / 16000 = 10 ms.
         */
        private int writeData(byte[] data, int len) {
            int written = 0 ;
            
            written = player.write(data, 0, len);

            if (written != len) {
                Log.e(TAG, "[audio-player] written error! written=" + written + ", len=" + len);
                return -1;
            } else {
                _bufferedPlaySamples += (written >> 1);
                int pos = player.getPlaybackHeadPosition();
                if(pos<_playPosition){
                    _playPosition = 0;
                }
                if (pos - _playPosition > _bufferedPlaySamples) {
                    _bufferedPlaySamples = 0;
                } else {
                    _bufferedPlaySamples -=pos - _playPosition;
                }
                _playPosition = pos;                

                return (_bufferedPlaySamples * 1000) / player.getSampleRate();
            }
        }
    }

    /**
     * An AudioTrack that counts frames written into audioDataWritePos and can prime itself with
     * silence.
     */
    private final class YYPlayer extends AudioTrack {
        private int mChannelCount;
        public YYPlayer(int sampleRateInHz, int channelConfig, int audioFormat,
                        int bufferSizeInBytes, int mode) throws IllegalArgumentException {
            super(PLAYER_STREAM_TYPE, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
            Log.d(TAG, "[YYPlayer]ctor. buffer size=" + bufferSizeInBytes);

            mChannelCount = getChannelCount ();
        }

        @Override
        public void play() throws IllegalStateException {
            super.play();
        }

        @Override
        public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
            // Counts frames, not bytes: two bytes per sample times the channel count, so 1280
            // stereo bytes add 320.
            audioDataWritePos += sizeInBytes/ (mChannelCount * 2);
            return super.write(audioData, offsetInBytes, sizeInBytes);
        }
        
        /**
         * Fills the track's native buffer with zeroed samples before play, so playback starts from
         * a full buffer of silence.
         */
        public void initBuffer() {
            byte[] audioData = new byte[getNativeFrameCount () * mChannelCount * 2];
            Log.d(TAG, "[audio-player]initial empty data=" + audioData.length);
            minLeftBytesInBuffer = AudioPlayer.this.frameBytes * 3 * mChannelCount / 2;
            write(audioData, 0, audioData.length);
        }
    }

    public void setHandler(IStateChange handler) {
        this.stateHandler = handler;
    }

    public void setIReqMissingPacket(IReqMissingPacket handler) {
        mReqMissingPacket = handler;
    }

    public void setConnectionStatusRender(AudioIntefaces.IConnectionStatusRender render) {
        // jb exists only after setupPlayer, so this must be called after it.
        jb.setConnectionStatusRender(render);
    }

    /**
     * Runs the direct-mode playback loop and then the cleanup, on a thread raised to the audio
     * priority.
     */
    class WorkingThread extends Thread {
        private final CountDownLatch startSignal;
        private final CountDownLatch doneSignal;

        WorkingThread(CountDownLatch startLatch, CountDownLatch doneLatch) {
            super("AudioPlayer Working thread");
            startSignal = startLatch;
            doneSignal = doneLatch;
        }

        @Override
        public void run() {
            try {
                mWorkingThreadTid = android.os.Process.myTid();

                int threadPriority;
                if (playing) {
                    threadPriority = Constant.THREAD_AUDIO_PLAYER;
                } else {
                    threadPriority = android.os.Process.THREAD_PRIORITY_DEFAULT;
                }
                android.os.Process.setThreadPriority(threadPriority);
                Log.i(TAG, "[audioplayer]working thread starts, set priority of thread " + mWorkingThreadTid + " to "
                        + threadPriority);
    
                // The latch handshake lets startWorkingThread return only after this thread has
                // recorded its id and priority.
                startSignal.await();
                doneSignal.countDown();
    
                mReadTask.run();
                // Runs once ReadTask returns, which happens after stop clears running, so cleanup
                // takes place on this thread before stop's join returns.
                mTimeout.run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.v(TAG, "[audioplayer]AudioPlayer working thread exit in thread:"+mWorkingThreadTid);
        }
    }

    /**
     * Releases the track, resets the jitter buffer, closes the decoder and tells the state handler
     * to remove this player; it is the last step of the working thread.
     */
    private final class TimeoutTask implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, "[audioplayer]timeout for player:" + uid);
            if (mPlayer != null) {
                mPlayer.releasePlayer();
            }
            jb.reset();
            closeDecoder();

            if (stateHandler != null) {
                stateHandler.stateChange(uid, REMOVE_ME);
                Log.i(TAG, "[audioplayer]notify REMOVE_ME, uid:" + uid);
            }
        }
    }

    /**
     * Blocks the caller until the new thread has passed its start latch. An exception while
     * waiting is ignored, and the method returns anyway.
     */
    private void startWorkingThread() {
        final CountDownLatch startSignal = new CountDownLatch(1);
        final CountDownLatch doneSignal = new CountDownLatch(1);
        mWorkingThread = new WorkingThread(startSignal, doneSignal);
        mWorkingThread.start();

        startSignal.countDown(); // let the working thread go
        try {
            doneSignal.await(); // wait for working thread to done (fresh the tid)
        } catch (Exception e) {
            assert (mWorkingThread != null);
        }
    }

    /**
     * Copies link and playback counters from the jitter buffer. Entry 0 of the link loss
     * distribution also becomes voiceLoss, and a missing array gives zeros. jb must exist, so
     * setupPlayer has to come first.
     */
    public void getVoiceStat(IPlayStat.VoiceStat vstat) {
        vstat.linkVoiceRecvTotal = jb.getLinkRecvAll();
        vstat.linkVoiceRecvNormal = jb.getLinkRecvNormal();
        vstat.linkVoiceRecvDup = jb.getLinkRecvDup();
        vstat.voicePlay = jb.getPlayCount();
        vstat.voiceDiscard = mDiscardCount.get();
        vstat.voiceSilenceDiscard = jb.getPlaySilenceDiscard();

        int[] linkLossArray = jb.getLinkLossArray();
        if (linkLossArray != null) {
            System.arraycopy(linkLossArray, 0, vstat.voiceLinkLossDist, 0, 7);
            vstat.voiceLoss = linkLossArray[0];
        } else {
            Arrays.fill(vstat.voiceLinkLossDist, 0);
            vstat.voiceLoss = 0;
        }

        int[] playLossArray = jb.getPlayLossArray();
        if (playLossArray != null) {
            System.arraycopy(playLossArray, 0, vstat.voicePlayLossDist, 0, 7);
        } else {
            Arrays.fill(vstat.voicePlayLossDist, 0);
        }

        vstat.jitterLen = mAvgJbSize.avg();
    }
    
    /**
     * Plays one PCM clip in 640-byte frames for the mixer; put and poll lock the same instance, so
     * they can be called from different threads.
     */
    public static class RingtonePlayer {
        private byte[] mBuffer;
        private int mOffset;
        private YYMediaService.IRingtoneCompletionListener mListener;
        private byte[] mAudioBufferOut = new byte[FRAME_SIZE];
        private byte[] mEmptyBuffer = new byte[] {};

        /**
         * The clip is copied, and it replaces any clip still playing, restarting from offset 0
         * with the new listener.
         */
        public void put (byte[] buffer, YYMediaService.IRingtoneCompletionListener listener) {
            Log.v(TAG, "RingTonePlayer, put pcm data into ringtone player");
            if (buffer == null) {
                Log.e(TAG, "RingTonePlayer, buffer is null..");
                return;
            }
            
            synchronized (this) {
                if (mBuffer != null) {
                    Log.v(TAG, "RingTonePlayer, pcm buffer not null, interrupt, and put new data in");
                }
                
                mListener = listener;
                mBuffer = new byte[buffer.length];
                System.arraycopy(buffer, 0, mBuffer, 0, buffer.length);
                mOffset = 0;
            }
        }

        /**
         * Returns the same output array on every call, so its frame must be used before the next
         * poll. The call that takes the last full or partial frame also fires the completion
         * listener while holding the lock, then clears the clip. For example, a 1280-byte clip
         * completes on the second poll.
         */
        public byte[] poll() {
            byte[] retBuf = mEmptyBuffer;
            synchronized (this) {
                if (mBuffer != null) {
                    int remain_length = mBuffer.length - mOffset;
                    int copy_length = remain_length >= FRAME_SIZE ? FRAME_SIZE : remain_length;
                    System.arraycopy(mBuffer, mOffset, mAudioBufferOut, 0, copy_length);
                    mOffset += copy_length;
                    retBuf = mAudioBufferOut;

                    if (remain_length <= FRAME_SIZE) {
                        Log.v(TAG, "RingTonePlayer, last frame. frame length = " + remain_length);
                        if (mListener != null) {
                            mListener.onCompletion();
                        }
                        
                        mBuffer = null;
                        mOffset = 0;
                    }
                }
            }
            
            return retBuf;
        }
    }

}
