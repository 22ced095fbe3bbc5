/*
 * Bridges a channel session to the YYMedia engine. It creates the engine on a shared HandlerThread
 * and registers listeners whose callbacks are reposted through the provider's UI runner.
 * Connection, stream and protocol events are turned into State/Video updates and notifyResult
 * messages. Playback goes through playStreamsSafe: it records the first and second streams, asks
 * the engine with an indexed query whether each is open, and starts only the streams reported
 * closed when that answer arrives. App info sent before startMediaService prepares the engine is
 * queued and flushed after prepare, and every engine command carries an index from makeIdx.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Pair;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.media.IPInfo;
import com.duowan.mobile.media.YYMedia;
import com.duowan.mobile.media.YYMediaService;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ChannelProtoNative;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.CpuInfoUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most state here is read and written inside runnables posted through mProvider.runOnUI. Engine
 * and protocol callbacks hop onto that runner with post() before they touch State or the fields
 * below.
 */
class MediaProxy {

    private static final String TAG = "MediaProxyClearStreamsOnSetSidMar22D17H";

    /**
     * A no-op finish callback. It is the initial value of MediaFunctionCallFinishedListener's slot
     * and replaces null in setCallback, so onFinish always has a target.
     */
    private static Channel.FuncFinish nonFinish = new Channel.FuncFinish() {
        @Override
        public void run() { }
    };

    /**
     * This size is used whenever startVideo gets a zero width or zero height.
     */
    private static final int BASE_VIDEO_WIDTH = 480;
    private static final int BASE_VIDEO_HEIGHT = 360;
    /**
     * The delay is 6000 ms. VideoTimeout reposts itself with this delay between restart attempts.
     */
    private static final long VIDEO_TIMEOUT = TimeUnit.MILLISECONDS.toMillis(6000);

    /**
     * This processor receives protocol bytes that the engine writes through
     * mProtoProcessor.writeProto.
     */
    private final BizProcessor mProcessor;
    private ChannelResourceProvider mProvider;
    /**
     * Assigned in onStartChannel. Several methods dereference it without a check, so they require
     * onStartChannel to have run first; the mic and pub-text helpers read it into a local and
     * check for null.
     */
    private YYMedia mMedia;
    /**
     * Created lazily and reused by later onStartChannel calls until onStopChannel quits it and
     * sets it back to null.
     */
    private HandlerThread mThread;
    /**
     * Becomes true only when the audio connection reports status 901, and false on any other audio
     * status. onChangeSubSession does nothing while it is false.
     */
    private AtomicBoolean mMediaConnected = new AtomicBoolean(false);
    /**
     * Read only when audio connects. When it is true, voice data stays off even though State says
     * audio is on. Changing it does not switch voice by itself.
     */
    private volatile boolean mIsPhoneBusy = false;
    /**
     * Set by startMediaService and cleared by disconnectMedia. updateAppInfo uses it to choose
     * between calling the engine directly and queuing the call in mPendingAppInfoV1.
     */
    private boolean mIsPrepared = false;

    MediaProxy(BizProcessor processor, ChannelResourceProvider provider) {
        mProcessor = processor;
        mProvider = provider;
        YLog.info(TAG, "Stop traffic or not : depend on network type");
    }

    public void setPhoneBusy(boolean busy) {
        mIsPhoneBusy = busy;
    }

    /**
     * Logging only. It prints each stream of the current Video and whether the stream is playing.
     */
    private void printStreamPlayingStatus() {
        List<Video.Stream> s = current().video().streams();
        if (FP.empty(s)) {
            YLog.info(TAG, "No streams in video instance");
        } else {
            YLog.info(TAG, "printStreamPlayingStatus current apps size is %d", FP.size(current().video().apps()));
            for (Video.Stream e : s) {
                YLog.info(TAG, "stream %s status, playing %b", e, e.playing());
            }
        }
    }

    /**
     * Returns a log suffix: " - playing" for a playing stream, and an empty string for a null or
     * idle stream.
     */
    private String playing(Video.Stream s) {
        return s == null ? "" :
                (s.playing() ? " - playing" : "");
    }

    /**
     * Logs who owns the recorded main and sub streams, as used by switchVideo.
     */
    private void printVideoRecord() {
        Video.Stream fst = mFirst.get();
        Video.Stream snd = mSecond.get();
        YLog.info(TAG, "printVideo, mFirst = %s %s, snd = %s %s",
                getUser(fst), playing(fst),
                getUser(snd), playing(snd));
    }

    private State current() {
        return mProvider.current();
    }

    private void notifyResult(int msgId, Object...params) {
        mProvider.notifyResult(msgId, params);
    }

    /**
     * Each call builds a new YYMedia bound to the handler thread's looper and wires every listener
     * to it. The thread is started once and kept across calls while mThread is non-null.
     */
    public void onStartChannel(BizProcessor processor, Text text) {
        if (mThread == null) {
            mThread = new HandlerThread(Channel.class.getName());
            mThread.start();
        }
        mMedia = new YYMedia(YYMedia.MODE_CHANNEL, context(), mThread.getLooper());
        mMedia.setMediaReadyListener(mMediaMonitor);
        mMedia.setOnMediaErrorListener(mMediaErrorListener);
        mMedia.setOnVideoStreamNotifyListener(mVideoStreamMonitor);
        mMedia.setOnSpeakerChangeListener(new YYMedia.OnSpeakerChangeListener() {
            @Override
            public void onSpeakerChange(int[] uids) {
                // VOICE_RECEIVED is sent only when updateSpeakers reports that the speaker set
                // changed.
                if (current().updateSpeakers(FP.ref(uids))) {
                    notifyResult(Channel.Msg.VOICE_RECEIVED);
                }
            }
        });
        mMedia.setOnPubTextListener(text);
        mMedia.setOnVideoFunctionCallFinishedListener(mMediaDoneCallback);
        mMedia.setOnVideoStreamOpenStateListener(mVideoOpenStateListener);
        mMedia.setOnVideoUploadConnectListener(mVideoUploadConnectListener);
        // Lets the engine send protocol data through mProcessor and request session video info.
        mMedia.setProtoProcessor(mProtoProcessor);
    }

    /**
     * There is a single shared slot, so the last caller wins. Passing null restores the no-op
     * callback.
     */
    public void setFinishObserver(Channel.FuncFinish f) {
        mMediaDoneCallback.setCallback(f);
    }

    /**
     * Order matters here. The engine is disconnected (which also clears mIsPrepared), then
     * released, then the thread is quit. Setting mThread to null makes the next onStartChannel
     * create a fresh thread. This method requires a prior onStartChannel, because both fields are
     * dereferenced.
     */
    public void onStopChannel() {
        YLog.info(this, "disconnect and release media.");
        disconnectMedia();
        mMedia.release();
        mThread.quit();
        mThread = null;
    }

    private YYMedia.OnMediaConnectionStatusListener mMediaMonitor =
            new YYMedia.OnMediaConnectionStatusListener() {
        @Override
        public void onMediaConnectionStatusChange(final int status,
                                                  final int wparam,
                                                  final int appId) {
            // The status is handled on the UI runner, which is the thread onConnectionStatusChange
            // asserts it runs on.
            post(new Runnable() {
                @Override
                public void run() {
                    onConnectionStatusChange(status, wparam, appId);
                }
            });
        }

        private void onConnectionStatusChange(final int status,
                                              final int wparam,
                                              final int appId) {
            YLog.info(TAG, "media connect status=%d, wparam=%d, appId=%d",
                    status, wparam, appId);
            Helpers.assertMainThread("onMediaConnectionStatusChange");
            // appId 0 marks the audio connection. Any other appId is treated as a video
            // connection.
            final boolean isAudio = appId == 0;
            State cur = current();
            // Status 901 is the connected case, as the log text and the mMediaConnected update
            // both show.
            if (status == 901) {
                if (isAudio) {
                    int sid = cur.currentSid();
                    YLog.info(TAG, "Audio media connected, reset sub sid: %d", sid);
                    // When audio connects, the engine's sub sid is re-aligned with State and
                    // streams of other sids are stopped and dropped. Voice and pub-text switches
                    // are then re-applied from State, because the engine starts from its own
                    // defaults.
                    mMedia.resetSubSid(sid);
                    stopAndClearUnrelatedStreams(sid);
                    // Example: audio is on in State but the phone is busy. voiceOn becomes false,
                    // so voice data is switched off and the mute reason is logged.
                    boolean voiceOn = cur.isAudioOn() && !mIsPhoneBusy;
                    mMedia.switchVoiceData(voiceOn);
                    if (!voiceOn) {
                        YLog.info(TAG, "Switch voice data to mute for %B, %B",
                                cur.isAudioOn(), mIsPhoneBusy);
                    }
                    mMedia.switchPubText(cur.isTextOn());
                } else {
                    YLog.info(TAG, "Video media connectectd");
                    // Video connect and disconnect are both forwarded with the raw status, so
                    // listeners can tell them apart by its value.
                    notifyResult(Channel.Msg.VIDEO_MEIDA_STATUS_CHANGED, status);
                }
            } else {
                YLog.info(TAG, "%s media disconnected",
                        isAudio ? "Audio" : "Video");
                if (!isAudio) {
                    notifyResult(Channel.Msg.VIDEO_MEIDA_STATUS_CHANGED, status);
                }
            }
            // Only audio updates write this flag, so a video status does not override it.
            // onChangeSubSession relies on it.
            if (isAudio) {
                mMediaConnected.set(status == 901);
            }
        }
    };

