/*
 * Drives one media session in the native media SDK by posting each request as a small job to a
 * supplied Android Handler, so SDK calls and most state changes happen on that Handler's thread in
 * posting order. Most jobs act only when the working mode is MODE_CHANNEL; MODE_1ON1 and other
 * modes mostly do nothing or log. prepare's job stores the session identity and creates the
 * session. connect sets the running flag that gates text, video and recording calls, and
 * disconnect clears it and releases the session. Calls that carry an index answer through the sync
 * or bool callback handlers, either at once when not running or after their posted job.
 */
package com.duowan.mobile.media;

import android.os.Handler;

import com.duowan.mobile.utils.YLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance is told apart in callbacks and log lines by mIndex; its working mode is fixed at
 * construction and every job switches on it.
 */
public class ConnectionManager {
    /**
     * Told when an indexed request has been handled: id is this manager's mIndex and callIdx is
     * the index the caller passed, so the caller can match the completion to its request.
     */
    public interface OnSyncFuncCallHandler {
        void onFinished(int id, long callIdx);
    }

    /**
     * Receives the answer of an indexed yes/no query with mIndex, the caller's index and the
     * result; queryVideoIfOpen is the one caller here.
     */
    public interface OnBoolStateCallHandler {
        void onResult(int id, long callIdx, boolean result);
    }

    /**
     * startRecorder calls this with MIC_EVENT as level and the SDK's recorder start return value
     * as errorCode.
     */
    public interface FatalHandler {
        void onFatal(int id, int level, int errorCode);
    }

    /**
     * Servers pushed to the SDK by updateIPAddr; each list job edits it under the list's own lock
     * and then pushes the whole list.
     */
    private List<IPInfo> mServerAddressList = null;

    /**
     * Current audio switch state, written by switchAudio, switchAudioAndPubText, pause and resume;
     * pause saves it so resume can restore it.
     */
    private boolean mAudioEnable = true;

    /**
     * Every posted job runs on this Handler's thread one at a time in posting order, so requests
     * take effect in the order they were made.
     */
    private Handler mHandler = null;

    private int mUid = 0;
    private int mSid = 0;
    private int mSubSid = 0;
    private byte[] mCookie = null;
    /**
     * Set by prepare's job and reused by updateIPAddr and updateAppInfo as the timestamp argument
     * for server updates.
     */
    private int mTimestamp = 0;

    /**
     * Set and cleared on the caller's thread by connect and disconnect before their jobs run;
     * other methods check it on the caller's thread to decide whether to post a job or answer at
     * once.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    /**
     * Passed to the SDK on each recorder start and used as the level given to
     * FatalHandler.onFatal.
     */
    public static final int MIC_EVENT = 100;

    private YYMediaService mYYMediaService = null;
    private FatalHandler mFatalHandler = null;

    /**
     * Holds mAudioEnable as it was when pause ran; starts false, so resume without an earlier
     * pause restores false.
     */
    private boolean mAudioStatusBeforePause = false;

    private static final int DEFAULT_FONT_COLOR = 0x00000000;
    /**
     * Font color and height sent unchanged with every public text message.
     */
    private static final int DEFAULT_FONT_HEIGHT = 0xfffffff0;

    private OnSyncFuncCallHandler mOnSyncFuncCallHandler = null;
    private OnBoolStateCallHandler mOnBoolStateCallHandler = null;

    public int mIndex;
    /**
     * Fixed at construction; decides which branch every job takes.
     */
    private int mWorkingMode;

    /**
     * Only stores its arguments and creates an empty server list; no SDK call happens until
     * prepare's job runs.
     */
    public ConnectionManager(int idx, int mode, YYMediaService yyMediaService, Handler handler, FatalHandler fatalHandler) {
        mServerAddressList = new ArrayList<IPInfo>();
        mIndex = idx;
        mWorkingMode = mode;
        mYYMediaService = yyMediaService;
        mHandler = handler;
        mFatalHandler = fatalHandler;
    }

