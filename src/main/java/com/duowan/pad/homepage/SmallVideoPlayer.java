/*
 * Shows a live video in a small window that floats over a host FrameLayout and can be dragged,
 * with a close button in its top-end corner. Callers first give it the host with setParent, may
 * set the player state with setVideoPlayerCurrentState, and then call showToParentView. That call
 * builds a fresh VideoPlayer, attaches the player and the button, adds this view to the host and
 * sets the exist flag and Properties.smallVideoExist. finish undoes all of this and tells the
 * video observers about the sub-channel stream. Handlers registered by name in the constructor
 * rebuild the player when the chorus list changes and keep the speaker's poster URL current.
 */
package com.duowan.pad.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.splash.SplashActivity;
import com.duowan.pad.ui.widget.VideoPlayer;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.callback.ChannelCallback;

public class SmallVideoPlayer extends FrameLayout {
    /**
     * Screen bounds are copied once from SplashActivity and only used to keep a drag inside the
     * screen, so a later change in size is not seen here.
     */
    private int screenWidth;
    private int screenHeigh;
    private GestureDetector mSmallVideoPlayerGesture;
    private VideoPlayer mVideoPlayer;
    private OnTouchListener mSmallVideoPlayerTouchListener;
    private Button closeBtn;
    private Icallback mIcallback;
    private FrameLayout parent;
    private Context context;
    /**
     * True from showToParentView until finish, and onChorusListChanged only rebuilds the player
     * while it is true.
     */
    private boolean exist = false;
    /**
     * Poster image applied to every newly built player; onMphonePhotoList sets it and
     * onQuitChannel clears it.
     */
    private String cardUrl = "";
    /**
     * Passed to VideoPlayer.setStateChanged on each build; a value of 0 also makes
     * showToParentView start the stream.
     */
    private int liveVideoState;

    public SmallVideoPlayer(android.content.Context context) {
        this(context, null);
    };