    private YYMedia.OnVideoStreamNotifyListener mVideoStreamMonitor =
            new YYMedia.OnVideoStreamNotifyListener() {
        @Override
        public void onVideoStream(final int event,
                                  final long[] streamIds,
                                  final int cnt,
                                  final long userGroupId) {
            post(new Runnable() {
                @Override
                public void run() {
                    onVideoStreamEvent(event, streamIds, cnt, userGroupId);
                }
            });
        }

        // Dispatches stream events by code. Events that match none of 1006, -1006, 1007 or 1008
        // are logged and then ignored.
        private void onVideoStreamEvent(int event,
                                        long[] streamIds,
                                        int cnt,
                                        long userGroupId) {
            Helpers.assertMainThread("onVideoStreamEvent");
            // While State is invalid, every stream event is dropped, including stop events.
            if (!current().isValid()) {
                YLog.error(TAG, "Ignore event for current state is invalid.");
            } else {
                // A sid mismatch is only logged. The event is still processed below.
                if (current().currentSid() != Video.sidOf(userGroupId)) {
                    YLog.error(TAG, "sid inconsistent %d != %d",
                            current().currentSid(),
                            Video.sidOf(userGroupId));
                }

                YLog.info(TAG, "onVideoStream: event=%d, streams: [%s], count=%d, user group=%d",
                        event, TextUtils.join(",", FP.toList(streamIds)), cnt, userGroupId);
                printStreamPlayingStatus();

                // Codes 1006 and -1006 both carry a stream list. Their sign becomes addStreams'
                // fromMedia flag: positive codes come from the engine, and onVideoStreamNotify
                // feeds proxy notifications in as -1006.
                if (Math.abs(event) == 1006) {
                    YLog.info(this, "onVideoStream notify, streams count = %d, userGroupId = %d", cnt, userGroupId);
                    Video.AppInfo info = mProvider.current().video().currentApp();
                    if (info != null){
                        YLog.info(TAG, "onVideoStream: currentInfo 0: userGroupId:%d", info.userGroup());
                    }
                    // An empty list that names the current app's group means that group has
                    // stopped. Its stream ids are looked up from the recorded app and stopped. An
                    // empty list for any other group is ignored.
                    if (cnt == 0) {
                        if (info != null && info.userGroup() == userGroupId) {
                            // 存在流停了，流列表却是空的情况
                            // 此时应该取userGrop对应的streams，来调用onVideoStop
                            onVideoStop(getStreamIdByGroup(userGroupId), userGroupId);
                        } else {
                            YLog.warn(TAG, "onVideoStream: Do nothing, for no current app or usergroup inconsistent. info : %s", info);
                        }
                    } else if(cnt > 0) {
                        YLog.info(TAG, "onVideoStream, addStreams, %d streams", cnt);
                        addStreams(event > 0, streamIds, userGroupId);
                    }
                } else if (event == 1007) {
                    // A count mismatch is only logged. streamIds[0] is still read, so an empty
                    // array would throw ArrayIndexOutOfBoundsException here.
                    if (cnt != 1 || streamIds.length != 1) {
                        YLog.error(TAG, "contract broken, only 1 stream should be notified, but %d %d", cnt, streamIds.length);
                    }
                    YLog.info(this, "onVideoStream started : stream %d", streamIds[0]);
                    onStreamStart(streamIds[0], userGroupId);
                } else if (event == 1008) {
                    YLog.info(this, "onVideoStream stopped, cnt = %d, usergroup = %d", cnt, userGroupId);
                    if (cnt > 0) {
                        YLog.info(this, "onVideoStream stopped, %s", TextUtils.join(",", FP.toList(streamIds)));
                    }
                    Video.AppInfo info = current().video().currentApp();
                    if (info != null) {
                        if (info.userGroup() == userGroupId) {
                            YLog.info(TAG, "onVideoStream: currentInfo 1: userGroupId:%d", info.userGroup());
                            current().video().clearCurrentApp();
                        } else {
                            YLog.info(TAG, "onVideoStream user group not equals, current %d, incoming stopped %d", info.userGroup(), userGroupId);
                        }
                    } else {
                        YLog.warn(TAG, "onVideoStream, No current user group, incoming stopped user group %d", userGroupId);
                    }
                    onVideoStop(cnt == 0 ? getStreamIdByGroup(userGroupId) : streamIds, userGroupId);
                }
            }
        }
    };

    /**
     * Errors are forwarded at once, without post(), with the raw engine code.
     */
    private YYMedia.IMediaErrorListener mMediaErrorListener = new YYMedia.IMediaErrorListener() {
        @Override
        public void onError(int errorCode) {
            YLog.info(this, "Media error %s", errorCode);
            notifyResult(Channel.Msg.MEDIA_ERROR_NOTIFY, errorCode);
        }
    };

    /**
     * mFirst and mSecond hold the streams chosen for the main and sub view. They are set by
     * setVideoRecord, swapped by switchVideo(true), cleared by stopVideo, and read by pauseVideo
     * when it stops playback.
     */
    private AtomicReference<Video.Stream> mFirst = new AtomicReference<>();
    private AtomicReference<Video.Stream> mSecond = new AtomicReference<>();
    /**
     * A command counter that is only incremented, through makeIdx. It is never reset for the life
     * of this object.
     */
    private int mCommandIndex;
    private YYMedia.OnVideoUploadConnectListener mVideoUploadConnectListener =
            new YYMedia.OnVideoUploadConnectListener() {
        @Override
        public void onEvent(int appid, int event, int val) {
            YLog.info(TAG, "Video update event %d %d %d", appid, event, val);
        }
    };

    private YYMedia.ProtoTransmitor mProtoProcessor = new YYMedia.ProtoTransmitor() {

        @Override
        public boolean writeProto(byte[] data) {
            // Returns false, and writes nothing, when the data or the processor is null.
            if (data != null && mProcessor != null) {
                YLog.info(this, "write Proto data by Media Core");
                mProcessor.writeProto(data);
                return true;
            }
            return false;
        }

        @Override
        public boolean readProto(byte[] data) {
            YLog.error(this, "readProto called, not implemented.");
            return false;
        }

        @Override
        public boolean writeGetSessionVideoInfo(int appid) {
            // Builds a session-video-info request for the app and sends it through writeProto
            // above. It returns true whether or not that write happened.
            byte[] info = ChannelProtoNative.toGetSessionVideoInfo(appid);
            YLog.info(TAG, "writeGetSessionVideoInfo");
            writeProto(info);
            return true;
        }
    };

    /**
     * A single finish listener shared by all engine function calls. setFinishObserver decides
     * which callback it forwards to.
     */
    private MediaFunctionCallFinishedListener mMediaDoneCallback
            = new MediaFunctionCallFinishedListener();

    /**
     * Receives answers to queryIfVideoOpen and passes them to the matching PendingOpenTask by
     * command index.
     */
    private MediaVideoOpenStateListener mVideoOpenStateListener
            = new MediaVideoOpenStateListener();

