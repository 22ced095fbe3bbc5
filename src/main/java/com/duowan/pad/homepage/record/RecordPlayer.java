/*
 * Plays a recorded program in a VideoView that either fills its parent or floats as a draggable
 * small window, and feeds timed viewer comments to an ElasticScreen overlay. The caller sets the
 * parent, URL, program id, thumbnail and duration, then calls showToParentView; once the player is
 * prepared, a 500 ms polling runnable updates the toolbar seek bar and pushes the comments due in
 * the next 500 ms. Comments arrive in time segments through the YY signal handlers and are kept in
 * a time-ordered list, and looking up a segment also requests the next one from LiveModule. Taps,
 * drags and toolbar callbacks drive pause, seek, like and mode switching, and finish() resets all
 * per-program state and detaches the view.
 */
package com.duowan.pad.homepage.record;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.liveroom.view.ElasticScreen;
import com.duowan.pad.liveroom.view.FullScreenChatToolBar;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.widget.AlertView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordPlayer extends FrameLayout {
    
    /**
     * Target position in ms for replaying after completion and for a seek-bar drop at 0.
     */
    private static final int START_TIME = 100;
    /**
     * Window in ms: a segment whose end is closer than this triggers a request for the next one,
     * and a gap this small or smaller between segments marks the earlier one as followed
     * (haveNext).
     */
    private static final int TIME_TO_QUERY_NEXT_SUBTITLE = 5 * 1000;
    
    /**
     * A subtitle reply with fewer items than this is taken as the last page, so its segment is
     * stretched to the video's end.
     */
    public static final int BARRAGE_COUNT = 500;
    
    private VideoView videoView;
    /**
     * True after showToParentView and false after finish() detaches the view.
     */
    private boolean exist = false;
    /**
     * The intended play state, which onResume uses to decide whether to restart playback.
     */
    private boolean playing = false;
    private boolean seeking = false;
    /**
     * Set in onPrepared; until then onSubtitle ignores empty replies so that a segment end is not
     * taken from an unknown duration.
     */
    private boolean prepared = false;
    /**
     * Starts true, so the first call to switchFullScreen goes to the small window.
     */
    private boolean fullScreen = true;
    private boolean completed = false;
    private ProgressBar loadingBar;
    private Button closeBtn;
    private ImageView imageView;
    private AlertView alertView;
    private TextView completePrompt;
    private ElasticScreen elasticScreen;
    private ViewGroup parent;
    private String programId;
    /**
     * Position in ms saved by onPause and restored by onResume.
     */
    private int resumeTime;
    /**
     * Last polled position in ms, reset to 0 by setUrl and finish.
     */
    private int current;
    /**
     * Like and dislike counts shown in the toolbar, replaced by server counts and incremented
     * locally after a successful vote.
     */
    private int good;
    private int bad;
    /**
     * Fallback length in ms, used by getDuration when the player reports no usable length.
     */
    private int duration;
    /**
     * Display size in px, with the status bar taken off the height; it bounds dragging and places
     * the small window.
     */
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Bound to the main looper, so the poll and the delayed hide both touch views on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cached comment segments, kept ordered by time by addRecordSubTitle.
     */
    private List<RecordSubtitle> recordSubtitleList = new ArrayList<RecordPlayer.RecordSubtitle>();
    /**
     * Polls every 500 ms and reposts itself even while paused. Only removeCallbacks in completed()
     * and finish() stop it; every post follows one of them or removes it first, so one loop runs.
     */
    private Runnable seekBarRunnable = new Runnable() {

        @Override
        public void run() {
            // Nothing is updated while paused or stopped, but the loop keeps running.
            if (videoView.isPlaying()) {
                // Reaching the known length ends playback from the poll too, not only from the
                // completion listener.
                if (videoView.getCurrentPosition() < getDuration()) {
                    if (!seeking) {
                        current = videoView.getCurrentPosition();
                        if (fullScreenChatToolBar != null) {
                            fullScreenChatToolBar.setRecordSeekBarMax(getDuration());
                            fullScreenChatToolBar.setRecordSeekBarProgress(current);
                        }
                        // Collects comments timed in (current, current + 500], which matches the
                        // poll period so each comment is sent once.
                        List<String> list = getElacticScreen(current);
                        if (!FP.empty(list)) {
                            addElasticScreen(list);
                        }
                        
                        // Refreshes like counts when the whole-second part is a multiple of 10;
                        // for example 20340 ms gives 20 and queries. Because polls are 500 ms
                        // apart, this can fire twice in the same second.
                        if ((current / 1000) % 10 == 0 && fullScreenChatToolBar.isVisible()) {
                            LiveModule.getInstance().queryRecordLikeCount(programId);
                        }
                    }
                    // The first poll that sees playback hides the cover image and spinner after a
                    // further 500 ms.
                    if (imageView.getVisibility() == View.VISIBLE) {
                        setLoadingState(false);
                    }
                }else {
                    completed();
                }
            }

            handler.postDelayed(seekBarRunnable, 500);
        }
    };

    /**
     * Drag anchors: raw pointer position and view position captured on touch-down.
     */
    float lastX;
    float lastY;
    float startX;
    float startY;
    
    private FullScreenChatToolBar fullScreenChatToolBar = new FullScreenChatToolBar();

    /**
     * Handles dragging and double-tap in the small window, and tap behaviour in both modes.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Anchors are only recorded in small mode, the only mode that can be dragged.
            if (!fullScreen) {
                lastX = e.getRawX();
                lastY = e.getRawY();

                startX = getX();
                startY = getY();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In full screen a tap toggles the toolbar; in the small window it toggles playback.
            if (fullScreen) {
                if (fullScreenChatToolBar.isVisible()) {
                    fullScreenChatToolBar.dismiss();
                } else {
                    showFullScreenToolBar();
                }
            } else {
                pause();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!fullScreen) {
                switchFullScreen();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!fullScreen) {
                // New position is the start position plus the pointer delta, clamped to stay on
                // screen; with screenWidth 1280 and a 400 px wide view, desX is limited to 0..880.
                float dx = e2.getRawX() - lastX;
                float dy = e2.getRawY() - lastY;
                float desX = startX + dx;
                float desY = startY + dy;
                
                if (desX < 0) {
                    desX = 0;
                }
                if (desX > (screenWidth - getWidth())) {
                    desX = screenWidth - getWidth();
                }
                if (desY < 0) {
                    desY = 0;
                }
                if(desY > (screenHeight - getHeight())){
                    desY = screenHeight - getHeight();
                }
                setX(desX);
                setY(desY);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    });

    /**
     * Takes the ElasticScreen from a HomePage host, then inflates the layout and registers the
     * signal handlers.
     */
    public RecordPlayer(Context context) {
        super(context);
        
        if (getContext() instanceof HomePage) {
            elasticScreen = ((HomePage) getContext()).getElasticScreen();
        }
        
        init();
        connect();
    }

    /**
     * A null URL is ignored. Playback starts at once and the completion state is reset, but the
     * seek-bar poll only starts in onPrepared.
     */
    public void setUrl(String url) {
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
            playing = true;
            completed = false;
            current = 0;
            if (completePrompt != null) {
                completePrompt.setVisibility(View.GONE);
            }
            if (fullScreenChatToolBar != null) {
                fullScreenChatToolBar.setplayState(true);
            }
        }
    }

    /**
     * Stores the id that every signal handler compares against, and requests the like count and
     * the first comment segment from time 0. The judged state is only requested when a user is
     * logged in.
     */
    public void setProgramId(String programId) {
        this.programId = programId;
        LiveModule.getInstance().queryRecordLikeCount(programId);
        LiveModule.getInstance().queryElasticScreen(0, 0, programId);
        if (Ln.isUserLogined()) {
            LiveModule.getInstance().queryRecordIsJudged(programId);            
        }
    }
    
    /**
     * Shows the thumbnail as a cover, with the spinner, until the poll sees playback and hides
     * them.
     */
    public void setThumb(String thumbUrl) {
        ImageLoader.getInstance().displayImage(thumbUrl, imageView);
        setLoadingState(true);
    }
    
    /**
     * Converts seconds to ms; 90 gives 90000.
     */
    public void setDuration(int duration) {
        this.duration = duration * 1000;
    }

    public void setParent(ViewGroup parent) {
        this.parent = parent;
    }

    /**
     * Clears all per-program state and cached segments and stops the poll. The view is removed
     * from the stored parent only if it is currently attached.
     */
    public void finish() {
        bad = 0;
        good = 0;
        current = 0;
        duration = 0;
        resumeTime = 0;
        playing = false;
        prepared = false;
        completed = false;
        seeking = false;
        programId = null;
        recordSubtitleList.clear();
        if (fullScreenChatToolBar != null) {
            fullScreenChatToolBar.setplayState(false);            
        }
        if (completePrompt != null) {
            completePrompt.setVisibility(View.GONE);
        }
        handler.removeCallbacks(seekBarRunnable);
        if (getParent() != null) {
            parent.removeView(this);
            exist = false;
        }
    }

    /**
     * Does nothing without a stored parent. It first detaches from any current parent, then adds
     * itself and always ends in full screen: from small mode switchFullScreen flips the flag and
     * shows the overlay and toolbar, otherwise they are shown directly.
     */
    public void showToParentView() {
        if (parent != null) {
            if (getParent() != null) {
                ViewGroup vp = (ViewGroup) getParent();
                vp.removeView(RecordPlayer.this);
            }
            parent.addView(this);
            elasticScreen.setParent(RecordPlayer.this);
            if (!fullScreen) {
                switchFullScreen();
            }else {
                elasticScreen.showToParentView();
                showFullScreenToolBar();
            }
            exist = true;
        }
    }
    
    public boolean isExist() {
        return exist;
    }
    
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Restores the saved position and only restarts if playback was intended. The cover and
     * spinner stay up until a poll sees the player playing.
     */
    public void onResume() {
        videoView.seekTo(resumeTime);
        if (playing) {
            videoView.start();            
        }
        setLoadingState(true);
    }
    
    public void onPause() {
        resumeTime = videoView.getCurrentPosition();
        videoView.pause();
    }
    
    public String getProgramId() {
        return programId;
    }

    /**
     * Every touch goes to the gesture detector; onDown returns true, so the rest of each gesture
     * reaches this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.record_media_player, RecordPlayer.this, true);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setKeepScreenOn(true);
        // Removing before posting keeps a single poll loop when the player is prepared again after
        // a new URL.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                loadingBar.setVisibility(View.GONE);
                
                fullScreenChatToolBar.setRecordSeekBarMax(getDuration());
                handler.removeCallbacks(seekBarRunnable);
                handler.post(seekBarRunnable);
                // When a seek finishes, this clears the spinner shown by a seek-bar drop and the
                // completion and seeking flags.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        L.debug(this, "seek complete");
                        
                        loadingBar.setVisibility(View.GONE);
                        completed = false;
                        seeking = false;                        
                    }
                });
            }
        });
        // Returning true marks the error as handled, so the completion listener is not called;
        // that only happens while playing at position 0. Otherwise MediaPlayer goes on to
        // onCompletion, which runs completed().
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                L.debug(this, "error, what: %d, extra: %d", what, extra);
                if (fullScreenChatToolBar != null) {
                    fullScreenChatToolBar.dismiss();
                }
                L.error("alintestduration", "currentPosition = %d ; duration = %d", videoView.getCurrentPosition(),
                        getDuration());
                return playing && videoView.getCurrentPosition() == 0;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed();
            }
        });

        // Lets the view draw, and places the video surface in the media-overlay layer.
        videoView.setWillNotDraw(false);
        videoView.setZOrderMediaOverlay(true);
        
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        closeBtn = (Button) findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageView = (ImageView) findViewById(R.id.image_view);
        alertView = (AlertView) findViewById(R.id.alert);
        completePrompt = (TextView) findViewById(R.id.tv_conplete);
        
        // The height excludes the status bar; if its height cannot be read, the full display
        // height is used.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels - getStatusBarHeight();
    }

    /**
     * Binds the signal handlers below by method-name string, so renaming one of them breaks its
     * binding.
     */
    private void connect() {
        YY.connect(YSignal.Subtitle, this, "onSubtitle");
        YY.connect(YSignal.LikeRecord, this, "onLikeResult");
        YY.connect(YSignal.SendSubtitle, this, "onSendSubtitleResult");
        YY.connect(YSignal.RecordLikeCount, this, "onRecordLikeCount");
        YY.connect(YSignal.IsJudgedRecord, this, "onIsJudgedRecord");
        
        Event.NetworkStatusChanged.connect(this, "onNetworkStatusChanged");
        ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onLoginSucceed");
    }
    
    /**
     * Builds one segment starting at the requested time; replies for other programs are dropped.
     */
    public void onSubtitle(Integer timeEnd, List<ChannelInfo.SubtitleData> module, String pid) {
        if (pid.equals(programId)) {
            RecordSubtitle recordSubtitle = new RecordSubtitle();
            recordSubtitle.startTime = timeEnd;
            // An empty reply after preparation means no more comments, so the segment runs to the
            // video's end.
            if (FP.empty(module)) {
                if (!prepared) {
                    //还没得到视频总长。此时returnList为空不要置最后时间数为0
                    return;
                }
                recordSubtitle.endTime = getDuration();
            }else {
                // The segment ends at the last item's time, so reply items are taken to be in time
                // order.
                if (module.get(module.size() - 1) != null) {
                    recordSubtitle.endTime = module.get(module.size() - 1).timep;                    
                }
                for (ChannelInfo.SubtitleData subtitleData : module) {
                    recordSubtitle.subtitleDataList.add(subtitleData);
                }
                
                // Example: a query at 30000 gets 120 items, the last at 85000, and the duration is
                // 600000; since 120 < 500 the segment becomes [30000, 600000]. A full 500-item
                // page keeps 85000, and the next query is sent when the poll is within 5 s of it.
                if (module.size() < BARRAGE_COUNT && prepared && recordSubtitle.endTime < getDuration()) {
                    recordSubtitle.endTime = getDuration();
                }
            }

            addRecordSubTitle(recordSubtitle);
        }
    }

    /**
     * A successful vote updates the counts locally and marks the toolbar as already judged.
     */
    public void onLikeResult(Boolean isLike, String pid, Boolean result) {
        if (pid.equals(programId) && result) {
            if (isLike) {
                good++;
            } else {
                bad++;
            }
            fullScreenChatToolBar.setSupportState(true, true);

            fullScreenChatToolBar.setSupportCount(good, bad);
        }
    }
    
    public void onSendSubtitleResult(String pid, Boolean result) {
        L.debug(this, "on send subtitle result: %b, programId: %s", result, pid);
    }
    
    /**
     * Server counts replace the local ones.
     */
    public void onRecordLikeCount(Integer good, Integer bad, String pid) {
        if (pid.equals(programId)) {
            this.good = good;
            this.bad = bad;
            fullScreenChatToolBar.setSupportCount(good, bad);
        }
    }
    
    public void onIsJudgedRecord(Boolean result, String pid) {
        if (pid.equals(programId)) {
            fullScreenChatToolBar.setSupportState(true, result);
        }
    }
    
    /**
     * When offline, shows an alert whose button opens Wi-Fi settings; this needs the context to be
     * an Activity.
     */
    public void onNetworkStatusChanged(Boolean connected) {
        if (connected) {
            alertView.setVisibility(View.GONE);
        }else {
            alertView.setAlertIcon(-1, R.drawable.icon_alert_cut_off_net);
            alertView.setAlertText(R.string.content_alert_g);
            alertView.setButtons(new int[]{R.string.content_alert_h});
            alertView.setOnBtnClickedListener(new AlertView.OnBtnClickedListener() {
                
                @Override
                public void onBtnClicked(int witchBtn) {
                    StartActivity.wifiSetting((Activity) getContext());
                }
            });
            alertView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * After login, requests the judged state for the current program.
     */
    public void onLoginSucceed(Integer event, Object[] args) {
        LiveModule.getInstance().queryRecordIsJudged(programId);
    }
    
    /**
     * After completion, replays from START_TIME and re-posts the poll that completed() removed.
     * Otherwise it toggles between pause and start, and either way hides the end prompt.
     */
    private void pause(){
        if (completed) {
            videoView.start();
            videoView.seekTo(START_TIME);
            playing = true;
            completed = false;
            handler.post(seekBarRunnable);
        } else if (videoView.isPlaying()){
            videoView.pause();
            playing = false;
        } else {
            videoView.start();
            playing = true;
        }
        fullScreenChatToolBar.setplayState(playing);
        completePrompt.setVisibility(View.GONE);
    }
    
    /**
     * Shows the cover, stops the poll and marks playback as ended. In full screen,
     * switchFullScreen moves to the small window, where a tap replays.
     */
    private void completed(){
        imageView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(seekBarRunnable);
        completed = true;
        playing = false;
        L.debug(this, "player complete");
        if (fullScreenChatToolBar != null) {
            fullScreenChatToolBar.setplayState(false);            
        }
        if (fullScreen) {
            fullScreenChatToolBar.dismiss();
            switchFullScreen();
        }
        completePrompt.setVisibility(View.VISIBLE);
    }
    
    /**
     * Only shown when hosted by a HomePage, whose fragment manager hosts the toolbar; the current
     * counts are passed in.
     */
    private void showFullScreenToolBar(){
        if (fullScreenChatToolBar != null && getContext() instanceof HomePage) {
            fullScreenChatToolBar.showRecordBar(((HomePage)getContext()).getFragmentManager(), new FullScreenChatToolBar.OnRecordBarListener() {

                @Override
                public void onProgressChanged(int musicProgress) {
                    fullScreenChatToolBar.setRecordBarCurrent(musicProgress);
                }

                @Override
                public void onStopTrackingTouch(int progress) {
                    // A drop at or beyond the end is handled as completion, with the bar pinned at
                    // the end.
                    if (progress >= getDuration()) {
                        videoView.pause();
                        completed();
                        fullScreenChatToolBar.setRecordSeekBarProgress(getDuration());
                    }else {
                        // A drop at 0 seeks to START_TIME instead.
                        if (progress == 0) {
                        	progress = START_TIME;
                        }
                        // A drop while paused or completed also resumes playback and restarts the
                        // poll. The spinner stays up until onSeekComplete.
                        if (!videoView.isPlaying()) {
                            fullScreenChatToolBar.setplayState(true);
                            videoView.start();
                            playing = true;
                            completed = false;
                            handler.removeCallbacks(seekBarRunnable);
                            handler.post(seekBarRunnable);
                        }
                        videoView.seekTo(progress);
                        completePrompt.setVisibility(View.GONE);
                        L.debug(this, "seek to: %d", progress);
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPause() {
                    pause();
                }

                @Override
                public void onSwitchSmall() {
                    switchFullScreen();
                }
                
                @Override
                public void onClickSupport(View view) {
                    like();
                }

                @Override
                public void onClickNonsupport(View view) {
                    dislike();
                }
            }, good, bad);
            fullScreenChatToolBar.setOnFullScreenChatToolbarListener(new FullScreenChatToolBar.OnFullScreenChatToolbarListener() {
                
                @Override
                public boolean onSendText(String text) {
                    // Empty text is rejected with a toast; non-empty text is accepted even when no
                    // program is set, but is only sent with a program id.
                    if (text.length() != 0) {
                        if (programId != null) {
                            sendSubTitle(text, videoView.getCurrentPosition());
                        }
                        return true;
                    }
                    YToast.show(R.string.err_empty_text);
                    return false;
                }
            });
        }
    }
    
    /**
     * Showing is immediate; hiding waits 500 ms.
     */
    private void setLoadingState(boolean isLoading) {
        if (isLoading) {
            loadingBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
        }else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }
            }, 500);            
        }
    }
    
    /**
     * Returns null when no cached segment covers the time; getRecordSubtitle has then queried for
     * it. Otherwise it returns comments in (time, time + 500], stopping at the first later one;
     * for time 12000 it returns those at 12001..12500.
     */
    private List<String> getElacticScreen(int time){
        RecordSubtitle recordSubtitle= getRecordSubtitle(time);
        List<String> result = new ArrayList<String>();
        if (recordSubtitle != null) {
            List<ChannelInfo.SubtitleData> list = recordSubtitle.subtitleDataList;
            for (int i = 0; i < list.size(); i++) {
                ChannelInfo.SubtitleData es = list.get(i);
                int timeSubtitle = es.timep;
                if (timeSubtitle > time && timeSubtitle <= time + 500) {
                    result.add(es.content);
                }
                if (timeSubtitle > time + 500) {
                    return result;
                }                
            }
            // Getting here means the scan passed every comment without finding a later one. The
            // segment is then marked finished, and can be pruned once more than 10 are cached.
            recordSubtitle.finish = true;
            return result;
        }
        return null;
    }
    
    /**
     * Sends message what = 1 with the list to ElasticScreen's static handler; the list is dropped
     * if that handler is null.
     */
    private void addElasticScreen(List<String> list){
        if (ElasticScreen.handler != null) {
            Message message = new Message();
            message.what = 1;
            message.obj = list;
            ElasticScreen.handler.sendMessage(message);
        }
    }
    
    /**
     * Sends the comment to the server, shows it at once, and inserts it into the covering cached
     * segment before the first later entry, keeping timep order. If no segment covers the time, it
     * is not cached.
     */
    private void sendSubTitle(String subTitle, int currentTime){
        LiveModule.getInstance().sendElasticScreen(subTitle, currentTime, programId);
        
        List<String> list = new ArrayList<String>();
        list.add(subTitle);
        addElasticScreen(list);

        ChannelInfo.SubtitleData subtitleData = new ChannelInfo.SubtitleData();
        subtitleData.uid = Ln.getUid();
        subtitleData.timep = currentTime;
        subtitleData.pid = programId;
        subtitleData.content = subTitle;
        RecordSubtitle recordSubtitle = getRecordSubtitle(currentTime);
        if (recordSubtitle != null) {
            for (int i = 0; i < recordSubtitle.subtitleDataList.size(); i++) {
                if (recordSubtitle.subtitleDataList.get(i).timep > currentTime) {
                    recordSubtitle.subtitleDataList.add(i, subtitleData);
                    return;
                }
            }
            recordSubtitle.subtitleDataList.add(subtitleData);
        }
    }
    
    private void like() {
        LiveModule.getInstance().likeRecord(programId);
    }

    private void dislike() {
        LiveModule.getInstance().dislikeRecord(programId);
    }
    
    /**
     * Inserts a segment before the first one starting after its end. Example: with [0–20000] and
     * [60000–90000] cached, a new [23000–50000] goes to index 1, and since 23000 - 20000 = 3000 ≤
     * 5000 the first segment gets haveNext.
     */
    private void addRecordSubTitle(RecordSubtitle newRecordSubtitle) {
        //先找位置
        for (int i = 0; i < recordSubtitleList.size(); i++) {
            if (recordSubtitleList.get(i).startTime > newRecordSubtitle.endTime) {
                //找到位置
                
                //把新值插入此位置
                recordSubtitleList.add(i, newRecordSubtitle);
                if (i > 0 && newRecordSubtitle.startTime - recordSubtitleList.get(i-1).endTime <= TIME_TO_QUERY_NEXT_SUBTITLE) {
                    recordSubtitleList.get(i-1).haveNext = true;
                }
                return;
            }
        }
        //到这里表示没有找到位置，他一定在最后了，删除的操作是在这里依然处理
        
        if (recordSubtitleList.size() == 0) {
            recordSubtitleList.add(newRecordSubtitle);
        }else if (newRecordSubtitle.startTime >= recordSubtitleList.get(recordSubtitleList.size() - 1).endTime) {
            newRecordSubtitle.startTime = recordSubtitleList.get(recordSubtitleList.size() - 1).endTime;
            recordSubtitleList.get(recordSubtitleList.size() - 1).haveNext = true;
            
            recordSubtitleList.add(newRecordSubtitle);
        }
        
        // Once more than 10 segments are cached, all the finished ones are removed.
        if (recordSubtitleList.size() > 10) {
            Iterator<RecordSubtitle> iterator = recordSubtitleList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().finish) {
                    iterator.remove();
                }                
            }
        }
    }
    
    /**
     * Returns the first segment with start ≤ time ≤ end. For [0–20000] at 16000 the gap 4000 <
     * 5000 requests from 20000; this repeats on every call until a following segment sets
     * haveNext. With no covering segment, it requests from the time itself.
     */
    private RecordSubtitle getRecordSubtitle(int time) {
        for (int i = 0; i < recordSubtitleList.size(); i++) {
            RecordSubtitle recordSubtitle = recordSubtitleList.get(i);
            if (recordSubtitle.startTime <= time && recordSubtitle.endTime >= time) {
                if (recordSubtitle.endTime - time < TIME_TO_QUERY_NEXT_SUBTITLE && !recordSubtitle.haveNext) {
                    LiveModule.getInstance().queryElasticScreen(recordSubtitle.endTime, 0, programId);
                }
                return recordSubtitle;
            }
        }
        LiveModule.getInstance().queryElasticScreen(time, 0, programId);
        return null;
    }
    
    /**
     * Uses the player's length unless it is 0 or below the current position, in which case the
     * value from setDuration is used; for example, 0 before preparation gives the stored 90000.
     */
    private int getDuration() {
        return (videoView != null && (videoView.getDuration() < videoView.getCurrentPosition() || videoView.getDuration() == 0)) ? duration : videoView.getDuration();
    } 
    
    /**
     * Reads the platform's internal status_bar_height dimension by reflection; any failure leaves
     * it at 0.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object object = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(object);
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }
    
    /**
     * Full screen pins the view to the top-left at match-parent size, shows the overlay and
     * toolbar, hides the close button, and sets the video width to 4:3 of the screen height (800
     * gives 1066). Small mode stops the overlay, uses the fixed small dimensions at the
     * bottom-left, and shows the close button.
     */
    public void switchFullScreen(){
        fullScreen = !fullScreen;
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (fullScreen) {
            setX(0);
            setY(0);
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height= LayoutParams.MATCH_PARENT;

            elasticScreen.showToParentView();
            showFullScreenToolBar();
            closeBtn.setVisibility(View.GONE);
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
            params.width = screenHeight * 4 / 3;
        } 
        else {
            elasticScreen.finish();
            
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.small_video_width);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.small_video_height);
            
            setX(0);
            setY(screenHeight - layoutParams.height);
            
            closeBtn.setVisibility(View.VISIBLE);
         }
        // Applies the changed layout params.
        requestLayout();
        if (layoutParams.width > 0) {
            int width = layoutParams.width;
        }else {
            int width = screenWidth;
        }
        if (layoutParams.height > 0) {
            int height = layoutParams.height;
        }else {
            int height = screenHeight;
        }
	}
    
    /**
     * One cached span [startTime, endTime] in ms of comments ordered by timep. haveNext means an
     * adjoining segment follows, and finish means the poll has scanned past all of its comments.
     */
    private class RecordSubtitle{
        
        public boolean finish = false;
        public boolean haveNext = false;
        public int startTime = 0;
        public int endTime = 0;
        public List<ChannelInfo.SubtitleData> subtitleDataList = new ArrayList<ChannelInfo.SubtitleData>();
        
        public RecordSubtitle() {
            
        }
    }
}