    public SmallVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        initView();
        initListener();
        addEvent();
    }

    private void initView() {
        screenWidth = SplashActivity.screenWidth;
        screenHeigh = SplashActivity.screenHeigh;
        // The window's size comes from dimension resources, and the bottom-start gravity puts it
        // at the host's lower-left corner until it is dragged.
        LayoutParams flayoutParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.small_video_width),
                getResources().getDimensionPixelSize(R.dimen.small_video_height));
        flayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        setLayoutParams(flayoutParams);
        // The close button is created once and attached again every time the player is rebuilt.
        closeBtn = new Button(context);
        closeBtn.setBackgroundResource(R.drawable.button_smallview_close_white);
        LayoutParams btnParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.small_video_closebtn),
                getResources().getDimensionPixelSize(R.dimen.small_video_closebtn));
        btnParams.gravity = Gravity.TOP | Gravity.END;
        closeBtn.setLayoutParams(btnParams);

    }

    private void initListener() {
        mSmallVideoPlayerGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on receiving the touch sequence,
                // which it needs to recognise a double tap.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mIcallback != null) {
                    mIcallback.onSmallVideoPlayerDoubleTap();
                }
                return true;
            }

        });
        // The listener goes on the VideoPlayer, but it moves this whole window, and it uses raw
        // screen coordinates so the offset stays right while the view moves under the finger.
        mSmallVideoPlayerTouchListener = new OnTouchListener() {
            float startX, startY;
            int lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the finger's screen position and the window's position at the
                        // start of the drag, and each move is measured against them.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        startX = getX();
                        startY = getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // For example, with the window at x=100 and the finger down at rawX=300, a
                        // move to 350 gives desX=150; with screenWidth 1280 and width 320, desX is
                        // clamped to the range 0 to 960.
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        float desX = startX + dx;
                        float desY = startY + dy;
                        if (desX < 0)
                            desX = 0;
                        if (desX > screenWidth - getWidth())
                            desX = screenWidth - getWidth();
                        if (desY < 0)
                            desY = 0;
                        if (desY > screenHeigh - getHeight())
                            desY = screenHeigh - getHeight();
                        setX(desX);
                        setY(desY);
                        break;
                }
                // Every event is also passed to the gesture detector, and its result is returned
                // so the listener keeps consuming the sequence.
                return mSmallVideoPlayerGesture.onTouchEvent(event);
            }
        };
        closeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves the channel before the window is torn down.
                Ln.call(E_Interface_Biz.E_quitChannel);
                finish();
            }
        });
    }

    // 初始化VideoPlayer
    private void initVideoPlayer() {
        // A new player is built on each call and replaces the reference to the old one, so callers
        // stop the old player first.
        mVideoPlayer = new VideoPlayer(context);
        mVideoPlayer.setViewTopPriority(true);
        mVideoPlayer.setOnTouchListener(mSmallVideoPlayerTouchListener);
        mVideoPlayer.setStateChanged(liveVideoState);
        // If loading the poster runs out of memory, garbage collection is requested and the player
        // is used without a poster.
        try {
            mVideoPlayer.getPoster().setImageURI(cardUrl);
        } catch (OutOfMemoryError oom) {
            System.gc();
        }
    }

    public void setIcallback(Icallback mIcallback) {
        this.mIcallback = mIcallback;
    }

    public void setParent(FrameLayout parent) {
        this.parent = parent;
    }

    public void finish() {
        // The flag is cleared and playback stopped before the view is detached, and the shared
        // property is reset afterwards.
        exist = false;
        mVideoPlayer.stop();
        removeAllViews();
        // Removes this view from the stored host only while it is attached to some parent.
        if (getParent() != null) {
            parent.removeView(this);
        }
        Properties.smallVideoExist.set(false);
        // Tells every Video observer about a stream change on the current sub-channel.
        NotificationCenter.INSTANCE.getObserver(ChannelCallback.Video.class).onVideoStreamChange(ChannelModel.subSid());
    }

    public void showToParentView() {
        // Does nothing until setParent has been called.
        if (parent != null) {
            Properties.smallVideoExist.set(true);
            // Stops the player that is already showing before a new one replaces it.
            if (exist && mVideoPlayer != null) {
                mVideoPlayer.stop();
            }
            initVideoPlayer();
            if (getChildCount() > 0)
                removeAllViews();
            addView(mVideoPlayer);
            addView(closeBtn);
            // A view can have only one parent, so this view is detached from any current one
            // before it is added to the host.
            if (getParent() != null) {
                ViewGroup vp = (ViewGroup) getParent();
                vp.removeView(this);
            }
            parent.addView(this);
            exist = true;
            // Starts the stream on the channel sid only in state 0; in other states the player
            // shows whatever setStateChanged gave it.
            if (liveVideoState == 0)
                mVideoPlayer.onVideoStreamChange(ChannelModel.sid());
        }
    }

    /**
     * Runs only while the window is shown; it rebuilds the player and restarts the stream on the
     * channel sid whatever the state is.
     */
    public void onChorusListChanged(Integer evt, Object[] args) {
        L.error(this, "****************chorusListChanged");
        if (isExist()) {
            if (mVideoPlayer != null) {
                mVideoPlayer.stop();
                removeAllViews();
            }
            initVideoPlayer();
            if (getChildCount() > 0)
                removeAllViews();
            addView(mVideoPlayer);
            addView(closeBtn);
            mVideoPlayer.onVideoStreamChange(ChannelModel.sid());
        }
    }

    public void onMphonePhotoList(Integer evt, Object[] args) {
        // args[0] is expected to be a Long uid and args[1] a String URL.
        long uid = (Long) args[0];
        String cardUrl = (String) args[1];
        // Only the current speaker's photo is used, and it is stored so that later rebuilds show
        // it too.
        if (uid == Properties.speakerUid.get()) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPoster().setImageURI(cardUrl);
            }
            this.cardUrl = cardUrl;
        }

    }

    public void onQuitChannel(Integer evt, Object[] args) {
        cardUrl = "";
    }

    private void addEvent() {
        // The handlers are found by their method-name strings, so renaming those methods stops
        // them from receiving events.
        ModuleCenter.addEventTo(E_Event_Biz.E_SessionChorusListChanged, this, "onChorusListChanged");
        ModuleCenter.addEventTo(E_Event_Biz.E_IM_MphonePhotoList, this, "onMphonePhotoList");
        ModuleCenter.addEventTo(E_Event_Biz.E_QuitChannel, this, "onQuitChannel");
    }

    public boolean isExist() {
        return exist;
    }

    public void setVideoPlayerCurrentState(int currentState) {
        // Takes effect at the next showToParentView or chorus rebuild, not on the player that is
        // already playing.
        liveVideoState = currentState;
    }

    public interface Icallback {
        public void onSmallVideoPlayerDoubleTap();
    }

}