    /**
     * Its elapse() times how long a stream takes to start. onStreamStart removes it from the
     * runner and resets it.
     */
    private VideoTimeout mVideoTimeout = new VideoTimeout();
    /**
     * Holds ids of streams that need a sub-view switch once they start. PendingOpenTask.playStream
     * adds them when toSwitch is set, and onStreamStart removes them and switches.
     */
    private CopyOnWriteArraySet<Long> mRevSet = new CopyOnWriteArraySet<>();
    /**
     * Holds the pending open-state queries. Task equality is by index, so the set keeps at most
     * one task per command index.
     */
    private CopyOnWriteArraySet<PostQueryStateTask> mPostQueryStateTasks = new CopyOnWriteArraySet<>();
    /**
     * Records the traffic decision made by the last pauseVideo. resumeVideo reads it to choose
     * between reopening the streams and a plain engine resume.
     */
    private boolean mSaveTrafficWhenPause = false;
    /**
     * Toggled on every engine switchSubView call. It is only logged here.
     */
    private boolean mIsSubViewSwitched = false;
    // Set when streams were stopped passively; cleared when the video is resumed.
    private boolean mWasPausedPassively = false;
    /**
     * Holds app info updates made while the engine is unprepared. They are replayed in order by
     * flushPendingUpdateAppInfo.
     */
    private List<AppInfoV1> mPendingAppInfoV1 = new ArrayList<AppInfoV1>();

    // Handler/Runnable operations
    private void post(Runnable runnable) {
        // post, postDelayed and remove delegate straight to the provider's UI runner. remove
        // cancels a runnable posted earlier.
        mProvider.runOnUI(runnable);
    }

    private void postDelayed(Runnable runnable, long delayMillis) {
        mProvider.runDelayedOnUI(runnable, delayMillis);
    }

    private void remove(Runnable runnable) {
        mProvider.removeInUI(runnable);
    }

    // utils methods

    private String getUser(Video.Stream s) {
        // A null stream yields null, which the log format prints as "null".
        return s == null ? null : getUser(s.stream());
    }

    private String getUser(long streamId) {
        // Example: if uid 42 maps to a known user name, the result is that name followed by
        // "(42)". Otherwise it is just "42".
        int uid = Video.uidOf(streamId);
        String username = Helpers.getUserByUid(uid);
        return username != null ? username + "(" + uid + ")" : String.valueOf(uid);
    }

    private Context context() {
        return ServiceConfig.getInstance().context();
    }

    /**
     * Marks the video PLAYING and makes the stream's group the current app. The notification
     * depends on the state before this call: a paused video sends VIDEO_RESUME_NOTIFY, and any
     * other state sends VIDEO_START_NOTIFY with the root sid and the group's app id.
     */
    private void onStreamStart(long stream, long userGroup) {
        YLog.info(TAG, "Video Start in %d [millis], stream: %s",
                mVideoTimeout.elapse(),
                Video.Stream.toString(stream, userGroup));
        YLog.info(TAG, "onStreamStart, stream = %s", getUser(stream));
        // The old state is captured before setState overwrites it, so the resume-versus-start
        // choice below still sees it.
        Video.State oldState = mProvider.current().video().state();
        current().video().setState(Video.State.PLAYING);
        current().video().setCurAppByGroupId(userGroup);

        // Only streams queued by PendingOpenTask with toSwitch trigger a switch, and each queued
        // id triggers it once. switchVideo(false) leaves mFirst and mSecond as they were.
        if (mRevSet.remove(stream)) {
            YLog.info(TAG, "onStreamStart, switchVideo");
            switchVideo(false);
        } else {
            YLog.info(TAG, "onStreamStart, no switch");
        }

        // Cancels any pending timeout run and restarts its clock, so elapse() measures from this
        // start.
        remove(mVideoTimeout);
        mVideoTimeout.reset();
        if (Video.isPauseState(oldState)) {
            notifyResult(Channel.Msg.VIDEO_RESUME_NOTIFY);
            YLog.info(this, "notify video resume");
        } else {
            notifyResult(Channel.Msg.VIDEO_START_NOTIFY,
                    current().rootSid(), Video.appOf(userGroup));
            YLog.info(this, "notify video start");
        }
    }

    /**
     * Normalises the pair before playing. Example: (null, B) becomes (B, null), and (A, A) becomes
     * (A, null). With no stream left, nothing happens. Otherwise every other current stream is
     * stopped first, then the pair is played in the given order with no view switch.
     */
    void playStreamsCustom(Video.Stream s1, Video.Stream s2) {
        if (s1 == null && s2 != null) {
            s1 = s2;
            s2 = null;
        }
        if (s1 != null && s2 != null) {
            if (s1.equals(s2)) {
                s2 = null;
            }
        }
        int count = 0;
        if (s1 != null) {
            ++count;
        }
        if (s2 != null) {
            ++count;
        }
        if (count == 0) {
            YLog.info(TAG, "No streams to be played customly.");
        } else {
            YLog.info(TAG, "play stream custom %s, %s", s1, s2);
            List<Video.Stream> toBePlayedStreams = new ArrayList<>();
            toBePlayedStreams.add(s1);
            if (s2 != null) {
                toBePlayedStreams.add(s2);
            }
            List<Video.Stream> toBeStoppedStreams = current().video().streams();
            toBeStoppedStreams.removeAll(toBePlayedStreams);
            stopStreams(toBeStoppedStreams);
            playStreamsSafe(s1, s2, false);
        }
    }

    void queryStreamState(List<Video.Stream> streams) {
        if (FP.empty(streams)) return;

    }

    /**
     * Picks up to two streams with video.take(2) and plays them. When the video is reversed, the
     * pair is swapped back and a sub-view switch may be requested so the views match the new
     * order.
     */
    private void playStreamsSafe() {
        Video video = current().video();
        YLog.info(TAG, "playStreamsSafe : video.apps.size = %d", video.apps().size());

        List<Video.Stream> tops = video.take(2);
        Video.Stream fst = FP.first(tops);
        Video.Stream snd = FP.second(tops);
        YLog.info(TAG, "playStreamsSafe : take, fst = %s, snd = %s", getUser(fst), getUser(snd));

        boolean toSwitch = false;
        if (video.reversed()) {
            Video.Stream tmp = fst;
            fst = snd;                  // swap to 再次逆序
            snd = tmp;
            // A switch is requested in two cases. First, the new first stream is idle while the
            // second already plays. Second, both play as distinct streams, a record exists, and
            // the new first is not the same object as the recorded first.
            if (fst != null && !fst.playing() && snd != null && snd.playing()) {
                toSwitch = true;
            } else if (fst != null && fst.playing() && snd != null && snd.playing() && !FP.eq(fst, snd)) {
                Video.Stream first = mFirst.get();
                Video.Stream second = mSecond.get();
                if (first != null && second != null && fst != first) {
                    toSwitch = true;
                }
            }
        }
        // This fallback runs when take() returns nothing. A single stream is used as the first.
        // Several streams with no decided order send a failure carrying the list and stop here.
        // With no streams, null streams go on, which records nothing playable and issues no query.
        if (fst == null && snd == null) {
            List<Video.Stream> streams = video.streams();
            int size = FP.size(streams);
            if (size == 1) {
                fst = streams.get(0);
                YLog.info(this, "correct video stream got : %d", fst.stream());
            } else if (size > 1) {
                printStreamPlayingStatus();
                YLog.error(this, "Failed to start video stream, cannot arrange order, to ask user.");
                notifyResult(Channel.Msg.VIDEO_START_FAIL_FOR_STREAMS_ORDER_UNDECIDED, streams);
                return;
            }
        }

        // These sid checks only log. A stream from another sid is still played.
        checkStreamBelongToCurrentSid(fst);
        checkStreamBelongToCurrentSid(snd);
        playStreamsSafe(fst, snd, toSwitch);
    }

    private void checkStreamBelongToCurrentSid(Video.Stream stream) {
        if (stream != null) {
            int sid = current().currentSid();
            if (Video.sidOf(stream.userGroup()) != sid) {
                // verify the stream belongs to current sid
                YLog.error(TAG, "Play Stream Error stream %s NOT belong to curret sid %d", stream, sid);
            } else {
                YLog.info(TAG, "stream %s belong to curret sid %d", stream, sid);
            }
        }
    }

