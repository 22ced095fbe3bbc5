/*
 * Plays the current channel's video inside a frame holding a major video, a minor video, a poster
 * image and a loading panel. Channel video and audio callbacks, and calls to resume, pause and
 * stop, all lead into setStateChanged. That method notifies the listener, switches the poster and
 * loading panel, and runs a 10 s countdown for the loading states. updateVideoStreams decides
 * which streams the two controllers show, preferring the first mic holder's stream as major. The
 * view registers with NotificationCenter while attached and cancels its countdown when detached.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.ui.widget.AsyncImageView;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.ui.view.YFrameLayout;
import com.duowan.sdk.channel.ChannelMicQueueModule;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.media.VideoController;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;

import java.util.List;
import java.util.Map;

public class VideoPlayer extends YFrameLayout implements ChannelCallback.Video, ChannelCallback.Audio {

    public enum PlayerType {
        small, normal
    }

    /**
     * The one-argument constructor sets small and the others set normal; setVideoPlayerMode can
     * replace either.
     */
    private PlayerType                playerType;
    private VideoController           majorVideo;
    private VideoController           minorVideo;
    private TextView mloadingText;
    private AsyncImageView            mPoster;
    private LinearLayout              mLoadingLayout;
    private ProgressBar               mLoadingProgress;
    private VideoPlayerListener mVideoPlayerListener = null;
    /**
     * Last state passed to setStateChanged; it starts as STATE_NO_VIDEO.
     */
    private int mCurrentState = STATE_NO_VIDEO;
    /**
     * Matches mCurrentState except that STATE_CHANGE_SUB_SESSION is never stored, so it keeps the
     * state from before a sub-session change.
     */
    private int mLastValidState = STATE_NO_VIDEO;
    private static final int LOADING_TIME_OUT = 10 * 1000;
    /**
     * Pending loading-timeout task, or null when no countdown is scheduled.
     */
    private Runnable mLoadingRunnable = null;
    public interface VideoPlayerListener {
        void onStateChanged(int oldState, int newState);
    }

    public final static int STATE_PLAYING              = 0;
    public final static int STATE_PAUSE                = 1;
    public final static int STATE_STOP                 = 2;
    public final static int STATE_LOADING              = 3;
    public final static int STATE_FAILED               = 4;
    public final static int STATE_NO_VIDEO             = 5;
    public final static int STATE_JOINING_CHANNEL      = 6;
    public final static int STATE_CHANGE_SUB_SESSION   = 7;

    public void setVideoPlayerMode(PlayerType playerType) {
        this.playerType = playerType;
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        mVideoPlayerListener = listener;
    }

    public VideoPlayer(Context context) {
        // The chained constructor sets normal, so small must be assigned after it returns.
        this(context, null);
        playerType = PlayerType.small;
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        playerType = PlayerType.normal;
        init();
        // Only the minor controller has top priority turned off here; setViewTopPriority later
        // sets both controllers alike.
        minorVideo.setViewTopPriority(false);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_player, this, true);
        initViews();
    }

    public void setViewTopPriority(boolean priority){
        majorVideo.setViewTopPriority(priority);
        minorVideo.setViewTopPriority(priority);
    }

    private void initViews() {
        majorVideo = (VideoController) findViewById(R.id.major_video);
        minorVideo = (VideoController) findViewById(R.id.minor_video);
        mPoster = (AsyncImageView) findViewById(R.id.poster);
        mLoadingLayout = (LinearLayout) findViewById(R.id.loading_progress_bar);
        mloadingText = (TextView) findViewById(R.id.loading_text);
        mLoadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
    }

    public AsyncImageView getPoster() {
        return mPoster;
    }

    public void resume() {
        majorVideo.onResume();
        minorVideo.onResume();
        // Entering STATE_LOADING shows the poster and the loading panel and starts the 10 s
        // countdown.
        setStateChanged(STATE_LOADING);
    }

    public void pause() {
        majorVideo.onPause();
        minorVideo.onPause();
        setStateChanged(STATE_PAUSE);
    }

    public void stop() {
        majorVideo.unlinkStream();
        minorVideo.unlinkStream();
        setStateChanged(STATE_STOP);
    }

    /**
     * Unlinks both controllers without changing the state.
     */
    public void unlinkStream() {
        majorVideo.unlinkStream();
        minorVideo.unlinkStream();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal in onDetachedFromWindow, where the pending countdown
        // is also cancelled.
        NotificationCenter.INSTANCE.addObserver(this);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoadingCountDown();
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override public void onVideoStart(TypeInfo.VideoStream stream) {
        L.info(this, "******************onVideoStart:");
        setStateChanged(STATE_PLAYING);
    }

    @Override public void onVideoStop(List<TypeInfo.VideoStream> streams) {
        L.info(this, "*****************onVideoStop" + " size:" + ChannelModule.videoStreamsCount());
        // If streams remain, the layout is recomputed for the current sub-channel instead of
        // stopping.
        if(ChannelModule.videoStreamsCount() == 0) {
            stop();
        }else {
            onVideoStreamChange(ChannelModel.subSid());
        }
    }

    @Override public void onVideoStreamChange(long sid) {
        L.info(this, "****************onVideoStreamChange" + " size:" + ChannelModule.videoStreamsCount());
        updateVideoStreams();
        // The stream count picks the state: zero gives STATE_NO_VIDEO, and any other count gives
        // STATE_PLAYING.
        if (ChannelModule.videoStreamsCount() == 0) {
            setStateChanged(STATE_NO_VIDEO);
        }else {
            setStateChanged(STATE_PLAYING);
        }
        updateVideoStreams();
    }

    @Override public void onVideoInfo(TypeInfo.VideoStream videoStream) {

    }

    @Override public void onAudioStart(long uid) {
        // Audio that starts while no video plays moves to STATE_NO_VIDEO, which hides the loading
        // panel and shows the poster.
        if(mCurrentState != STATE_PLAYING) {
            setStateChanged(STATE_NO_VIDEO);
        }
    }

    @Override public void onAudioStop(long uid) {
    }

    @Override public void onAudioMicThresholdVolume(long volume) {

    }

    @Override public void onAudioMicSoundVolume(Map<Long, Long> uidVoumes) {

    }

    @Override public void onMicStateInfoEvent() {

    }

    @Override public void onHandsfreeStateEvent() {

    }

    @Override public void onAudioCaptureErrorEvent() {

    }

    @Override public void onAudioRenderErrorEvent() {

    }

    public void updateVideoStreams() {
        List<TypeInfo.VideoStream> streams = FP.toList(ChannelModel.videoStreams());
        L.error(this, "****************updateVideoStreams" + " size:" + FP.size(streams));
        // Example: streams A(uid 5), B(uid 9), C(uid 7) with first mic 9 give major B and minor A.
        // With first mic 7 they give major C and minor A; with no match, major A and minor B.
        // Streams past those two are not shown.
        if (FP.size(streams) == 1) {
            onSingleVideo(streams.get(0));
        } else if (FP.size(streams) > 1) {
            TypeInfo.VideoStream major = null;
            long firstMicUid = ChannelMicQueueModule.firstMic();
            // A first-mic uid of zero or less skips the search, so the first stream becomes major.
            if (firstMicUid > 0) {
                for (TypeInfo.VideoStream stream : streams) {
                    if (stream.uid == firstMicUid) {
                        major = stream;
                        break;
                    }
                }
            }
            if(major == null) {
                major = streams.get(0);
            }
            TypeInfo.VideoStream minor;
            // Minor is whichever of the first two streams is not the major one.
            if(major == streams.get(0)) {
                minor = streams.get(1);
            }else {
                minor = streams.get(0);
            }

            onMultiVideo(major, minor);
        }else {
            onNoVideo();
        }
    }

    private void onNoVideo() {
        L.error(this, "onNoVideo");
        updateVideoStream(majorVideo, null);
        updateVideoStream(minorVideo, null);
        minorVideo.setVisibility(View.GONE);
    }

    private void onSingleVideo(TypeInfo.VideoStream stream) {
        L.error(this, "onSingleVideo: %s", stream);
        // The minor controller is unlinked and hidden, and the major controller shows the single
        // stream.
        updateVideoStream(minorVideo, null);
        updateVideoStream(majorVideo, stream);
        minorVideo.setVisibility(View.GONE);
    }

    private void onMultiVideo(TypeInfo.VideoStream major, TypeInfo.VideoStream minor) {
        L.error(this, "onMultiVideo: %s, %s", major, minor);
        updateVideoStream(majorVideo, major);
        updateVideoStream(minorVideo, minor);
        minorVideo.setVisibility(View.VISIBLE);
    }

    private void updateVideoStream(VideoController mediaView, final TypeInfo.VideoStream stream) {
        if(stream != null) {
            Ln.call(E_Interface_Biz.E_openVideo, stream);
            // Linking is skipped when the controller already plays this stream, so repeated
            // updates do not restart it.
            if(!mediaView.isPlaying(stream)) {
                mediaView.linkStream(stream);
            }
        }else {
            mediaView.unlinkStream();
        }
    }

    public int getLastValidState() {
        return mLastValidState;
    }

    public void setStateChanged(int state) {
        // stop() itself calls setStateChanged(STATE_STOP), so joining from PLAYING notifies the
        // listener twice, first PLAYING to STOP and then STOP to JOINING_CHANNEL, with both
        // streams unlinked.
        if(state == STATE_JOINING_CHANNEL) {
            stop();
        }
        // Repeating the current state does nothing: there is no listener call and no countdown
        // restart.
        if(state != mCurrentState) {
            if(mVideoPlayerListener != null) {
                // The listener is told before any field or view in this method changes.
                mVideoPlayerListener.onStateChanged(mCurrentState, state);
            }
            mCurrentState = state;
            if(mCurrentState != STATE_CHANGE_SUB_SESSION) {
                mLastValidState = mCurrentState;
            }
            // Joining and sub-session states show the joining text; every other state shows the
            // loading text, even where the panel is then hidden.
            mloadingText.setText((mCurrentState != STATE_JOINING_CHANNEL && mCurrentState != STATE_CHANGE_SUB_SESSION) ? R.string.video_loading : R.string.joining_channel);
            // Any state change cancels a pending timeout, and only the three loading-type states
            // schedule a new one.
            stopLoadingCountDown();
            L.info(this, "*********************mCurrentState:" + mCurrentState);
            switch (mCurrentState) {
                case STATE_PLAYING:
                    mPoster.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.GONE);
                    break;

                case STATE_JOINING_CHANNEL:
                case STATE_CHANGE_SUB_SESSION:
                case STATE_LOADING:
                    mPoster.setVisibility(View.VISIBLE);
                    mLoadingProgress.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    startLoadingCountDown();
                    break;

                case STATE_STOP:
                case STATE_NO_VIDEO:
                case STATE_PAUSE:
                case STATE_FAILED:
                default:
                    mPoster.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void startLoadingCountDown() {
        // stopLoadingCountDown leaves mLoadingRunnable null, so a new runnable is made on every
        // call.
        stopLoadingCountDown();
        if(mLoadingRunnable == null) {
            mLoadingRunnable = new Runnable() {
                @Override public void run() {
                    // The timeout changes the text only in STATE_LOADING; in the joining states it
                    // just clears its reference. Without network the spinner stays and the
                    // harder-loading text is shown; with network the spinner is hidden and the
                    // not-started text is shown.
                    if (STATE_LOADING == mCurrentState) {
                        if(!Ln.isNetworkAvailable()) {
                            mloadingText.setText(R.string.video_loading_hard);
                        }else {
                            mLoadingProgress.setVisibility(View.GONE);
                            mloadingText.setText(R.string.video_no_start);
                        }
                    }
                    mLoadingRunnable = null;
                }
            };
        }
        // Runs after LOADING_TIME_OUT, 10000 ms, unless stopLoadingCountDown removes it first.
        ModuleCenter.runAsyncDelayed(mLoadingRunnable, LOADING_TIME_OUT);
    }

    private void stopLoadingCountDown() {
        if(mLoadingRunnable != null) {
            // Removing the task and nulling the field keeps a cancelled timeout from running.
            ModuleCenter.removeRunnable(mLoadingRunnable);
            mLoadingRunnable = null;
        }
    }
}
