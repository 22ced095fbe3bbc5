/*
 * Runs a live room screen. It inflates a layout, takes three fragments (title, message board,
 * video room) from the hosting Activity, and connects them to the tool bar and the sliding panel.
 * When the video room switches to or from full screen, the panels around it are hidden or
 * restored, and display is handed to an ElasticScreen. The tool bar opens and closes the channel
 * list by sliding the layout, and channelListShowing tracks whether the list is open. The title's
 * night button flips nightPattern and restyles every part. setElasticScreen and
 * setLiveRoomListener must be called before those callbacks fire, because their fields are used
 * without null checks.
 */
package com.duowan.pad.liveroom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.duowan.Ln;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.dialog.view.SmileViewPager;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.liveroom.view.ChannelToolBar;
import com.duowan.pad.liveroom.view.ElasticScreen;
import com.duowan.pad.report.ReportDialog;
import com.duowan.pad.ui.widget.SlidingRelativeLayout;
import com.duowan.sdk.def.E_Interface_Biz;

public class LiveRoomFrame extends FrameLayout {

    /**
     * Callbacks to the owner. onLeave is forwarded from the video room, and onInform is called
     * after the channel list has been closed without animation.
     */
    public interface LiveRoomListener {
        void onLeave();

        void onInform();
    }

    private LiveRoomListener liveRoomListener;
    private ElasticScreen elasticScreen;
    private ChannelToolBar toolBar;
    private ChannelList channelList;
    private SlidingRelativeLayout slidingLayout;
    private SmileViewPager smileViewPager;
    private MessageBoard messageBoard;
    private VideoRoom videoRoom;
    private RelativeLayout background;
    private RoomTitle roomTitle;

    /**
     * Starts true, so the first night click turns it false and applies the else-branch resources.
     */
    private boolean nightPattern = true;
    /**
     * Set true by onExpanded and false by closeSlideLayout. The delayed hide in closeSlideLayout
     * reads it to know whether the list was reopened.
     */
    private boolean channelListShowing = false;
    /**
     * Bound to the main looper, so the delayed hide touches views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Every constructor calls init, which casts the context to Activity, so a non-Activity context
     * fails here.
     */
    public LiveRoomFrame(Context context) {
        super(context);
        init(context);
    }

    public LiveRoomFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveRoomFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setLiveRoomListener(LiveRoomListener listener) {
        this.liveRoomListener = listener;
    }

    public void setElasticScreen(ElasticScreen e){
        elasticScreen = e;
    }
    
    public boolean isFullScreen() {
        return videoRoom.isFullScreen();
    }

    public void switchFullScreenMode() {
        videoRoom.switchFullScreenMode();
    }

    /**
     * Hands the pager from this frame's layout to the message board, which has no reference to it
     * on its own.
     */
    public void firstDisplay() {
        messageBoard.setSmileViewPager(smileViewPager);
    }

    /**
     * A sid of -1 skips everything. With backFromSmallView true, only the video room and the
     * channel list get the sid pair, and no join call is made. Any exception triggers a collection
     * request and is logged under the HomePage class.
     */
    public void initData(long sid,long subSid, boolean backFromSmallView, String thumb) {
        if (sid != -1) {
            try {
                videoRoom.setCurrentRoomSid(sid, subSid);
                channelList.setCurrentRoomSid(sid, subSid);
                if (!backFromSmallView) {
                    Ln.call(E_Interface_Biz.E_joinChannel, sid, subSid, true, true);
                }
            } catch (Exception e) {
                System.gc();
                L.error(HomePage.class, e);
            }
        }
    }

    /**
     * Builds the report dialog from the video room's current poster bitmap.
     */
    public void report() {
        Bitmap bm = videoRoom.getPosterImage();
        ReportDialog dialog = new ReportDialog(getContext(), bm);
        dialog.show();
    }