    /**
     * Records the pair, and switches at once if a switch is requested and both streams already
     * play. It then sends one queryIfVideoOpen per distinct stream, each with a fresh index, and
     * registers a PendingOpenTask for it. Playback itself starts later, in PendingOpenTask, for
     * streams the engine reports closed.
     */
    private void playStreamsSafe(Video.Stream fst, Video.Stream snd, boolean toSwitch) {
        setVideoRecord(fst, snd);
        YLog.info(TAG, "fst=%s, snd=%s", fst, snd);
        if (toSwitch) {
            if (fst != null && fst.playing() && snd != null && snd.playing()) {
                switchVideo(false);
            }
        }

        // count is the number of distinct non-null streams. Example: fst = A and snd = A gives 1,
        // and the second query is skipped. Tasks only log the count.
        int count = 0;
        if (fst != null) {
            ++count;
        }
        if (snd != null && !FP.eq(fst, snd)) {
            ++count;
        }
        if (fst != null) {
            long index = makeIdx();
            mMedia.queryIfVideoOpen(index, fst.stream(), fst.userGroup());
            PendingOpenTask firstPending = new PendingOpenTask(index, fst, toSwitch, 0, count);
            mPostQueryStateTasks.add(firstPending);
        }
        if (snd != null && !FP.eq(fst, snd)) {
            long index = makeIdx();
            mMedia.queryIfVideoOpen(index, snd.stream(), snd.userGroup());
            PendingOpenTask secondPending = new PendingOpenTask(index, snd, toSwitch, 1, count);
            mPostQueryStateTasks.add(secondPending);
        }
    }

    /**
     * When no video device is allocated, the provider restarts video. Otherwise the engine is
     * resumed if the streams were paused passively or force is set, the passive flag is cleared,
     * and the streams are re-chosen and queried.
     */
    public void nextVideo(boolean force) {
        Video video = current().video();
        Video.State state = video.state();
        YLog.info(TAG, "play next video, state = %s, streams: [%s]",
                state,
                TextUtils.join(",", video.streams()));
        if (!video.allocated()) {
            mProvider.restartVideo(force);
        } else {
            if (mWasPausedPassively || force) {
                YLog.info(TAG, "resume video for it was paused %B, force %B", mWasPausedPassively, force);
                if (mWasPausedPassively) {
                    mWasPausedPassively = false;
                }
                mMedia.resumeVideo(makeIdx());
            }
            playStreamsSafe();
        }
    }

    /**
     * Returns true when Wi-Fi is not active. Only a call with recordStrategy set stores the answer
     * for a later resume.
     */
    private boolean shouldSaveTrafficWhenPause(boolean recordStrategy) {
        boolean save = !NetworkUtils.isWifiActive();
        if (recordStrategy) {
            mSaveTrafficWhenPause = save;
        }
        return save;
    }

    private boolean needOpenStreamWhenResume() {
        return mSaveTrafficWhenPause;
    }

    /**
     * Repeated calls while paused are ignored. On Wi-Fi the engine is paused. Otherwise the
     * recorded streams are stopped, so resumeVideo must reopen them. f.index() is used as the
     * command index, so f must be non-null.
     */
    public void pauseVideo(Channel.FuncFinish f) {
        Video video = current().video();
        YLog.info(TAG, "pauseVideo, current state = %s", video.state());
        if (Video.isPauseState(video.state())) {
            YLog.warn(TAG, "Repeated calling of pauseVideo ignored.");
            return;
        }
        video.setState(Video.State.PAUSED);
        if (!shouldSaveTrafficWhenPause(true)) {
            YLog.info(TAG, "call YYMedia.pauseVideo");
            mMedia.pauseVideo(f.index());
        } else {
            Video.Stream firstStream = mFirst.get();
            if (firstStream != null) {
                if (firstStream.playing()) {
                    mMedia.stopVideoPlayback(f.index(), firstStream.stream(), firstStream.userGroup());
                    firstStream.stop();
                    YLog.info(TAG, "call stopVideoPlayback for %s", firstStream);
                }
            }
            Video.Stream secondStream = mSecond.get();
            if (secondStream != null) {
                if (secondStream.playing()) {
                    mMedia.stopVideoPlayback(f.index(), secondStream.stream(), secondStream.userGroup());
                    secondStream.stop();
                    YLog.info(TAG, "call stopVideoPlayback for %s", secondStream);
                }
            }
        }
    }

    /**
     * f is not used. The engine receives the current wall-clock time and the current app id.
     */
    public void updateRtt(Channel.FuncFinish f) {
        YLog.info(TAG, "updateRtt");
        mMedia.updateRtt(System.currentTimeMillis(), mProvider.current().appId());
    }

    public void resumeVideo() {
        Video video = current().video();
        YLog.info(TAG, "resumeVideo, video.allocated = %b", video.allocated());
        if (!video.allocated()) {
            YLog.error(TAG, "resumeVideo called but video not allocated.");
            return;
        }
        // On the reopen path the state is not set here. onStreamStart later sees the PAUSED state
        // and sends VIDEO_RESUME_NOTIFY. The direct path sets PLAYING and notifies at once.
        if (needOpenStreamWhenResume()) {
            YLog.info(TAG, "resumeVideo by reopen streams");
            playStreamsSafe();
        } else {
            YLog.info(TAG, "resumeVideo by YYMedia.resumeVideo");
            mMedia.resumeVideo(makeIdx());
            video.setState(Video.State.PLAYING);
            notifyResult(Channel.Msg.VIDEO_RESUME_NOTIFY);
        }
    }

    /**
     * Stops every playing stream and releases the device if one is allocated, with f as its finish
     * observer. A reversed video is reversed back. Then it decides whether to send a stop
     * notification.
     */
    public void stopVideo(Channel.FuncFinish f) {
        YLog.info(TAG, "stop video");
        Video v = current().video();
        v.setState(Video.State.STOPPED);
        // userGroup ends as the group of the last playing stream found, or stays 0 when no stream
        // was playing.
        long userGroup = 0;
        mFirst.set(null);
        mSecond.set(null);
        for (Video.Stream s : v.streams()) {
            if (s.playing()) {
                YLog.info(TAG, "stopVideo, stopVideoPlayback, s = %s", s);
                mMedia.stopVideoPlayback(makeIdx(), s.stream(), s.userGroup());
                s.stop();
                userGroup = s.userGroup();
            }
        }
        YLog.info(TAG, "userGroup=%d, hasVideo=%B", userGroup, v.hasVideo());
        if (v.allocated()) {
            YLog.info(TAG, "release video device");
            setFinishObserver(f);
            mMedia.releaseVideoDevice(f.index());
            v.release();
        }
        if (v.reversed()) {
            v.reverse();
        }
        // Example: no stream was playing but video exists, so no notification is sent. When
        // something played, the notification carries that group's app id. When no video exists at
        // all, it carries 0.
        if (userGroup != 0 || !v.hasVideo()) {
            int i = userGroup == 0 ? 0 : Video.appOf(userGroup);
            YLog.info(TAG, "notify video stop");
            notifyResult(Channel.Msg.VIDEO_STOP_NOTIFY, current().rootSid(), i);
        }
    }

    /**
     * false selects split display, and mergeVideo passes true for merged display.
     */
    public void splitVideo() {
        mMedia.setSubViewDisplayMode(makeIdx(), false);
    }

    public void mergeVideo() {
        mMedia.setSubViewDisplayMode(makeIdx(), true);
    }

    public void switchVideo() {
        YLog.info(TAG, "switchVideo with true");
        switchVideo(true);
        printVideoRecord();
    }

    /**
     * The engine sub-view is always switched. The recorded pair is swapped only when update is
     * true; the internal callers onStreamStart and playStreamsSafe pass false.
     */
    private void switchVideo(boolean update) {
        mMedia.switchSubView(makeIdx());
        mIsSubViewSwitched = !mIsSubViewSwitched;
        YLog.info(TAG, "IsSubViewSwitched %B", mIsSubViewSwitched);
        if (update) {
            Video.Stream fst = mFirst.get(), snd = mSecond.get();
            mFirst.set(snd);
            mSecond.set(fst);
        }
    }