    /**
     * Posts a job that stores uid, sid, subSid, cookie and timestamp and then asks the SDK to
     * create the session from them.
     */
    public void prepare(int uid, int sid, int subSid, byte[] cookie, int timestamp, int cookieKeyVer){
        class PrepareTask implements Runnable {
            @Override
            public void run() {
                printLog("Prepare : uid: " + uid + " sid: " + sid + " subSid: " + subSid);
                mUid = uid;
                mSid = sid;
                mSubSid = subSid;
                // Keeps the caller's array itself, so changes the caller later makes to cookie are
                // seen here.
                mCookie = cookie;
                mTimestamp = timestamp;
                // Uses the fields just set, so the assignments must come first; connect's job
                // activates the session once this has run, since both go through the same Handler
                // in order.
                mYYMediaService.getMediaSDKInstance().jobSessionCreate(mUid, mSid, mSubSid, mCookie);
            }
        }

        mHandler.post(new PrepareTask());
    }

    /**
     * Replaces the whole list with the given one and pushes it; an empty list tells the SDK there
     * are zero servers.
     */
    public void resetServerList(final List<IPInfo> list){
        class ResetServerList implements Runnable {
            @Override
            public void run() {
                // Holding the list's lock keeps the edit and the push in updateIPAddr together
                // against any other code locking the same list.
                synchronized (mServerAddressList) {
                    mServerAddressList.clear();
                    mServerAddressList.addAll(list);
                    updateIPAddr();
                }
            }
        }

        mHandler.post(new ResetServerList());
    }

    /**
     * Appends the given servers; ArrayList keeps duplicates, so a server added twice is sent to
     * the SDK twice.
     */
    public void addServerList(final List<IPInfo> list){
        class AddServerList implements Runnable {
            @Override
            public void run() {
                synchronized (mServerAddressList) {
                    mServerAddressList.addAll(list);
                    updateIPAddr();
                }
            }
        }

        mHandler.post(new AddServerList());
    }

    /**
     * Appends one server and pushes the whole list again, e.g. a list of 2 becomes 3 and the SDK
     * gets size 3.
     */
    public void addServer(final IPInfo server){
        class AddServer implements Runnable {
            @Override
            public void run() {
                synchronized (mServerAddressList) {
                    mServerAddressList.add(server);
                    updateIPAddr();
                }
            }
        }

        mHandler.post(new AddServer());
    }

    /**
     * ArrayList.remove drops only the first entry equal to server by equals; if none matches the
     * list is unchanged but is still pushed again.
     */
    public void removeServer(final IPInfo server){
        class RemoveServer implements Runnable {
            @Override
            public void run() {
                synchronized (mServerAddressList) {
                    mServerAddressList.remove(server);
                    updateIPAddr();
                }
            }
        }

        mHandler.post(new RemoveServer());
    }

    /**
     * removeAll drops every entry equal to any element of list, duplicates included.
     */
    public void removeServerList(final List<IPInfo> list){
        class RemoveServerList implements Runnable {
            @Override
            public void run() {
                synchronized (mServerAddressList) {
                    mServerAddressList.removeAll(list);
                    updateIPAddr();
                }
            }
        }

        mHandler.post(new RemoveServerList());
    }

    /**
     * Sends the whole current list with its size and the stored timestamp, using 0 for the app id
     * and flag arguments, only in MODE_CHANNEL; MODE_1ON1 ignores the change and other modes log
     * it. Callers hold the list lock while this runs.
     */
    private void updateIPAddr(){
        switch (mWorkingMode) {
            case YYMedia.MODE_CHANNEL: {
                mYYMediaService.getMediaSDKInstance().jobSessionUpdateServerAddr(
                        0, mServerAddressList, mServerAddressList.size(), mTimestamp, 0);
                break;
            }
            case YYMedia.MODE_1ON1:
                break;
            default:
                YLog.debug(this, "WorkingMode " + mWorkingMode + " doesn't support this network OP");
        }
    }

    public void start1on1Player() {
    }

    public void stop1on1Player() {
    }

    public void startChannelPlayer() {
    }