    /**
     * The three fragments come from the Activity's fragment manager, which returns null for an id
     * it does not hold. They must therefore be registered before this view is built, since the
     * wiring below dereferences them.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.liveroom_frame, this);
        background = (RelativeLayout) findViewById(R.id.background);
        toolBar = (ChannelToolBar) findViewById(R.id.tool_bar);
        channelList = (ChannelList) findViewById(R.id.liveroom_list);
        slidingLayout = (SlidingRelativeLayout) findViewById(R.id.sliding_layout);
        smileViewPager = (SmileViewPager) findViewById(R.id.smile_view_pager);
        roomTitle = (RoomTitle) ((Activity) context).getFragmentManager().findFragmentById(R.id.room_title);
        messageBoard = (MessageBoard) ((Activity) context).getFragmentManager().findFragmentById(R.id.message_board);
        videoRoom = (VideoRoom) ((Activity) context).getFragmentManager().findFragmentById(R.id.video_room);
        // Runs only after every view and fragment field is filled, because each init step uses
        // several of them.
        initSlidingLayout(context);
        initVideoRoom(context);
        initListener();
    }

    private void initListener() {
        toolBar.setChannelToolListener(channelToolListener);
        roomTitle.setOnNightClickListener(onNightClickListener);
    }

    private void initVideoRoom(Context context) {
        videoRoom.setListener(new VideoRoom.OnVideoRoomListener() {

            @Override
            public void onLeaveRoom() {
                liveRoomListener.onLeave();
            }

            @Override
            public void onFullScreen(boolean isFullScreen) {
                // The list is closed without animation so it disappears at once. Channel count
                // updates stop while the title is hidden.
                if (isFullScreen) {
                    closeSlideLayout(false);
                    channelList.setVisibility(View.GONE);
                    roomTitle.getView().setVisibility(View.GONE);
                    roomTitle.stopUpdateChannelCount();
                    messageBoard.getView().setVisibility(View.GONE);
                    messageBoard.switchFullScrees(true);
                    toolBar.setVisibility(View.GONE);
                    // Attaches the elastic screen to this frame. Its quit callback toggles the
                    // video room only if it is still full screen, which calls back here with
                    // false.
                    elasticScreen.setParent(LiveRoomFrame.this);
                    elasticScreen.setIcallback(new ElasticScreen.Icallback() {
                        @Override
                        public void onQuitFullScreen() {
                            if (videoRoom.isFullScreen()) {
                                videoRoom.switchFullScreenMode();
                            }
                        }
                    });
                    elasticScreen.showToParentView();
                } else {
                    // Leaving full screen reverses each step above: the elastic screen is
                    // finished, the panels are shown, and count updates restart.
                    elasticScreen.finish();
                    channelList.setVisibility(View.VISIBLE);
                    roomTitle.getView().setVisibility(View.VISIBLE);
                    roomTitle.startUpdateChannelCount();
                    messageBoard.getView().setVisibility(View.VISIBLE);
                    messageBoard.switchFullScrees(false);
                    toolBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void showFullScreenChatToolBar() {
                messageBoard.showFullScreenChatToolBar();
            }

            @Override
            public void onClickVideoScreen() {
                messageBoard.clearChatInputState();
            }

        });
    }

    private void initSlidingLayout(Context context) {
        slidingLayout.setOnSlideListener(new SlidingRelativeLayout.OnRelativeLayoutSlideListener() {

            @Override
            public void onSlide(boolean leftSlide) {
                // Only a left slide while the list is open closes it; right slides and slides
                // while it is closed are ignored.
                if (leftSlide && channelListShowing) {
                    closeSlideLayout(true);
                }
            }

        });
    }

    /**
     * Both paths move the sliding layout back to x=0, clear channelListShowing and reset the tool
     * bar. Only the animated path hides the list later.
     */
    public void closeSlideLayout(boolean isAnimate) {
        if (isAnimate) {
            slidingLayout.smoothSlideXTo(0);
            // Hide the list once the slide animation has finished, unless it was reopened meanwhile
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!channelListShowing) {
                        channelList.setVisibility(View.GONE);
                    }
                }
            }, 500);
        } else {
            // A zero-duration move, so the list can be hidden right away.
            slidingLayout.slideXTo(0, 0);
            channelList.setVisibility(View.GONE);
        }
        // Cleared right away, so the delayed hide sees false unless onExpanded reopens the list
        // within the 500 ms.
        channelListShowing = false;
        toolBar.reset();
    }

    private OnClickListener onNightClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The new value goes to the tool bar, the list and the video room. The branches below
            // then restyle the title, background, sub channel users and the chat bar views,
            // setting the same views in each branch.
            nightPattern = !nightPattern;
            toolBar.setNightPartten(nightPattern);
            channelList.setNightPartten(nightPattern);
            videoRoom.setNightPartten(nightPattern);
            if (nightPattern) {
                roomTitle.getView().findViewById(R.id.pattern).setBackgroundResource(R.drawable.bg_daytime_pattern);
                background.setBackgroundResource(R.drawable.background_liveroom);
                roomTitle.getView().setBackgroundResource(R.color.bg_room_title);
                videoRoom.getView().findViewById(R.id.sub_channel_users)
                        .setBackgroundResource(R.drawable.bg_sub_channel_user);
                messageBoard.getView().findViewById(R.id.channel_chat_browser)
                        .setBackgroundResource(R.color.bg_channel_chat_browser);
                messageBoard.getView().findViewById(R.id.chat_bar_layout)
                        .setBackgroundResource(R.color.bg_chat_bar_layout);
                messageBoard.getView().findViewById(R.id.smile_button)
                        .setBackgroundResource(R.drawable.button_smile);
                messageBoard.getView().findViewById(R.id.input_edit)
                        .setBackgroundResource(R.color.transparent);
                messageBoard.getView().findViewById(R.id.send_button)
                        .setBackgroundResource(R.drawable.background_chatbar_send);
                // The chat browser gets the flag through the message board's mChannelChatBrowser
                // field.
                messageBoard.mChannelChatBrowser.get().setNight(nightPattern);
            } else {
                roomTitle.getView().findViewById(R.id.pattern).setBackgroundResource(R.drawable.bg_night_pattern);
                background.setBackgroundResource(R.color.white);
                roomTitle.getView().setBackgroundResource(R.color.YTabWidget_item_bg);
                videoRoom.getView().findViewById(R.id.sub_channel_users)
                        .setBackgroundResource(R.color.white);
                messageBoard.getView().findViewById(R.id.channel_chat_browser)
                        .setBackgroundResource(R.color.bg_chat);
                messageBoard.getView().findViewById(R.id.chat_bar_layout)
                        .setBackgroundResource(R.color.navigation_topmenu_bg);
                messageBoard.getView().findViewById(R.id.smile_button)
                        .setBackgroundResource(R.drawable.button_smile_gray);
                messageBoard.getView().findViewById(R.id.input_edit)
                        .setBackgroundResource(R.color.white);
                messageBoard.getView().findViewById(R.id.send_button)
                        .setBackgroundResource(R.color.bg_channel_chat_send_btn);
                messageBoard.mChannelChatBrowser.get().setNight(nightPattern);
            }
        }

    };

    private ChannelToolBar.ChannelToolListener channelToolListener = new ChannelToolBar.ChannelToolListener() {

        @Override
        public void onClosed() {
            // A close from the tool bar animates, whereas onInform closes instantly and then
            // notifies the owner.
            closeSlideLayout(true);
        }

        @Override
        public void onInform() {
            closeSlideLayout(false);
            liveRoomListener.onInform();
        }

        @Override
        public void onExpanded() {
            // Made visible before sliding; the layout slides right by the list's current width.
            channelList.setVisibility(View.VISIBLE);
            slidingLayout.smoothSlideXTo(channelList.getWidth());
            channelListShowing = true;
        }

        @Override
        public void onTyped(ChannelToolBar.ToolType toolType) {
            // Forwards the chosen tool type to the list, which decides what to display.
            channelList.show(toolType);
        }

    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (roomTitle.getView().isShown()) {
            roomTitle.startUpdateChannelCount();
        } else {
            roomTitle.stopUpdateChannelCount();
        }
    }
}