    /**
     * Playback is disconnected first, then the mic is stopped if it is open.
     */
    void stopMedia() {
        YLog.info(TAG, "stop media service");
        stopPlay();
        stopMic();
    }

    /**
     * Drops the cached stream notify and all pending open queries. Answers that arrive later for
     * those indexes match no task and are ignored.
     */
    void clearCacheData() {
        mPendingStreamNotify = null;
        mPostQueryStateTasks.clear();
    }

    /**
     * Refused for a guest login, an invalid State, or a mic that is already OPEN. This method
     * starts the recorder but does not change State's mic value itself.
     */
    boolean startMic() {
        boolean started = true;
        State cur = current();
        boolean isGuestLogin = YService.getConnectManager().isGuestLogin();
        boolean valid = cur.isValid();
        boolean isOpen = cur.mic() == State.Mic.OPEN;
        if (!isGuestLogin && valid && !isOpen) {
            onStartMic();
        } else {
            YLog.error(TAG, "failed to start Mic for guest login : %b, state valid %b, mic state %s", isGuestLogin, valid, cur.mic());
            started = false;
        }
        return started;
    }

    /**
     * Returns true only when a valid State had the mic OPEN and the recorder was stopped.
     */
    boolean stopMic() {
        boolean stopped = false;
        if (current().isValid() &&
                current().mic() == State.Mic.OPEN) {
            onStopMic();
            stopped = true;
        }
        return stopped;
    }

    /**
     * With a valid State it unlocks Wi-Fi and disconnects. With an invalid State it only logs when
     * the engine is still marked prepared.
     */
    private void stopPlay() {
        if (current().isValid()) {
            YLog.info(TAG, "Stop media playback");
            NetworkUtils.unlockWifi();
            disconnectMedia();
        } else if (mIsPrepared) {
            YLog.error(this, "Inconsistent state : current invalid but media connected");
        }
    }

    /**
     * Clearing mIsPrepared makes later updateAppInfo calls queue until the next startMediaService.
     */
    private void disconnectMedia() {
        mMedia.disconnect();
        mIsPrepared = false;
    }

    public void setOnPubTextListener(Text text) {
        // Reading the field once into a local keeps the null check and the call on the same
        // instance.
        YYMedia media = mMedia;
        if (media != null) {
            media.setOnPubTextListener(text);
        } else {
            YLog.error(TAG, "setOnPubTextListener(%s) failed, for media not started or already closed.", text);
        }
    }

    public void onStopMic() {
        YYMedia media = mMedia;
        if (media != null) {
            media.stopRecorder();
            media.stopSendP2pPing3();
        } else {
            YLog.error(TAG, "Already closed or not started.");
        }
    }

    public void onStartMic() {
        YYMedia media = mMedia;
        if (media != null) {
            // The ping starts before the recorder, and onStopMic stops them in the reverse order.
            media.startSendP2pPing3();
            media.startRecorder();
        } else {
            YLog.error(TAG, "Failed to start Mic for YMedia already closed or not started.");
        }
    }

    /**
     * Merges a stream list for one user group into Video. A weak CPU only triggers
     * VIDEO_NOT_CAPABLE and processing continues. A group from another sid is dropped. Expired
     * streams returned by addAll are stopped. SESSION_VIDEO_STREAM_NOTIFY is sent when streams
     * were added or the group needs a refresh.
     */
    private void addStreams(boolean fromMedia,
                            long[] streamId,
                            long userGroup) {
        State cur = current();
        if (!CpuInfoUtils.powerfulCpuDevice()) {
            YLog.info(TAG, "NOT capable for video");
            notifyResult(Channel.Msg.VIDEO_NOT_CAPABLE);
        }
        YLog.info(TAG, "video: add streams: %s, user-group: %d",
                TextUtils.join(",", FP.toList(streamId)),
                userGroup);

        if (Video.sidOf(userGroup) != cur.currentSid()) {
            YLog.warn(TAG, "inconsistent sid(userGroup)=%d, cur sid=%d",
                    Video.sidOf(userGroup), cur.currentSid());
        } else {
            // The source recorded here is what OnSessionVideoStreamNotify checks before it handles
            // a notify directly.
            cur.video().setSource(fromMedia);
            List<Video.Stream> expiredStreams = new ArrayList<>();
            int addedCount = cur.video().addAll(streamId, userGroup, expiredStreams);
            YLog.info(TAG, "onVideoStream, from media %b, added %d streams from streams: [%s]",
                    fromMedia,
                    addedCount,
                    TextUtils.join(",", FP.toList(streamId)));
            stopStreams(expiredStreams);
            boolean needNotify = wasAnyStreamsStopped(streamId, userGroup, cur);
            YLog.info(TAG, "onVideoStream, streams added count %d, need notify %b", addedCount, needNotify);
            // An empty list stops the group's recorded streams instead of notifying.
            if (FP.empty(streamId)) {
                onVideoStop(getStreamIdByGroup(userGroup), userGroup);
            } else if (addedCount <= 0 && !needNotify) {
                YLog.info(TAG, "onVideoStream : no streams added : count == %d, from streams %s", addedCount, streamId);
            } else {
                YLog.info(TAG, "onVideoStream, notify SESSION_VIDEO_STREAM_NOTIFY %s", cur.video().streams());
                notifyResult(Channel.Msg.SESSION_VIDEO_STREAM_NOTIFY, cur.video().streams());
            }
        }
    }

    /**
     * Returns true when the group's app reports stopped, or when any incoming id already appears
     * among that app's streams. It returns false when the app is unknown. The break only leaves
     * the inner loop.
     */
    private boolean wasAnyStreamsStopped(long[] streams, long userGroup, State cur) {
        boolean needNotify = false;
        Video.AppInfo tmpApp = cur.video().getApp(Video.appOf(userGroup));
        if (tmpApp == null) {
            YLog.info(TAG, "no AppInfo for user group %d", userGroup);
            needNotify = false;
        } else if (tmpApp.stopped()) {
            needNotify = true;
            YLog.info(TAG, "need to notify for app was stopped : %s", tmpApp);
        } else {
            for (long s : streams) {
                for (Video.Stream e : tmpApp.streams()) {
                    if (s == e.stream()) {
                        needNotify = true;
                        YLog.info(TAG, "need to notify for stream %s was stopped", e);
                        break;
                    }
                }
            }
        }
        return needNotify;
    }

    /**
     * Collects the stream ids of every app whose appId equals the group's app id. It returns an
     * empty array, never null, when nothing matches.
     */
    private long[] getStreamIdByGroup(long userGroupId) {
        List<Long> streams = new ArrayList<>();
        List<Video.AppInfo> apps = current().video().apps();
        if (!FP.empty(apps)) {
            for (Video.AppInfo app : apps) {
                if (app.appId == Video.appOf(userGroupId)) {
                    for (Video.Stream s : app.streams()) {
                        streams.add(s.stream());
                    }
                }
            }
        }
        long[] ls;
        if (!FP.empty(streams)) {
            ls = new long[streams.size()];
            for (int i = 0; i < streams.size(); ++i) {
                ls[i] = streams.get(i);
            }
        } else {
            ls = new long[0];
        }
        return ls;
    }

    /**
     * Stops each stream locally and in the engine. Then, if no recorded stream is still playing,
     * it sends one VIDEO_STOP_NOTIFY per distinct app id. Example: streams from apps 3, 3 and 5
     * give notifications for 3 and 5. An empty input sends none.
     */
    private void stopStreams(Collection<Video.Stream> streams) {
        if (Helpers.isDebuggable() && !streams.isEmpty()) {
            YLog.info(TAG, "stop streams: [%s]", TextUtils.join(",", streams));
        }
        for (Video.Stream s : streams) {
            s.stop();
            mMedia.stopVideoPlayback(makeIdx(), s.stream(), s.userGroup());
            YLog.info(TAG, "stopVideoPlayback stream %s", s);
        }

        int sid = current().rootSid();
        Video video = current().video();
        List<Video.Stream> cachedStreams = video.streams();
        if (FP.empty(cachedStreams) ||
                !Video.Stream.existsPlaying(cachedStreams)) {
            Set<Integer> set = new HashSet<>();
            for (Video.Stream s : streams) {
                set.add(Video.appOf(s.userGroup()));
            }
            for (Integer e : set) {
                YLog.info(this, "stopStreams appId %d", e);
                notifyResult(Channel.Msg.VIDEO_STOP_NOTIFY, sid, e);
            }
        }
    }