    public void stopChannelPlayer() {
        class StopChannelPlayer implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        break;
                    }
                }
            }
        }

        mHandler.post(new StopChannelPlayer());
    }

    /**
     * In MODE_CHANNEL the job initialises the recorder, starts session audio recording, then
     * starts the recorder with false as its first argument, where startCamera passes true.
     */
    public void startRecorder() {
        class StartRecorder implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderInit();

                        mYYMediaService.getMediaSDKInstance().jobSessionStartAudioRec();
                        int result = mYYMediaService.getMediaSDKInstance().jobAvRecorderStart(false, MIC_EVENT);

                        // The fatal handler gets the start result every time, whatever its value,
                        // so the receiver must tell success from failure by the code itself.
                        if (mFatalHandler != null){
                            mFatalHandler.onFatal(mIndex, MIC_EVENT, result);
                        }
                        break;
                    }
                }
            }
        }

        mHandler.post(new StartRecorder());
    }

    /**
     * Undoes startRecorder in reverse order: recorder stop with false, session audio recording
     * stop, then recorder deinit.
     */
    public void stopRecorder() {
        class StopRecorder implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderStop(false);

                        mYYMediaService.getMediaSDKInstance().jobSessionStopAudioRec();
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderDeinit();
                        break;
                    }
                }
            }
        }

        mHandler.post(new StopRecorder());
    }

    /**
     * Initialises the recorder, starts it with true and opens the preview; unlike startRecorder it
     * makes no session audio call and does not report to the fatal handler.
     */
    public void startCamera() {
        class StartCamera implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderInit();

                        mYYMediaService.getMediaSDKInstance().jobAvRecorderStart(true, MIC_EVENT);
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderOpenPrev();
                        break;
                    }
                }
            }
        }

        mHandler.post(new StartCamera());
    }

    /**
     * Hands cameraID to the SDK unchanged, only in MODE_CHANNEL.
     */
    public void switchCamera(final int cameraID) {
        class SwitchCamera implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderSwitchCamera(cameraID);
                        break;
                    }
                }
            }
        }

        mHandler.post(new SwitchCamera());
    }

    /**
     * Hands openFlag to the SDK unchanged, only in MODE_CHANNEL.
     */
    public void setTorchMode(final boolean openFlag) {
        class SetTorchMode implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderSetTorchMode(openFlag);
                        break;
                    }
                }
            }
        }

        mHandler.post(new SetTorchMode());
    }

    /**
     * Starts session video input for the given app ids, room type and program id, then starts the
     * recorder with false, the same start call startRecorder makes.
     */
    public void startVideoUpload(final int audioAppId, final int videoAppId, final int roomType, final String programId) {
        class StartVideoUpload implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionStartVideoInput(audioAppId, videoAppId, roomType, programId);

                        mYYMediaService.getMediaSDKInstance().jobAvRecorderStart(false, MIC_EVENT);
                        break;
                    }
                }
            }
        }

        mHandler.post(new StartVideoUpload());
    }

    /**
     * Closes the preview, stops the recorder with true as startCamera started it and with false as
     * startVideoUpload and startRecorder start it, then deinitialises the recorder.
     */
    public void stopCamera(){
        class StopCamera implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderClosePrev();
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderStop(true);

                        mYYMediaService.getMediaSDKInstance().jobAvRecorderStop(false);
                        mYYMediaService.getMediaSDKInstance().jobAvRecorderDeinit();
                        break;
                    }
                }
            }
        }

        mHandler.post(new StopCamera());
    }

    /**
     * Makes only the session video input stop call; no recorder call is made here, those are in
     * stopCamera and stopRecorder.
     */
    public void stopVideoUpload(final int audioAppId, final int videoAppId) {
        class StopVideoUpload implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionStopVideoInput(audioAppId, videoAppId);
                        break;
                    }
                }
            }
        }

        mHandler.post(new StopVideoUpload());
    }

    /**
     * Running is set before posting, so indexed and text calls made right after connect are posted
     * and queue behind the job that activates the session in MODE_CHANNEL.
     */
    public void connect(){
        mIsRunning.set(true);

        class Connect implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionSetActive(true);
                        break;
                    }
                    case YYMedia.MODE_1ON1:
                        break;
                    default:
                        YLog.debug(this, "Not supported");
                }
            }
        }

        mHandler.post(new Connect());
    }

    /**
     * Running is cleared at once, so later indexed calls answer immediately without posting; jobs
     * posted earlier still run before this one deactivates and releases the session, and only
     * prepare creates a session again.
     */
    public void disconnect(){
        mIsRunning.set(false);

        class Disconnect implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionSetActive(false);
                        mYYMediaService.getMediaSDKInstance().jobSessionRelease();
                        break;
                    }
                    case YYMedia.MODE_1ON1: {
                        break;
                    }
                    default:
                        YLog.debug(this, "Not supported");
                }
            }
        }

        mHandler.post(new Disconnect());
    }

    /**
     * Passes the flag on in MODE_CHANNEL only; MODE_1ON1 falls into the default branch and just
     * logs.
     */
    public void switchFgBg(final boolean isBackground){
        class SwitchFgBg implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode){
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().switchBetweenForgroundBackground(isBackground);
                        break;
                    }
                    default:
                        YLog.debug(this, "Not supported");
                }

            }
        }

        mHandler.post(new SwitchFgBg());
    }

    public void release(){
    }

    public void setSessionMediaMode(final int mode){
    }

    public void setChannelSampleRate(final int rate){
    }

    public void setConnectorNumber(final int num){
    }

    /**
     * Hands subSid to the SDK's sub-session switch in MODE_CHANNEL; MODE_1ON1 does nothing and
     * other modes log.
     */
    public void resetSubSid(final int subSid){
        class ResetSubSid implements Runnable {
            @Override
            public void run() {

                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionSwitchSubSid(subSid);
                        break;
                    }
                    case YYMedia.MODE_1ON1: {
                        break;
                    }
                    default:
                        YLog.debug(this, "Not supported");
                }

            }
        }

        mHandler.post(new ResetSubSid());
    }

    /**
     * The saved state is taken in every mode before anything changes. In MODE_CHANNEL false is
     * then sent and audio marked off, so two pauses in a row save false the second time and resume
     * then restores false.
     */
    public void pause() {
        class Pause implements Runnable {
            @Override
            public void run() {
                mAudioStatusBeforePause = mAudioEnable;

                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionRejectAudio(false);
                        mAudioEnable = false;
                        break;
                    }
                    case YYMedia.MODE_1ON1: {
                        break;
                    }
                    default:
                        YLog.debug(this, "Not supported");
                }
            }
        }

        mHandler.post(new Pause());
    }

    /**
     * Sends the saved value back to the SDK and makes it current, in MODE_CHANNEL only.
     */
    public void resume() {
        class Resume implements Runnable {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionRejectAudio(mAudioStatusBeforePause);
                        mAudioEnable = mAudioStatusBeforePause;
                        break;
                    }
                    case YYMedia.MODE_1ON1: {
                        break;
                    }
                    default:
                        YLog.debug(this, "Not supported");
                }

            }
        }

        mHandler.post(new Resume());
    }

    /**
     * Dropped without a job when not running. The "utf16" charset encodes big-endian with a
     * leading byte order mark, e.g. "hi" becomes 6 bytes, sent with the default font values.
     */
    public void sendPubText(final String text) {
        if (mIsRunning.get()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            try {
                                byte[] data1 = text.getBytes("utf16");
                                mYYMediaService.getMediaSDKInstance().jobSessionSendSessionText(data1, DEFAULT_FONT_COLOR, DEFAULT_FONT_HEIGHT);
                            } catch (UnsupportedEncodingException e) {
                                YLog.error(this, e);
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Same as sendPubText but through the SDK's third text call.
     */
    public void sendPubText3(final String text) {
        if (mIsRunning.get()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            try {
                                byte[] data1 = text.getBytes("utf16");
                                mYYMediaService.getMediaSDKInstance().jobSessionSendSessionText3(data1, DEFAULT_FONT_COLOR, DEFAULT_FONT_HEIGHT);
                            } catch (UnsupportedEncodingException e) {
                                YLog.error(this, e);
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * The text goes as UTF-16 with a byte order mark and the nickname as UTF-8, e.g. nickname "ab"
     * becomes 2 bytes.
     */
    public void sendPubText2(final String text, final String nickName) {
        if (mIsRunning.get()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            try {
                                byte[] data1 = text.getBytes("utf16");
                                byte[] data2 = nickName.getBytes("utf8");

                                mYYMediaService.getMediaSDKInstance().jobSessionSendSessionText2(data1, data2, DEFAULT_FONT_COLOR, DEFAULT_FONT_HEIGHT);
                            } catch (UnsupportedEncodingException e) {
                                YLog.error(this, e);
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * reportFinish runs exactly once per call: on the caller's thread at once when not running, or
     * on the handler thread after the job in any mode, so idx completes even where nothing is
     * opened.
     */
    public void startVideoPlayback(final long idx, final long streamId, final long groupId){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode){
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionOpenVideoStream(streamId, groupId);
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            });
        }
    }

    /**
     * Same completion pattern as startVideoPlayback: idx is always reported once, at once or after
     * the job.
     */
    public void stopVideoPlayback(final long idx, final long streamId, final long groupId){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionCloseVideoStream(streamId, groupId);
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            });
        }
    }

    /**
     * Answers false without asking the SDK when not running or in any mode but MODE_CHANNEL;
     * otherwise gives the SDK's answer. The answer comes from the caller's thread in the first
     * case and from the handler thread otherwise.
     */
    public void queryVideoIfOpen(final long idx, final long streamId, final long groupId){
        if (!mIsRunning.get()){
            reportBoolResult(idx, false);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode){
                        case YYMedia.MODE_CHANNEL: {
                            boolean opened = mYYMediaService.getMediaSDKInstance().jobSessionIsVideoStreamOpened(streamId, groupId);
                            reportBoolResult(idx, opened);
                            break;
                        }
                        default:
                            reportBoolResult(idx, false);
                    }

                }
            });
        }
    }

    /**
     * Width, height, fill mode and rotate mode go to the SDK unchanged; idx is reported once as in
     * the other indexed calls.
     */
    public void createVideoDevice(final long idx, final int width, final int height, final int fillMode, final int rotateMode){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionCreateVideoDevice(width, height, fillMode, rotateMode);
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            });
        }
    }

    /**
     * Releases the SDK video device in MODE_CHANNEL; idx is reported once either way.
     */
    public void releaseVideoDevice(final long idx){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionReleaseVideoDevice();
                            break;
                        }
                    }
                    reportFinish(idx);

                }
            });
        }
    }

    /**
     * Pauses session video in MODE_CHANNEL; idx is reported once either way.
     */
    public void pauseVideo(final long idx){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionPauseVideo();
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            });
        }
    }
    /**
     * Resumes session video in MODE_CHANNEL; idx is reported once either way.
     */
    public void resumeVideo(final long idx){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionResumeVideo();
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            });
        }
    }

    /**
     * Asks the SDK to switch the sub view in MODE_CHANNEL; idx is reported once either way.
     */
    public void switchSubView(final long idx){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionSwitchSubView();
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            });
        }
    }

    /**
     * Passes isSubViewMode to the SDK in MODE_CHANNEL; idx is reported once either way.
     */
    public void setDisplayMode(final long idx, final boolean isSubViewMode){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                            mYYMediaService.getMediaSDKInstance().jobSessionSetDisplayMode(isSubViewMode);
                            break;
                        }
                    }
                    reportFinish(idx);

                }
            });
        }
    }

    /**
     * Posted whether or not running, unlike the other video calls, and reports no completion.
     */
    public void updateVideoGroupId(final int videoGroupId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (mWorkingMode) {
                    case YYMedia.MODE_CHANNEL: {
                        mYYMediaService.getMediaSDKInstance().jobSessionUpdateVideoGroupId(videoGroupId);
                        break;
                    }
                }
            }
        });
    }

    /**
     * reportFinish reads this on whichever thread reports; with null, completions are dropped.
     */
    public void setSyncCallHandler(OnSyncFuncCallHandler handler){
        mOnSyncFuncCallHandler = handler;
    }

    /**
     * reportBoolResult reads this; with null, query answers are dropped.
     */
    public void setBoolStateCallHandler(OnBoolStateCallHandler handler){
        mOnBoolStateCallHandler = handler;
    }

    private void gatherStatsData(){
    }

    public void startSendP2pPing3(){
        YLog.debug(this, "StartSendP2pPing3 Do nothing");
    }

    public void stopSendP2pPing3(){
        YLog.debug(this, "StopP2pPing3 do nothing");

    }

    /**
     * Runs on the calling thread instead of posting, so it can reach the SDK before jobs still
     * queued on the handler; does nothing when not running.
     */
    public void switchPubText(final boolean enable){
        if (mIsRunning.get()) {
            switch (mWorkingMode) {
                case YYMedia.MODE_CHANNEL: {
                    mYYMediaService.getMediaSDKInstance().jobSessionRejectText(enable);
                    break;
                }
                default:
                    YLog.debug(this, "Function switchPubText not supported in mode " + mWorkingMode);
            }
        }
    }

    /**
     * Runs on the calling thread; records enable before the SDK call so a later pause saves it,
     * and sends the flag in both MODE_CHANNEL and MODE_1ON1.
     */
    public void switchAudio(final boolean enable) {
        if (mIsRunning.get()) {
            mAudioEnable = enable;

            switch (mWorkingMode) {
                case YYMedia.MODE_CHANNEL:
                case YYMedia.MODE_1ON1: {
                    mYYMediaService.getMediaSDKInstance().jobSessionRejectAudio(enable);
                    break;
                }
                default:
                    YLog.debug(this, "Function switchAudio not supported in mode " + mWorkingMode);
            }
        }
    }

    /**
     * The audio flag is sent in both modes but the text flag only in MODE_CHANNEL; mAudioEnable is
     * updated first in every mode.
     */
    public void switchAudioAndPubText(final boolean aEnable, final boolean tEnable) {
        if (mIsRunning.get()) {
            mAudioEnable = aEnable;

            switch (mWorkingMode) {
                case YYMedia.MODE_CHANNEL: {
                    mYYMediaService.getMediaSDKInstance().jobSessionRejectAudio(aEnable);
                    mYYMediaService.getMediaSDKInstance().jobSessionRejectText(tEnable);
                    break;
                }
                case YYMedia.MODE_1ON1: {
                    mYYMediaService.getMediaSDKInstance().jobSessionRejectAudio(aEnable);
                    break;
                }
                default:
                    YLog.debug(this, "Function switchAudioAndPubText not supported in mode " + mWorkingMode);
            }
        }
    }

    /**
     * switchAudio checks running again and sends false, which also marks audio off for a later
     * pause to save.
     */
    public void stopVoice() {
        if (mIsRunning.get()) {
            switchAudio(false);
        }
    }

    /**
     * Prefixes each line with mIndex and the mode, e.g. index 1 logs "|1 " followed by the mode
     * number, a space and the message.
     */
    private void printLog(String log){
        YLog.debug(this, "|" + mIndex + " " + mWorkingMode + " " + log);
    }

    /**
     * Pairs the caller's idx with this manager's mIndex; does nothing when no handler is set.
     */
    private void reportFinish(long idx){
        if (mOnSyncFuncCallHandler != null){
            mOnSyncFuncCallHandler.onFinished(mIndex, idx);
        }
    }

    private void reportBoolResult(long idx, boolean result){
        if (mOnBoolStateCallHandler != null){
            mOnBoolStateCallHandler.onResult(mIndex, idx, result);
        }
    }

    /**
     * Sends the given list straight to the SDK with its own app id and flag and the stored
     * timestamp, leaving mServerAddressList untouched; idx is reported once as in the other
     * indexed calls.
     */
    public void updateAppInfo(final long idx, final int appid, final List<IPInfo> list, final int flag){
        if (!mIsRunning.get()){
            reportFinish(idx);
        }
        else {
            class UpdateAppInfo implements Runnable {
                @Override
                public void run() {
                    switch (mWorkingMode) {
                        case YYMedia.MODE_CHANNEL: {
                           mYYMediaService.getMediaSDKInstance().jobSessionUpdateServerAddr(appid, list, list.size(), mTimestamp, flag);
                            break;
                        }
                    }
                    reportFinish(idx);
                }
            }

            mHandler.post(new UpdateAppInfo());
        }
    }

    public void sendMediaProto(final int type, final int timestamp){
    }

    /**
     * Only posts when running; the SDK result is logged, not returned to the caller.
     */
    public void startRecordVideo(final long userGroupId, final long streamId, final String streamName){
        if (mIsRunning.get()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode){
                        case YYMedia.MODE_CHANNEL: {
                            int result = mYYMediaService.getMediaSDKInstance().jobSessionStartRecordVideo(
                                    userGroupId, streamId, streamName);
                            YLog.info(this, ("startRecordVideo result: %d"), result);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Only posts when running; the SDK stop result is logged, not returned.
     */
    public void stopRecordVideo(final long userGroupId, final long streamId){
        if (mIsRunning.get()){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mWorkingMode){
                        case YYMedia.MODE_CHANNEL: {
                            int result = mYYMediaService.getMediaSDKInstance().jobSessionStopRecordVideo(
                                    userGroupId, streamId);
                            YLog.info(this, "stopRecordVideo result: %d", result);
                            break;
                        }
                    }
                }
            });
        }
    }
}
