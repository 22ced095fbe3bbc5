/*
 * Routes incoming voice frames to one AudioPlayer per sender uid, kept in a fixed-size slot array.
 * When the SDK mixer is enabled, a background thread polls every player plus an optional ringtone,
 * mixes the chunks natively, passes them through native AECM and streams them into a single 16 kHz
 * AudioTrack. The slot array mPlayers is the shared state: code reads or fills slots only while
 * holding its lock, calls acquire on a player there, and calls release after leaving the lock.
 * start must run before voice data arrives, and stop clears the slots, joins the mix thread and
 * resets speaker state. Players report resend requests, peer statistics and speaking state through
 * the handler fields, which send packets via the data source or publish the speaker list.
 */
package com.lorlator.mobile.audio.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.IDataSource;
import com.lorlator.mobile.audio.IPlayUnit;
import com.lorlator.mobile.audio.audiors.AudioRSP2pStat;
import com.lorlator.mobile.audio.statistics.outlet.IPlayStat;
import com.lorlator.mobile.media.utils.Constant;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.AudioPlayer;
import com.lorlator.mobile.mediasdk.AudioPlayerStatsItem;
import com.lorlator.mobile.mediasdk.AudioVadDetector;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.VoiceFrame;
import com.lorlator.mobile.mediasdk.YYMediaService;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.protocol.Marshallable;
import com.lorlator.mobile.video.protocol.PMediaTransmissionData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AudioPlayUnit implements AudioIntefaces.IVoiceDataHandler, IPlayUnit, IPlayStat {
    private static final String TAG = "yy-audio";
    static final int QUERY_PLAY_BUFFER_INTERVAL = 10;
    /**
     * A gap of more than 5000 ms between two received frames counts as one voice break.
     */
    private static final int kVoiceBrokenThreshold = 5000;
    /**
     * Caps how many uids sendSpeakerList copies into mSpeakerListCache per call.
     */
    private static final int kSpeakerListMaxSize = 20;
    /**
     * Idle limit in ms. The mix thread drops players whose active timestamp is at least this old,
     * and onVoiceData evicts the least recent player of a full array only after its last voice is
     * this old.
     */
    static final int PLAYER_VOICE_INACTIVE_TIMEOUT = 5000;
    static final int PLAYER_INACTIVE_TIMEOUT = PLAYER_VOICE_INACTIVE_TIMEOUT;

    /**
     * Bytes per mix chunk; at 16 kHz 16-bit mono this is 320 samples, or 20 ms.
     */
    static final int chunkLength = 640;
    /**
     * Shared zero-filled chunk used as silence when there is no input or mixing fails, and fed to
     * AECM while priming.
     */
    static final byte[] emptyFrame = new byte[chunkLength];

    /**
     * Owns the AudioTrack and the native mix handle for its whole life; it loops while mixPlaying
     * is true and tears both down once stop clears the flag.
     */
    class MixPlayThread extends Thread {

        MixPlayThread() {
            super("Mix Play Thread");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Constant.THREAD_MIX_PLAYER);
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int channelNum = 1;
            // Stereo output duplicates each mono sample, so the stereo scratch buffer is twice one
            // chunk.
            if (SdkConfig.instance().isUseStereoPlayer()) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                channelNum = 2;

                mStereoData = new byte[chunkLength * 2];
            }
            final int kRealChunkLength = chunkLength * channelNum;
            // 3840 bytes is 120 ms of 16 kHz 16-bit mono audio, scaled by channel count; this is
            // the preferred track buffer size.
            final int kDstBufferSize = 3840 * channelNum;
            int actualSize = AudioTrack.getMinBufferSize(16000, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioPlayer.playMinBufferSize = actualSize / channelNum;
            int dstSize = 0;
            // A larger platform minimum is rounded up to a whole number of chunks. For example,
            // mono with actualSize 5000 gives 5000/640 = 7 remainder 520, so ratio is 8 and
            // dstSize is 5120.
            if (actualSize <= kDstBufferSize) {
                dstSize = kDstBufferSize;
            } else {
                Log.i(TAG, "[audio]audio track minSize >= 120ms, actualSize=" + actualSize);
                int ratio = actualSize / kRealChunkLength
                        + (((actualSize % kRealChunkLength) == 0) ? 0 : 1);
                dstSize = ratio * kRealChunkLength;
            }
            int bufferSize = dstSize;
            int writed;
            AudioTrack mixPlayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);

            // On failure the unit stops accepting voice through mIsVoiceDiscarded and clears
            // mixPlayThread, which lets startMixThread create a new thread later.
            if (mixPlayer.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e("yy-audio-play",
                        "Failed to create AudioTrack channel=" + channelConfig + ", bufferSize="
                                + bufferSize + ", minBufferSize=" + actualSize);
                mixPlayer.release();
                mIsVoiceDiscarded = true;
                mixPlayThread = null;
            } else {
                // The native handle is created only after the track is valid and is released after
                // the loop ends.
                createNativeMixHandle();
                enableNativeMixAecm(true);

                // Multiplier applied to elapsed ms when the playback head has not advanced since
                // the last check.
                final int kBytePerMs = mixPlayer.getChannelCount() * 16;

                int playerCount = 0;
                int inChunkCount = 0;
                int timeoutPlayerCount = 0;
                AudioPlayer[] players = new AudioPlayer[maxPlayerCount];
                long lastPlayHeadPosition = 0;
                long lastPlayHeadPositionUpdateTime = SystemClock.uptimeMillis();
                // One slot beyond maxPlayerCount holds the ringtone chunk.
                inChunk = new byte[maxPlayerCount + 1][];

                mixChunk = new byte[chunkLength];

                AudioPlayer[] timeOutPlayers = new AudioPlayer[maxPlayerCount];

                dstSize = bufferSize;
                byte[] emptyBuffer = new byte[dstSize];


                // Priming queues one buffer of silence before play. start counts queued frames as
                // bytes / 2 / channels because samples are 16-bit, so 3840 mono bytes give 1920
                // frames.
                mixPlayer.write(emptyBuffer, 0, emptyBuffer.length);
                mixPlayer.play();
                int start = emptyBuffer.length / 2 / channelNum;
                mixPlayer.play();
                // AECM gets one silent chunk for each 640 bytes of the second silent buffer (6
                // calls for 3840 bytes), matching the audio queued to the track.
                emptyBuffer = new byte[dstSize];
                for (int i = 0; i < emptyBuffer.length; i += emptyFrame.length) {
                    processAecm(emptyFrame, emptyFrame.length);
                }
                mixPlayer.write(emptyBuffer, 0, emptyBuffer.length);
                start += emptyBuffer.length / 2 / channelNum;
                // Each pass produces and writes one chunk; the loop ends only when stop clears
                // mixPlaying.
                while (mixPlaying) {
                    playerCount = 0;
                    timeoutPlayerCount = 0;
                    long curTime = SystemClock.uptimeMillis();
                    // Under the lock, timed-out players are removed from their slots and the rest
                    // are acquired into a local array. Polling then runs without holding mPlayers,
                    // and the timed-out players are released after the lock is left.
                    synchronized (mPlayers) {
                        for (int i = 0; i < mPlayers.length; i++) {
                            if (mPlayers[i] != null) {
                                AudioPlayer player = mPlayers[i];
                                if (curTime - player.getActiveTimestamp() >= PLAYER_INACTIVE_TIMEOUT) {
                                    timeOutPlayers[timeoutPlayerCount++] = player;
                                    mPlayers[i] = null;
                                } else {
                                    players[playerCount++] = mPlayers[i];
                                    mPlayers[i].acquire();
                                }
                            }
                        }
                    }
                    for (int i = 0; i < timeoutPlayerCount; i++) {
                        timeOutPlayers[i].release();
                    }
                    try {
                        int curAudioDataPlayPos = 0;
                        int leftBytes = 0;
                        int offSize = 0;
                        try {
                            curAudioDataPlayPos = mixPlayer.getPlaybackHeadPosition();
                            // start minus the head position is the number of frames still queued
                            // in the track.
                            leftBytes = start - curAudioDataPlayPos;
                            // While the head has not moved, elapsed ms is scaled by kBytePerMs and
                            // subtracted from the queued amount. Once it moves, the time of that
                            // movement is recorded.
                            if (curAudioDataPlayPos == lastPlayHeadPosition) {
                                offSize = ((int) (SystemClock.uptimeMillis()
                                        - lastPlayHeadPositionUpdateTime)) * kBytePerMs;
                                offSize = leftBytes - offSize;
                            } else {
                                lastPlayHeadPosition = curAudioDataPlayPos;
                                lastPlayHeadPositionUpdateTime = SystemClock.uptimeMillis();
                            }
                            // poll is told whether more than one player is active in this pass.
                            boolean groupTalk = playerCount > 1 ? true : false;
                            inChunkCount = 0;
                            for (int i = 0; i < playerCount; i++) {
                                // An empty array means the player had nothing to give; only
                                // non-empty chunks are collected.
                                byte[] buff = players[i].poll(groupTalk);
                                if (buff.length != 0) {
                                    inChunk[inChunkCount++] = buff;
                                }

                            }
                            // The ringtone, if any, is polled after the players and takes the
                            // spare inChunk slot.
                            if (mRingtonePlayer != null) {
                                byte[] buff = mRingtonePlayer.poll();
                                if (buff.length != 0) {
                                    inChunk[inChunkCount++] = buff;
                                }
                            }

                            // Two or more inputs go through native mix into mixChunk, a single
                            // input is passed through unchanged, and no input plays silence.
                            if (inChunkCount > 1) {
                                outChunk = mixChunk;
                                if (!mix(inChunkCount, chunkLength, 16000)) {
                                    Log.e(TAG, "mix failed");
                                    outChunk = emptyFrame;
                                }
                            } else if (inChunkCount == 1) {
                                outChunk = inChunk[0];
                            } else {
                                outChunk = emptyFrame;
                            }
                            // Every chunk written to the track, silence included, passes through
                            // AECM first.
                            processAecm(outChunk, outChunk.length);
                            curAudioDataPlayPos = mixPlayer.getPlaybackHeadPosition();
                            // Queued frames are measured again just before writing; fewer than 320
                            // (20 ms at 16 kHz) is logged.
                            offSize = start - curAudioDataPlayPos;
                            if (offSize < 320) {
                                Log.e(TAG, "[audio-player] before write,pos=" + curAudioDataPlayPos
                                        + ",sysclock=" + SystemClock.uptimeMillis() + ",leftbytes="
                                        + offSize);
                            }
                            leftBytes = offSize;

                            int dstLength = outChunk.length;
                            curTime = SystemClock.uptimeMillis();
                            // Throttles writes when the track is well fed. With dstSize 3840, more
                            // than 1600 queued sleeps 40 ms, more than 1280 sleeps 20 ms, and
                            // anything less writes at once.
                            if (leftBytes > dstSize / 2 - 320) {
                                sleep(40);
                            } else if (leftBytes > dstSize / 2 - 640) {
                                sleep(20);
                            }
                            // Each 2-byte sample is copied to both left and right, so 640 mono
                            // bytes become 1280 stereo bytes.
                            if (SdkConfig.instance().isUseStereoPlayer()) {
                                dstLength = outChunk.length * 2;
                                int k = 0;
                                for (int i = 0; i < outChunk.length; i += 2) {
                                    mStereoData[k] = outChunk[i];
                                    mStereoData[k + 1] = outChunk[i + 1];
                                    mStereoData[k + 2] = outChunk[i];
                                    mStereoData[k + 3] = outChunk[i + 1];
                                    k += 4;
                                }
                                writed = mixPlayer.write(mStereoData, 0, mStereoData.length);
                            } else {
                                writed = mixPlayer.write(outChunk, 0, outChunk.length);
                            }

                            // start advances only on a complete write, converting bytes back to
                            // frames: 640 mono bytes and 1280 stereo bytes both add 320.
                            if (writed != dstLength) {
                                Log.e(TAG, "[audio-player] written error! written=" + writed
                                        + ", len=" + dstLength);
                            } else {
                                start += dstLength / 2 / channelNum;
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } finally {
                        // Releases the acquisitions taken under the lock even if polling or
                        // writing throws.
                        for (int i = 0; i < playerCount; i++) {
                            players[i].release();
                        }
                    }
                } // end while(mixPlaying);
                // Teardown reverses setup: AECM is disabled, the native handle is freed, then the
                // track is flushed, stopped and released.
                enableNativeMixAecm(false);
                releaseNativeMixHandle();

                mixPlayer.flush();
                mixPlayer.stop();
                mixPlayer.release();
                Log.i(TAG, "stop mix player thread.");
            }
        }
    }


    /**
     * Holds the values from setJitterBuffer; mJBConfiged selects them over the defaults 120 and
     * 3000 when a player is created.
     */
    private static class JitterBufConfig {
        public int mJBInitDelay = 0;
        public int mJBCapacity = 0;
        public boolean mJBConfiged = false;
    }

    /**
     * VAD thresholds passed to each new player's AudioVadDetector; later changes apply only to
     * players created afterwards.
     */
    private static class VadConfig {
        public int mMuteThresMs = 1000;
        public int mVoiceThresMs = 200;
    }

    /**
     * 列表，最多存放20个说话人uid，sendSpeakerList方法发出给外部
     */
    private int[] mSpeakerListCache = new int[kSpeakerListMaxSize];

    IDataSource mDataSource;
    int maxPlayerCount = 0;
    /**
     * Per-uid player slots, sized from SdkConfig in start and used as the lock for every slot read
     * or write; null until start runs.
     */
    volatile AudioPlayer[] mPlayers = null;
    private JitterBufConfig mJitterBufConfig = new JitterBufConfig();
    private VadConfig mVadConfig = new VadConfig();

    private AudioIntefaces.IConnectionStatusRender mConnStatusRender;
    private AudioIntefaces.IOnPlayerChange mSpeakerChangeListener;

    /**
     * While true, onVoiceData ignores every frame. It is set by pause and by a failed AudioTrack,
     * and cleared by resume.
     */
    private volatile boolean mIsVoiceDiscarded = false;

    private volatile boolean mIsRunning = false;
    /**
     * Volume given to each newly created player and pushed to live players by setVolLevel.
     */
    private int mVolumeLevel = 0;
    private int mLastCodec = 0;

    /**
     * Voice-break accounting: the uptime of the last received frame, whether gaps are still
     * counted, and the count and total ms of gaps over kVoiceBrokenThreshold.
     */
    private long mLastVoiceRecvTs = 0;
    private boolean mVoiceBrokenChecking = true;
    private int mVoiceBrokenCount = 0;
    private int mVoiceBrokenTime = 0;
    int mUid;
    int mSid;

    /**
     * mixPlaying keeps the mix loop alive. mixPlayThread is non-null while a mix thread exists,
     * and startMixThread checks it to avoid starting a second one.
     */
    volatile boolean mixPlaying = false;
    volatile MixPlayThread mixPlayThread = null;
    int bufferSize = 0;
    /**
     * Buffers used by the mix thread: the input chunk references, the chunk being written and the
     * target of native mixing.
     */
    byte[][] inChunk;
    byte outChunk[];
    byte mixChunk[];

    /**
     * Created lazily by playRingtone and polled by the mix thread; stop drops the reference.
     */
    private AudioPlayer.RingtonePlayer mRingtonePlayer;
    private String storedSysDelayText;
    private int storedSysDelay;
    byte[] mStereoData;

    /**
     * 创建AudioPlayer时，设置IReqMissingPacket的监听
     */
    private final AudioPlayer.IReqMissingPacket kPacketMissHandler = new AudioPlayer.IReqMissingPacket() {
        @Override
        public void onReq(int seq, int dstUid) {
            // Builds a resend request for seq addressed to dstUid; nothing is sent when no data
            // source is set.
            byte[] reqData = MediaProto.toResendVoicePacket(dstUid, seq);
            if (mDataSource != null) {
                Log.d(TAG, "[audio-play]request missing pack:" + seq);
                mDataSource.sendVoiceData(ByteBuffer.wrap(reqData));
            }
        }
    };
    /**
     * 有丢包时，请求发送方的扩展包。 seq: 指示发的序列号。 dstUid: 指示发送方的uid
     * 封包后，通过mDataSource发送
     */
    private final AudioPlayer.IReqMissingPacket kPacketExMissHandler = new AudioPlayer.IReqMissingPacket() {
        @Override
        public void onReq(int seq, int dstUid) {
            // Unlike the plain handler, this request also carries the local uid and a fixed 1
            // before seq.
            byte[] requestData = MediaProto.toResendVoiceExPacket(mUid, dstUid, 1, seq);
            if (mDataSource != null) {
                Log.d(TAG, "[audio-play]request missing packEx:" + seq);
                mDataSource.sendVoiceData(ByteBuffer.wrap(requestData));
            }
        }
    };

    /**
     * 创建AudioPlayer，对peer接收端统计内容的打包
     */
    private AudioPlayer.IRSP2pStat kRSP2pStatHandler = new AudioPlayer.IRSP2pStat() {
        @Override
        public void onRSStat(Marshallable rsP2pStat, int dstUid) {

            // Capacity is the statistics payload size plus 22. The packet goes from this unit's
            // uid to dstUid within mSid, and is skipped without a data source.
            ByteBuffer bb = ByteBuffer.allocateDirect(22 + rsP2pStat.size());
            PMediaTransmissionData PBigVoiceSrFbk = new PMediaTransmissionData();
            PBigVoiceSrFbk.sid = mSid;
            PBigVoiceSrFbk.src = mUid;
            PBigVoiceSrFbk.dst = dstUid;

            if (mDataSource != null)
                mDataSource.send(PBigVoiceSrFbk.marshall(bb, rsP2pStat));

        }
    };

    /**
     * uid结束说话时(state 9)，从mSpeakerUids中移除，并发送说话人列表给外部
     */

    Set<Integer> mSpeakerUids = new HashSet<Integer>();
    /**
     * Other states are ignored. Removal and the list snapshot happen under one lock, so listeners
     * see the set as it is right after the change.
     */
    private final AudioPlayer.IStateChange kSpeakerChangeHandler = new AudioPlayer.IStateChange() {
        @Override
        public void stateChange(int uid, int state) {

            if (state == 9) {
                synchronized (mSpeakerUids) {
                    mSpeakerUids.remove(uid);
                    sendSpeakerList();
                }
            }
        }
    };
    /**
     * 静音时从mSpeakerUids中移除uid，有声音时加入uid，并发送说话人列表给外部
     */
    private final AudioVadDetector.IVadStateChange kVadStateChangeHandler = new AudioVadDetector.IVadStateChange() {

        // Each mute transition updates the set and republishes the whole list; adding a uid
        // already present or removing one that is absent still republishes.
        @Override
        public void onMute(int uid, boolean isMute) {

            if (isMute) {
                synchronized (mSpeakerUids) {
                    mSpeakerUids.remove(uid);
                    sendSpeakerList();
                }
            } else {
                synchronized (mSpeakerUids) {
                    mSpeakerUids.add(uid);
                    sendSpeakerList();
                }
            }
        }
    };

    /**
     * Callers hold the mSpeakerUids lock. The same cache array is passed every time along with a
     * count, so slots past the count keep older uids. A set larger than 20 is cut off in iteration
     * order, and an empty set sends a count of 0.
     */
    void sendSpeakerList() {

        if (mSpeakerChangeListener != null) {
            Iterator<Integer> it = mSpeakerUids.iterator();
            int i = 0;
            for (; it.hasNext() && i < kSpeakerListMaxSize; ++i) {
                mSpeakerListCache[i] = it.next();
            }
            mSpeakerChangeListener.onChange(mSpeakerListCache, i);
        }
    }

    /**
     * Both ids are handed to each new player and written into outgoing resend and statistics
     * packets.
     */
    public void setUidSid(int uid, int sid) {
        mUid = uid;
        mSid = sid;
    }

    @Override
    public void init(IDataSource dataSource, AudioIntefaces.IConnectionStatusRender connRttRender) {
        mDataSource = dataSource;
        mConnStatusRender = connRttRender;
        mVolumeLevel = 0;
    }

    @Override
    public void setSpeakerChangeListener(AudioIntefaces.IOnPlayerChange listener) {
        mSpeakerChangeListener = listener;
    }

    @Override
    public void start() {
        if (mIsRunning) {
            Log.i("yy-audio-play", "AudioPlayUnit#start AudioPlayUnit is already running");
            return;
        }

        mLastVoiceRecvTs = 0;
        mVoiceBrokenChecking = true;

        maxPlayerCount = SdkConfig.instance().getPlayerMaxCount();
        mPlayers = new AudioPlayer[maxPlayerCount];

        mIsRunning = true;
    }

    /**
     * Synchronized so concurrent onVoiceData and playRingtone calls cannot create two threads;
     * mixPlaying is set before the thread starts so its loop runs.
     */
    private synchronized  void startMixThread() {
        if (mixPlayThread != null) {
            Log.w("yy-audio-play", "Mix player is already running");
            return;
        }
        mixPlaying = true;
        mixPlayThread = new MixPlayThread();
        mixPlayThread.start();
    }

    @Override
    public void stop() {
        if (!mIsRunning) {
            Log.i("yy-audio-play", "AudioPlayUnit#stop AudioPlayUnit is not running");
            return;
        }
        mIsRunning = false;
        mVoiceBrokenChecking = false;

        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    mPlayers[i].release();
                    mPlayers[i] = null;
                }
            }
        }
        if (SdkConfig.instance().isMixerEnabled()) {
            mixPlaying = false;
            if (null != mixPlayThread) {
                try {
                    mixPlayThread.join();
                } catch (InterruptedException e) {
                }
                mixPlayThread = null;
            }
            enableNativeMixAecm(false);
        }

        synchronized (mSpeakerUids) {
            mSpeakerUids.clear();
        }
        mVolumeLevel = 0;
        mLastCodec = 0;
        mRingtonePlayer = null;
    }

    @Override
    public void onVoiceData(VoiceFrame pvf, boolean isExtend) {
        if (mIsVoiceDiscarded) {
            return;
        }
        if (!mIsRunning) {
            return;
        }

        long curTS = SystemClock.uptimeMillis();

        // Example: a previous frame at uptime 10000 and this one at 16500 leave a 6500 ms gap, so
        // the count rises by 1 and the time by 6500. The first frame after start only sets the
        // timestamp.
        if (mVoiceBrokenChecking && mLastVoiceRecvTs > 0 && curTS - mLastVoiceRecvTs > kVoiceBrokenThreshold) {
            mVoiceBrokenCount++;
            mVoiceBrokenTime += (curTS - mLastVoiceRecvTs);
        }
        mLastVoiceRecvTs = curTS;

        final int uid = pvf.fromUid;
        AudioPlayer player = null;
        int i;
        int index = -1;
        boolean isPlayerRelease = false;
        synchronized (mPlayers) {
            for (i = 0; i < mPlayers.length; i++) {
                if ((mPlayers[i] != null) && (mPlayers[i].getUid() == uid)) {
                    player = mPlayers[i];
                    index = i;
                    break;
                }
            }
            // On a codec change the slot is freed and the old player released outside the lock, so
            // a new player is built below. Otherwise the found player is acquired for the putData
            // at the end.
            if (player != null) {
                if (player.codec != pvf.codecType) {
                    Log.i("yy-audio-play", "codec changed from " + player.codec + " to " + pvf.codecType + " of uid " + uid);
                    isPlayerRelease = true;
                    mPlayers[index] = null;
                } else {
                    player.acquire();
                }
            }
        }
        if (isPlayerRelease) {
            player.release();
            player = null;
        }
        if (player == null) {
            // A frame with isRs set never creates a player; it is dropped unless the sender
            // already has one.
            if (pvf.isRs) {
                Log.i("yy-audio-play", "do not use rsPacket to create player");
                return;
            }

            int leastPlayerIndex = -1;
            long leastVoiceTimestamp = 0;
            boolean isPlayerFull = true;
            AudioPlayer oldestPlayer = null;
            synchronized (mPlayers) {
                // Scans for a free slot while tracking the player with the earliest last voice
                // timestamp.
                for (i = 0; i < mPlayers.length; i++) {
                    if (mPlayers[i] == null) {
                        isPlayerFull = false;
                        break;
                    }
                    long voiceTimestamp = mPlayers[i].getLastVoiceTimestamp();
                    if (leastVoiceTimestamp == 0 || voiceTimestamp < leastVoiceTimestamp) {
                        leastVoiceTimestamp = voiceTimestamp;
                        leastPlayerIndex = i;
                    }
                }
                // When all slots are full, a silent frame never evicts anyone, and the oldest
                // player is evicted only once its last voice is at least 5000 ms old. For example,
                // oldest at 20000 and now 24000 leaves 4000, so the frame is dropped.
                if (isPlayerFull) {
                    if (pvf.silence) {
                        return;
                    }
                    if (curTS - leastVoiceTimestamp < PLAYER_VOICE_INACTIVE_TIMEOUT) {
                        return;
                    }
                    oldestPlayer = mPlayers[leastPlayerIndex];
                    mPlayers[leastPlayerIndex] = null;
                }
            }
            if (isPlayerFull) {
                oldestPlayer.release();
            }
            player = new AudioPlayer(uid);
            player.setUidSid(mUid, mSid);
            // These defaults apply unless setJitterBuffer has been called.
            int initDelay = 120;
            int capacity = 3000;
            if (mJitterBufConfig.mJBConfiged) {
                initDelay = mJitterBufConfig.mJBInitDelay;
                capacity = mJitterBufConfig.mJBCapacity;
            }
            // If setup fails, the frame is dropped and no slot is taken.
            if (!player.setupPlayer(pvf.codecType, initDelay, capacity, isExtend, pvf.fnum)) {
                Log.e(TAG, "[audio-play]setup player failed.");
                return;
            }
            mLastCodec = pvf.codecType;

            // Extended senders get the extended resend handler plus the peer statistics handler;
            // other senders get the plain resend handler.
            if (isExtend) {
                player.setIReqMissingPacket(kPacketExMissHandler);
                player.setIRSP2pStat(kRSP2pStatHandler);
            } else {
                player.setIReqMissingPacket(kPacketMissHandler);
            }
            player.setHandler(kSpeakerChangeHandler);
            player.setConnectionStatusRender(mConnStatusRender);
            player.setVolume(mVolumeLevel);

            AudioVadDetector vadDetector = new AudioVadDetector(uid);
            vadDetector.setVadConfig(mVadConfig.mMuteThresMs, mVadConfig.mVoiceThresMs);
            vadDetector.setStateHandler(kVadStateChangeHandler);
            player.setVadDetector(vadDetector);

            // This acquire is the one matched by the release after putData.
            player.acquire();

            boolean insert = false;
            int playerCount = 0;
            synchronized (mPlayers) {
                // Fills the first free slot and counts occupied slots, the new one included;
                // another thread may have taken the freed slot since the scan above.
                for (i = 0; i < mPlayers.length; i++) {
                    if (mPlayers[i] != null) {
                        playerCount += 1;
                    } else if (!insert) {
                        mPlayers[i] = player;
                        playerCount += 1;
                        insert = true;
                    }
                }
            }
            if (!insert) {
                Log.w("yy-audio-play", "There is no slot to insert the player");
                player.release();
            }

            // A playerCount of 1 means this is the only player, which starts the mix thread when
            // none exists.
            if (SdkConfig.instance().isMixerEnabled()) {
                if (playerCount == 1 && mixPlayThread == null) {
                    startMixThread();
                }
            }

            player.play();
            Log.d(TAG, "[audio-play]player setup for uid:" + uid);
        }

        // Matches the acquire taken either at lookup or at creation.
        player.putData(pvf);
        player.release();
    }

    @Override
    public void onRSP2pStat(AudioRSP2pStat rsAck) {
        int uid = rsAck.uid;
        AudioPlayer player = null;
        int i;
        synchronized (mPlayers) {
            for (i = 0; i < mPlayers.length; i++) {
                if ((mPlayers[i] != null) && (mPlayers[i].getUid() == uid)) {
                    player = mPlayers[i];
                    player.acquire();
                    break;
                }
            }
        }
        if (player != null) {
            player.recvPeerRSStat(rsAck);
            player.release();
        }
    }

    @Override
    public int getWorstLinkLossRate() {
        int maxLoss = 0;
        int loss;
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    loss = mPlayers[i].getPeerLinkLossRate();
                    if (loss > maxLoss) {
                        maxLoss = loss;
                    }
                }
            }
        }
        return maxLoss;
    }

    /**
     * Resets the receive state of each live player; empty slots are skipped.
     */
    public void resetRSReceiver() {
        synchronized (mPlayers) {
            for (int i = 0; i < mPlayers.length; i++) {
                if (mPlayers[i] != null) {
                    mPlayers[i].resetRSRecv();
                }
            }
        }
    }

    @Override
    public void setJitterBuffer(int initDelay, int capacity) {
        mJitterBufConfig.mJBInitDelay = initDelay;
        mJitterBufConfig.mJBCapacity = capacity;
        mJitterBufConfig.mJBConfiged = true;
    }

    @Override
    public void setVadConfig(int muteDetectInMs, int voiceDetectInMs) {
        mVadConfig.mMuteThresMs = muteDetectInMs;
        mVadConfig.mVoiceThresMs = voiceDetectInMs;
    }

    @Override
    public void setVolLevel(int nVol) {
        Log.i(TAG, "[audio-play]setVolLevel nVol=" + nVol);
        mVolumeLevel = nVol;
        if (mIsRunning) {
            int i;
            AudioPlayer[] players = new AudioPlayer[maxPlayerCount];
            int playerCnt = 0;
            synchronized (mPlayers) {
                for (AudioPlayer player : mPlayers) {
                    if (player != null) {
                        player.acquire();
                        players[playerCnt++] = player;
                    }
                }
            }
            for (i = 0; i < playerCnt; i++) {
                players[i].setVolume(nVol);
                players[i].release();
            }
        }
    }

    @Override
    public void pause() {
        Log.w(TAG, "[audio-play]pause");
        mIsVoiceDiscarded = true;
    }

    @Override
    public void resume() {
        Log.w(TAG, "[audio-play]resume");
        mIsVoiceDiscarded = false;
    }

    @Override
    public int getPlayerSize() {
        int size = 0;
        if (!mIsRunning) {
            return size;
        }

        synchronized (mPlayers) {
            for (AudioPlayer audioPlayer : mPlayers) {
                if (audioPlayer != null) {
                    size += 1;
                }
            }
        }
        return size;
    }

    @Override
    public int getLastPlayerCodec() {
        return mLastCodec;
    }

    @Override
    public List<AudioPlayerStatsItem> getAudioPlayerStat() {
        List<AudioPlayerStatsItem> result = new ArrayList<AudioPlayerStatsItem>();
        if (!mIsRunning) {
            return result;
        }
        int i;
        AudioPlayer[] players = new AudioPlayer[maxPlayerCount];
        int playerCnt = 0;
        synchronized (mPlayers) {
            for (AudioPlayer audioPlayer : mPlayers) {
                if (audioPlayer != null) {
                    players[playerCnt++] = audioPlayer;
                    audioPlayer.acquire();
                }
            }
        }
        for (i = 0; i < playerCnt; i++) {
            AudioPlayer audioPlayer = players[i];
            AudioPlayerStatsItem statsItem = new AudioPlayerStatsItem();
            statsItem.uid = audioPlayer.getUid();
            statsItem.missingPackage = audioPlayer.getMissingPackage();
            statsItem.normalPackage = audioPlayer.getNormalPackage();
            result.add(statsItem);
            audioPlayer.release();
        }
        return result;
    }

    public int getVoiceBrokenTime() {
        return mVoiceBrokenTime;
    }

    public int getVoiceBrokenCount() {
        return mVoiceBrokenCount;
    }

    /**
     * Counts a trailing gap over 5000 ms that no later frame would close, and stops onVoiceData
     * from counting further gaps until the next start.
     */
    public void checkLastVoiceBroken() {
        mVoiceBrokenChecking = false;

        long curTS = SystemClock.uptimeMillis();
        if (mLastVoiceRecvTs > 0 && curTS - mLastVoiceRecvTs > kVoiceBrokenThreshold) {
            mVoiceBrokenCount++;
            mVoiceBrokenTime += (curTS - mLastVoiceRecvTs);
        }
    }

    @Override
    public void getVoiceStat(VoiceStat vstat) {
        vstat.reset();
        if (!mIsRunning) {
            return;
        }

        AudioPlayer firstPlayer;
        synchronized (mPlayers) {
            firstPlayer = mPlayers[0];
            if (firstPlayer == null) {
                return;
            }
            firstPlayer.acquire();
        }
        firstPlayer.getVoiceStat(vstat);
        firstPlayer.release();
    }

    /**
     * A false result makes the mix thread write silence for that chunk.
     */
    native boolean mix(int numInList, int numSilence, int sampleRate);

    native void createNativeMixHandle();

    native void enableNativeMixAecm(boolean enable);

    native void releaseNativeMixHandle();

    /**
     * Called with each chunk sent to the track and with the silent chunks used while priming.
     */
    native void processAecm(byte[] tempBuf, int readLen);

    public void playRingtone(byte[] pcmData, YYMediaService.IRingtoneCompletionListener listener) {
        // When not running, the listener completes immediately and the PCM is discarded.
        if (!mIsRunning) {
            Log.w(TAG, "Audio Play Unit not start, cannot play ringtone");
            if (listener != null) {
                listener.onCompletion();
            }
            return;
        }

        if (SdkConfig.instance().isMixerEnabled() && mixPlayThread == null) {
            startMixThread();
        }

        // Covers a disabled mixer, where no thread was started and mixPlaying is still false; the
        // listener completes at once.
        if (mixPlaying == false) {
            Log.v(TAG, "Mix player do not start, no need to store pcm data.");
            if (listener != null) {
                listener.onCompletion();
            }
            return;
        }
        // The ringtone player is created once and reused; queued PCM is picked up by the mix
        // thread on its next passes.
        if (mRingtonePlayer == null) {
            mRingtonePlayer = new AudioPlayer.RingtonePlayer();
        }
        mRingtonePlayer.put(pcmData, listener);
    }
}