    /**
     * Stops the listed ids, or the whole group when the list is empty. When nothing is left, the
     * state returns to NONE only if canAutoPlay allows it, so a user pause or stop is kept.
     * VIDEO_STOP_NOTIFY is sent once no stream remains.
     */
    private void onVideoStop(long[] streams, long userGroup) {
        Video video = current().video();
        for (long stream : streams) {
            video.stop(stream, userGroup);
            mMedia.stopVideoPlayback(makeIdx(), stream, userGroup);
            YLog.info(TAG, "onVideoStop stop stream %s, userGroup %d", stream, userGroup);
        }
        boolean allStopped = false;
        if (FP.empty(streams)) {
            video.stop(userGroup);
        }
        if (video.empty()) {
            Video.State oldState = video.state();
            allStopped = true;
            YLog.info(TAG, "not any streams, state is %s", oldState);
            if (Video.canAutoPlay(video.state())) {
                video.setState(Video.State.NONE);
                YLog.info(TAG, "not any streams, and not paused or stopped by user, so set state to NONE");
            }
        }

        int rootSid = current().rootSid();
        YLog.info(this, "onVideoStop user group %d", userGroup);
        // Removes the stopped ids from the list returned by streams() before checking whether any
        // recorded stream still plays.
        if (!FP.empty(streams)) {
            List<Video.Stream> recorded = video.streams();
            for (long e : streams) {
                Video.Stream.removeIfContains(recorded, e);
            }
            if (!allStopped && Video.Stream.existsPlaying(recorded)) {
                allStopped = false;
            }
        }
        // A disagreement between the two emptiness checks is only logged. Either one being true
        // still leads to the notification below.
        if (allStopped != video.empty()) {
            YLog.warn(this, "video stream data inconsistent : all stopped %b, video empty %b", allStopped, video.empty());
        }
        if (allStopped || video.empty()) {
            notifyResult(Channel.Msg.VIDEO_STOP_NOTIFY,
                    rootSid, Video.appOf(userGroup));
            YLog.info(this, "Notify stop for no stream is still being played.");
        } else {
            YLog.info(this, "Do not notify stop for there is at least one stream still being played.");
        }
    }

    /**
     * Pauses the engine and marks the pause as passive, so the next nextVideo resumes the engine.
     * It then stops every stream. The STOPPED state is set only on request.
     */
    public void stopStreams(boolean setAsStopState) {
        Video v = current().video();
        if (setAsStopState) {
            v.setState(Video.State.STOPPED);
        }
        mMedia.pauseVideo(makeIdx());
        mWasPausedPassively = true;
        stopStreams(v.streams());
    }

    public void updateAppInfo(Video.AppInfo app) {
        updateAppInfo(app.appId, app.userGroupId, app.servers, app.frontFlag);
    }

    /**
     * While the engine is prepared, the update goes straight to it. Otherwise it is queued and
     * replayed after the next prepare.
     */
    public void updateAppInfo(int appId, long userGroup, List<IPInfo> servers, int flag) {
        if (mIsPrepared) {
            mMedia.updateAppInfo(makeIdx(), appId, userGroup, servers, flag);
        } else {
            AppInfoV1 a = new AppInfoV1();
            a.appId = appId;
            a.userGroup = userGroup;
            a.servers = servers;
            a.flag = flag;
            mPendingAppInfoV1.add(a);
            YLog.info(TAG, "pended update appinfo %s", a);
        }
    }

    /**
     * Replays the queued updates in insertion order, each with a new index, then empties the
     * queue.
     */
    private void flushPendingUpdateAppInfo() {
        YLog.info(TAG, "flush %d pending update app info", mPendingAppInfoV1.size());
        for (AppInfoV1 e : mPendingAppInfoV1) {
            mMedia.updateAppInfo(makeIdx(), e.appId, e.userGroup, e.servers, e.flag);
            YLog.info(TAG, "flush pending update app info %s", e);
        }
        mPendingAppInfoV1.clear();
    }

    /**
     * Returns whether any video exists, whether or not playback was attempted. An allocated device
     * goes through nextVideo(true). Otherwise the device is created, display mode is set, streams
     * are queried, and the device is marked allocated with its size.
     */
    boolean startVideo(int width, int height, String msg, int mode) {
        Video video = current().video();
        boolean hasVideo = video.hasVideo();
        // Example: width 0 with height 720 becomes 480x360, because either zero replaces both
        // values.
        if (width == 0 || height == 0) {
            Pair<Integer, Integer> p = getVideoWidthHeigh(BASE_VIDEO_WIDTH, BASE_VIDEO_HEIGHT);
            width = p.first;
            height = p.second;
        }
        YLog.info(TAG, "startVideo, msg = %s, hasVideo = %b", msg, hasVideo);
        if (!hasVideo) {
            YLog.warn(TAG, "no video stream for playing");
        } else {
            if (video.allocated()) {
                nextVideo(true);
            } else {
                YLog.info(TAG, "startVideo, msg = %s", msg);
                YLog.info(TAG, "create video device, mode = %d", mode);

                mMedia.createVideoDevice(makeIdx(), width, height, mode, 0);
                // true means merged display, matching mergeVideo. Example: 480x360 is wider than
                // tall, so it merges; 360x480 splits.
                if (width > height) {
                    mMedia.setSubViewDisplayMode(makeIdx(), true);
                } else {
                    mMedia.setSubViewDisplayMode(makeIdx(), false);
                }

                playStreamsSafe();

                video.alloc().setSize(width, height);
            }
        }
        return hasVideo;
    }

    /**
     * Returns the base size when either input is zero, otherwise the inputs. Here it is only
     * called with the base constants.
     */
    private Pair<Integer, Integer> getVideoWidthHeigh(int w, int h) {
        YLog.info(this, "input video width %d, height %d", w, h);
        return (w == 0 || h == 0) ?
                new Pair<>(BASE_VIDEO_WIDTH, BASE_VIDEO_HEIGHT) :
                new Pair<>(w, h);
    }

    /**
     * A null first stream promotes the second one into the first slot and leaves the second slot
     * empty.
     */
    void setVideoRecord(Video.Stream fst, Video.Stream snd) {
        if (fst != null) {
            mFirst.set(fst);
            mSecond.set(snd);
        } else {
            mFirst.set(snd);
            mSecond.set(null);
        }
    }

    public void switchVoiceData(boolean onOff) {
        YLog.info(this, "switchVoiceData %b", onOff);
        mMedia.switchVoiceData(onOff);
    }

    /**
     * Does nothing until audio has connected. In that case the audio connect handler later applies
     * State's current sid itself.
     */
    public void onChangeSubSession(int subsid, boolean isAudioOn) {
        if (mMediaConnected.get()) {
            YLog.info(TAG, "reset sub sid to %d", subsid);
            mMedia.resetSubSid(subsid);
            stopAndClearUnrelatedStreams(subsid);
            switchAudio(isAudioOn);
        }
    }

    /**
     * Stops streams whose user group belongs to another sid, then removes them from their apps.
     * Streams of the given sid are left untouched.
     */
    void stopAndClearUnrelatedStreams(int subsid) {
        Video video = current().video();
        List<Video.Stream> streams = video.streams();
        List<Video.Stream> unrelated = new ArrayList<>();
        for (Video.Stream e : streams) {
            if (Video.sidOf(e.userGroup()) != subsid) {
                unrelated.add(e);
            }
        }
        if (FP.empty(unrelated)) {
            YLog.info(TAG, "there are %d streams, and all belongs to sub sid %d",
                    streams.size(), subsid);
        } else {
            YLog.info(TAG, "stop and clear streams %s when enter sub sid %d",
                    TextUtils.join(",", unrelated),
                    subsid);
            stopStreams(unrelated);
            for (Video.Stream e : unrelated) {
                Video.AppInfo appInfo = video.getApp(Video.appOf(e.userGroup()));
                if (appInfo != null) {
                    appInfo.remove(e);
                }
            }
        }
    }

    /**
     * Returns the requested value even when an invalid State kept it from being applied.
     */
    public boolean switchAudio(boolean onOff) {
        if (current().isValid()) {
            switchVoiceData(onOff);
        } else {
            YLog.info(this, "Do not switchVoidData(%b) for current is invalid", onOff);
        }
        return onOff;
    }

    public YYMedia getMedia() {
        return mMedia;
    }

    /**
     * start media service
     *
     * @param mediaServers media servers to connect to
     * @param topSid root sid
     * @param currentSubId current sub sid
     * @param timeStamp
     */
    void startMediaService(List<IPInfo> mediaServers,
                           int topSid,
                           int currentSubId,
                           int timeStamp) {
        // Does nothing when the server list is empty or null. A re-prepare first disconnects the
        // running session. After prepare, the server list is reset, queued app info is flushed,
        // and the provider resumes the media service unless State is paused.
        if (FP.empty(mediaServers)) {
            YLog.error(TAG, "no servers when start media service.");
        } else {
            if (topSid == currentSubId) {
                YLog.warn(TAG, "same top and sub Id : %d, time stamp", topSid, timeStamp);
            }
            LoginInfo usr = LoginInfo.getInstance();
            YLog.info(TAG, "start media service, root sid=%d, cur=%d, servers=%s, timeStamp=%d, uid=%d, cookie Ver=%d",
                    topSid, currentSubId, TextUtils.join(",", mediaServers), timeStamp,
                    usr.getUid(),
                    usr.getCookieVer());
            if (mIsPrepared) {
                YLog.warn(TAG, "Media already prepared, disconnect before prepare again.");
                disconnectMedia();
            }
            // The flag is set before prepare, so updates flushed or sent from here on go straight
            // to the engine.
            mIsPrepared = true;
            mMedia.prepare(
                    usr.getUid(),
                    topSid,
                    currentSubId,
                    usr.getCookie(),
                    timeStamp,
                    usr.getCookieVer());
            mMedia.networkOP(YYMediaService.OP_RESET_SERVER_LIST, mediaServers);
            flushPendingUpdateAppInfo();
            if (!current().isPause()) {
                mProvider.resumeMediaService();
            }
        }
    }

    /**
     * Uses pre-increment, so the first index handed out is 1.
     */
    private long makeIdx() {
        return ++mCommandIndex;
    }

    void onResumeMedia() {
        // Connects first, then re-applies the voice and pub-text switches from State.
        mMedia.connect();
        State cur = current();
        mMedia.switchVoiceData(cur.isAudioOn());
        mMedia.switchPubText(cur.isTextOn());
    }

    void switchPubText(boolean on) {
        mMedia.switchPubText(on);
    }

    void sendChannelPubText(String s) {
        mMedia.sendChannelPubText(s);
    }

    void sendChannelPubText3(String s) {
        mMedia.sendChannelPubText3(s);
    }

    void sendChannelPubText2(String text, String nickname) {
        mMedia.sendChannelPubText2(text, nickname);
    }

    public void updateVideoGroupId(int videoGroupId) {
        mMedia.updateVideoGroupId(videoGroupId);
    }

    public void disconnect() {
        disconnectMedia();
    }

    /**
     * Maps each change type to a server-list operation. A null or empty list is ignored, as is any
     * other type.
     */
    public void onSessionMediaInfoChanged(ChannelProtoParser.SessionMediaInfoChanged info) {
        YLog.info(TAG, "SessionMediaInfoChanged, type = %s, list size = %d",
                info.type, info.media_server_list != null ? info.media_server_list.size() : -1);
        if (!FP.empty(info.media_server_list)) {
            List<IPInfo> ipInfos = Helpers.toServers(info.media_server_list);
            switch (info.type) {
                case REMOVE:
                    mMedia.networkOP(YYMediaService.OP_REMOVE_SERVER_LIST, ipInfos);
                    break;
                case RENEW:
                    mMedia.networkOP(YYMediaService.OP_RESET_SERVER_LIST, ipInfos);
                    break;
                case ADD:
                    mMedia.networkOP(YYMediaService.OP_ADD_SERVER_LIST, ipInfos);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Entry point for stream events. It goes through the monitor, so handling is posted to the UI
     * runner.
     */
    void onVideoStream(int event, long[] streamId, int cnt, long userGroupId) {
        mVideoStreamMonitor.onVideoStream(event, streamId, cnt, userGroupId);
    }

    /**
     * Each answer carries the index of its query. It is delivered on the UI runner to the task
     * with the same index. Iterating a CopyOnWriteArraySet lets a task remove itself during the
     * loop.
     */
    private class MediaVideoOpenStateListener
            implements YYMedia.OnVideoStreamOpenStateListener {

        @Override
        public void onResult(final long idx, final boolean isOpen) {
            YLog.info(TAG, "media is open %b state", isOpen);
            post(new Runnable() {
                @Override
                public void run() {
                    for (PostQueryStateTask e : mPostQueryStateTasks) {
                        if (e.getIndex() == idx) {
                            e.onQueryOpenState(isOpen);
                        }
                    }
                }
            });
        }
    }

    /**
     * Tasks are identified only by their command index. hashCode truncates the index to an int,
     * which is consistent with equals.
     */
    private abstract class PostQueryStateTask {
        protected long mIndex;
        public long getIndex() {
            return mIndex;
        }

        public PostQueryStateTask(long index) {
            mIndex = index;
        }


        @Override
        public boolean equals(Object o) {
            return o instanceof PostQueryStateTask &&
                    (this == o || ((PostQueryStateTask)o).mIndex == mIndex);
        }

        @Override
        public int hashCode() {
            return (int)mIndex;
        }

        public abstract void onQueryOpenState(boolean isOpen);
    }

    /**
     * Remembers one stream of a playStreamsSafe call until the engine says whether that stream is
     * open.
     */
    private class PendingOpenTask extends PostQueryStateTask {

        private Video.Stream mStream;
        private boolean mToSwitch;
        private int mSequence;
        private int mCount;

        public PendingOpenTask(long idx, Video.Stream stream, boolean toSwitch, int sequence, int count) {
            super(idx);
            mStream = stream;
            mToSwitch = toSwitch;
            mSequence = sequence;
            mCount = count;
        }

        @Override
        public void onQueryOpenState(boolean isOpen) {
            YLog.info(TAG, "pending task executed %s %d %d", mStream, mSequence, mCount);
            Helpers.assertMainThread("onQueryOpenState");
            // A disagreement between the local playing flag and the engine is only logged. The
            // engine's answer decides what happens.
            checkConsistency(mStream.playing(), isOpen);
            // Only streams the engine reports closed are started. The task is removed in either
            // case.
            if (!isOpen) {
                playStream(mStream, mToSwitch);
            }
            mPostQueryStateTasks.remove(this);
        }

        private void checkConsistency(boolean playing, boolean isOpen) {
            if (playing != isOpen) {
                YLog.error(this,
                        "State inconsistency, stream %s, our saved state is %b, mediasdk says %b",
                        mStream, playing, isOpen);
            }
        }

        /**
         * Marks the stream playing locally before the engine commands. It queues a view switch
         * when asked, then sends start and resume with separate indexes. Clearing the current app
         * lets onStreamStart set it again from the started group.
         */
        private void playStream(Video.Stream s, boolean toSwitch) {
            if (toSwitch) {
                mRevSet.add(s.stream());
            }
            s.play();
            YLog.info(TAG, "playStream with resume, play %s, index is %d", s, mSequence);
            mMedia.startVideoPlayback(makeIdx(), s.stream(), s.userGroup());
            mMedia.resumeVideo(makeIdx());
            mProvider.current().video().clearCurrentApp();
        }
    }

    /**
     * Counts restart attempts with the inherited mRetry. Runs one to three restart the video and
     * repost themselves after 6000 ms. The fourth run stops video and resets. With no previous
     * stream, nothing is restarted or reposted.
     */
    private class VideoTimeout extends RunnableTask {
        private long mStart = System.currentTimeMillis();
        @Override
        public void run() {
            // Removes any other queued copy of this runnable before deciding, so at most one stays
            // scheduled.
            remove(this);
            stopIf(mRetry.incrementAndGet() > 3);
            if (!isStop()) {
                Video.Stream s = current().video().prev();
                if (s != null) {
                    YLog.warn(TAG, "retry start video stream: %s %d times",
                            s, mRetry.get());
                    mStart = System.currentTimeMillis();
                    mProvider.restartVideo(false);
                    postDelayed(this, VIDEO_TIMEOUT);
                }
            } else {
                YLog.warn(TAG, "give up retry after %d",
                        mRetry.get());
                mProvider.stopVideo();
                reset();
            }
        }

        @Override
        public RunnableTask reset() {
            mStart = System.currentTimeMillis();
            return super.reset();
        }

        public long elapse() {
            return System.currentTimeMillis() - mStart;
        }
    }

    /**
     * Applies server-list changes for one app on the UI runner. Changes for another sid are
     * dropped. A known app is updated, and an unknown app is added only on RENEW.
     */
    class OnSessionVideoInfoChanged
            implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.SessionVideoInfoChanged change = (ChannelProtoParser.SessionVideoInfoChanged) pro;
                    int appId = change.appid;
                    long userGroup = change.user_group_id;
                    YLog.info(TAG, "OnSessionVideoInfoChanged, app: %d, type: %s, user group: %d (sub: %d, app: %d), " +
                                    "videoFrontFlag %d, uid = %d, server %s",
                            appId,
                            change.type,
                            userGroup,
                            Video.sidOf(userGroup), Video.appOf(userGroup),
                            change.video_config.video_front_flag,
                            LoginInfo.getInstance().getUid(),
                            Helpers.ipToString(change.video_proxy));
                    State current = current();
                    int currentSid = current.currentSid();
                    int subSid = Video.sidOf(userGroup);
                    if (subSid != current.currentSid()) {
                        YLog.error(TAG, "drop onSessionVideoInfoChanged, for sub sid does not equal to current sid, sub sid: %d, current sid: %d",
                                subSid, currentSid);
                    } else {
                        Video.AppInfo app = current.video().getApp(appId);
                        if (app != null) {
                            updateVideoInfo(app, change);
                        } else {
                            // A non-RENEW change for an unknown app returns here. That also skips
                            // the group-id update and the pending notify replay.
                            if (change.type != ChannelProtoParser.SessionVideoInfoChanged.Type.RENEW) {
                                YLog.error(TAG, "OnSessionVideoInfoChanged, going to update video info list, but has no servers info yet.");
                                return;
                            }
                            addVideoInfo(change);
                        }
                        if (change.video_config.video_group_id != null) {
                            updateVideoGroupId(change.video_config.video_group_id);
                        }

                        /**
                         * A stream notify may arrive before the video info,
                         * so replay the cached one for this sid now.
                         */
                        ChannelProtoParser.SessionVideoStreamNotify notify = mPendingStreamNotify;
                        // The cached notify is replayed only when it belongs to this change's sid.
                        // It is cleared after replay, so it is replayed once.
                        if (notify != null &&
                                notify.sid != null &&
                                notify.sid == Video.sidOf(userGroup)) {
                            YLog.info(TAG, "notify pending stream notify, sid: %d, size: %d", notify.sid, notify.video_stream.size());
                            onVideoStreamNotify(notify, current());
                            mPendingStreamNotify = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Feeds each entry with a known app into the monitor as a single-stream -1006 event, where the
     * negative code marks a non-engine source. Entries for unknown apps are skipped.
     */
    private void onVideoStreamNotify(ChannelProtoParser.SessionVideoStreamNotify ack,
                                     State cur) {
        for (ChannelProtoParser.SessionVideoStreamNotify.VideoStream s : ack.video_stream) {
            Video.AppInfo app = cur.video().getApp(s.appid);
            if (app != null) {
                onVideoStream(-1006,
                    new long[]{s.streamid},
                    1,
                    app.userGroup());
            }
        }
    }

    /**
     * A notify is handled at once only when Video already has an app and its source is PROXY.
     * Otherwise it is cached, replacing any earlier cached notify, so only the latest one waits.
     */
    class OnSessionVideoStreamNotify
            implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChannelProtoParser.SessionVideoStreamNotify notify
                            = ChannelProtoParser.SessionVideoStreamNotify.from(pro);

                    YLog.info(TAG, "OnSessionVideoStreamNotify on session video stream notified, sid=%d, stream=%s",
                            notify.sid, TextUtils.join(",", notify.video_stream));
                    State cur = current();
                    if (cur.video().hasApp() &&
                            (cur.video().source() == Video.Source.PROXY)) {
                        onVideoStreamNotify(notify, cur);
                    } else {
                        YLog.info(TAG, "SessionVideoStreamNotify cached");
                        mPendingStreamNotify = notify;
                    }
                }
            });
        }
    }

    /**
     * Only the video group id is used from a config notify. A null config or a null group id
     * changes nothing.
     */
    class OnSessionVideoConfigNotify
        implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            post(new Runnable() {
                @Override
                public void run() {
                    YLog.info(TAG, "OnSessionVideoConfigNotify on session video config notify");
                    ChannelProtoParser.SessionVideoConfigNotify notify =
                            (ChannelProtoParser.SessionVideoConfigNotify) pro;
                    if (notify.video_config != null) {
                        if (notify.video_config.video_group_id != null) {
                            updateVideoGroupId(notify.video_config.video_group_id);
                        }
                    }

                }
            });
        }
    }

    /**
     * A single slot for a stream notify waiting for video info. It is written and read on the UI
     * runner and cleared by clearCacheData.
     */
    private ChannelProtoParser.SessionVideoStreamNotify mPendingStreamNotify;
    /**
     * Holds the arguments of one deferred updateAppInfo call until the engine is prepared.
     */
    static class AppInfoV1 {
        int appId;
        long userGroup;
        List<IPInfo> servers;
        int flag;

        @Override
        @SuppressLint("DefaultLocale")
        public String toString() {
            return String.format("AppInfo appId %d, userGroup %d, flag %d, servers %s",
                    appId, userGroup, flag, servers);
        }
    }

    /**
     * Registers the app in Video and then pushes its servers to the engine, or to the queue when
     * the engine is unprepared.
     */
    private void addVideoInfo(ChannelProtoParser.SessionVideoInfoChanged change) {
        List<IPInfo> videoServers = Helpers.toServers(change.video_proxy);
        current().video().addApp(
                change.appid,
                change.user_group_id,
                videoServers,
                change.video_config.video_front_flag);
        updateAppInfo(
                change.appid.intValue(),
                change.user_group_id.longValue(),
                videoServers,
                change.video_config.video_front_flag.intValue());
    }

    /**
     * ADD and REMOVE change the list returned by app.servers() directly; RENEW swaps in the new
     * list. Example: servers [a, b] with REMOVE [b] become [a]. The app is then overwritten and
     * the result pushed to the engine.
     */
    private void updateVideoInfo(Video.AppInfo app, ChannelProtoParser.SessionVideoInfoChanged change) {
        List<IPInfo> changeServers = Helpers.toServers(change.video_proxy);
        List<IPInfo> servers = app.servers();
        switch (change.type) {
            case ADD:
                servers.addAll(changeServers);
                break;
            case REMOVE:
                servers.removeAll(changeServers);
                break;
            case RENEW:
                servers = changeServers;
                break;
        }
        app.overwrite(change.appid, change.user_group_id, servers, change.video_config.video_front_flag);
        updateAppInfo(app);
    }

    /**
     * Static, so it holds no reference to the proxy. The atomic slot never holds null because
     * setCallback substitutes nonFinish.
     */
    private static class MediaFunctionCallFinishedListener
            implements YYMedia.OnVideoFunctionCallFinishedListener {

        private AtomicReference<Channel.FuncFinish> mCallback
                = new AtomicReference<>(nonFinish);

        @Override
        public void onFinish(long idx) {
            mCallback.get().onFinish(idx);
        }

        public void setCallback(Channel.FuncFinish f) {
            mCallback.set(f == null ? nonFinish : f);
        }
    }

}
