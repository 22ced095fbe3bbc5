/*
 * Hosts the live room's video area: it creates and re-creates a VideoPlayer inside mVideoPlayerBg
 * and turns channel, session and network events into player states, alert views and toolbar button
 * enablement. The channel ids mSid and mSubSid come from setCurrentRoomSid, from join events or
 * from the saved bundle, and rejoin and forceReconnect reuse them. cardUrl holds the poster URL so
 * every newly added player shows it at once. A double tap toggles a full-screen layout; while in
 * full screen, a top banner appears for five seconds at most once per channel sid until the
 * channel is quit. A wake lock is taken when a join starts and dropped when the join fails or the
 * channel is quit.
 */
package com.duowan.pad.liveroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.Ln;
import com.duowan.ark.def.E_Property;
import com.duowan.ark.def.Event;
import com.duowan.ark.event.IAEvent;
import com.duowan.ark.ui.widget.AsyncImageView;
import com.duowan.ark.util.DeviceUtil;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.liveroom.view.SubChannelUser;
import com.duowan.pad.liveroom.view.UserToolbar;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IABinding;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.utils.ViewSwitchManager;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.AlertView;
import com.duowan.pad.ui.widget.VideoPlayer;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImModule;
import com.yy.androidlib.util.logging.Logger;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

@IAFragment(R.layout.liveroom_video_room)
public class VideoRoom extends YFragment {

    /**
     * Callbacks to the host, set through setListener; each call site checks mListener for null, so
     * with no listener these events are simply dropped.
     */
    public interface OnVideoRoomListener {
        public void onClickVideoScreen();

        public void onLeaveRoom();

        public void onFullScreen(boolean status);

        void showFullScreenChatToolBar();
    }

    /**
     * Wired to the kicked-out alert in initAlertViews; any button leaves the room through the
     * listener.
     */
    class KickedOutAlertListener implements AlertView.OnBtnClickedListener {
        @Override
        public void onBtnClicked(int witchBtn) {
            leaveRoom();
        }
    }

    /**
     * Wired to the network-unavailable alert; any button opens the system Wi-Fi settings screen.
     */
    class NetworkUnavailableListener implements AlertView.OnBtnClickedListener {

        @Override
        public void onBtnClicked(int witchBtn) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }

    }

    /**
     * Wired to the offline alert; any button joins mSid/mSubSid again through forceReconnect.
     */
    class NetBrokenAlertListener implements AlertView.OnBtnClickedListener {

        @Override
        public void onBtnClicked(int witchBtn) {
            // reconnect
            forceReconnect();
        }

    }

    /**
     * Wired to the join-failed alert: button index 0 retries through rejoin, index 1 leaves the
     * room, and any other index does nothing.
     */
    class VideoLoadFailedAlertListener implements AlertView.OnBtnClickedListener {

        @Override
        public void onBtnClicked(int witchBtn) {
            switch (witchBtn) {
            case 0:
                rejoin();
                break;

            case 1:
                leaveRoom();
                break;

            default:
                break;
            }
        }

    }

    /**
     * Keys under which initAlertViews registers each alert view with mAlertViewManager; showAlert
     * selects one by key.
     */
    private static final int ALERT_KICKED_OUT = 0;
    private static final int ALERT_JOIN_CHANNEL_FAILED = 2;
    private static final int ALERT_OFFLINE = 3;
    private static final int ALERT_RECONNECTING = 4;
    private static final int ALERT_NETWORK_UNAVLIDABLE = 5;
    private static final int ALERT_NO_LIVESHOW = 6;
    /**
     * Marks "no channel": rejoin and onInit skip joining while mSid still holds it.
     */
    private static final int INVALID_CHANNEL = -1;
    /**
     * Compared with SubChannelInfo.templateId in onSubsessiongDetail to decide which bottom
     * flipper child is shown.
     */
    private static final long GAME_TEMPLATED_ID = 0x4000003L;// 虎牙游戏专区

    /**
     * Child positions inside mBottomFlipper, so they must follow the child order of the layout.
     */
    private final static int SUB_CHANNEL_USER_INDEX = 0;
    private final static int HUYA_BANNER_INDEX = 1;

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 30;

    /**
     * Milliseconds, passed to postDelayed when the top banner is shown.
     */
    private static final int BANNER_SHOW_DURATION = 5000;// 显示5秒钟

    /**
     * Overwritten by setCurrentRoomSid, by join-start events, by sub-session changes (mSubSid
     * only) and by a restored bundle.
     */
    private long mSid = INVALID_CHANNEL;
    private long mSubSid = INVALID_CHANNEL;

    private boolean mIsFullScreen = false;
    /**
     * Created lazily by acquireWake and set back to null after release.
     */
    private PowerManager.WakeLock wakeLock;
    private ViewSwitchManager mAlertViewManager;
    private VideoPlayer mVideoPlayer;
    private OnVideoRoomListener mListener;
    /**
     * Channel sids whose top banner has already been shown; onQuitChannel clears it, so the next
     * channel can show the banner again.
     */
    private List<Long> mTopBannelShowedSubList = new ArrayList<Long>();

    private YView<View> mAlertViewContainer;
    private YView<FrameLayout> mVideoPlayerBg;
    private YView<UserToolbar> mUserToolbar;
    private YView<SubChannelUser> mSubChannelUsers;
    private YView<ViewFlipper> mBottomFlipper;
    private YView<ImageView> mHuyaBottomBanner;
    private YView<ImageView> mHuyaTopBabnner;

    @IABinding(dstProp = E_Property.E_TextView_Text, value = E_DependencyProperty_Biz.E_Property_FlowerCount, format = R.string.object_to_string)
    private YView<TextView> mFlowerCount;

    /**
     * Applied to every player that addVideoPlayer creates, so a rebuilt player keeps the current
     * poster.
     */
    private String cardUrl = "";// 封面图

    /**
     * Main-looper handler, so hideBannerRunnable runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a sub-session switch starts; onChangeSubSession rebuilds the player only while it
     * is true, and both success and failure clear it.
     */
    private boolean changeSubSession = false;

    /**
     * Built in initListener and fed by the touch listener that initVideoPlayerListener installs on
     * each player.
     */
    private GestureDetector mVideoPlayerGesture;

    /**
     * These ids are what rejoin and forceReconnect use; a later join-start event overwrites both.
     */
    public void setCurrentRoomSid(long sid, long subSid) {
        mSid = sid;
        mSubSid = subSid;
    }

    public void setListener(OnVideoRoomListener listener) {
        mListener = listener;
    }

    /**
     * Returns null when no player exists; otherwise the bitmap behind the current player's poster
     * drawable.
     */
    public Bitmap getPosterImage() {
        if (mVideoPlayer == null) {
            return null;
        } else {
            AsyncImageView aiv = mVideoPlayer.getPoster();
            return ((BitmapDrawable) aiv.getDrawable()).getBitmap();
        }
    }

    /**
     * Takes the player off the screen and off the stream, for the small player of the home page.
     */
    public void removeVideoPlayerView() {
        // The mVideoPlayer reference is kept, so code that checks it for null still sees a player
        // after this.
        if (mVideoPlayer != null) {
            mVideoPlayer.unlinkStream();
            mVideoPlayerBg.get().removeView(mVideoPlayer);
        }
    }

    /**
     * The cover shown until the video plays, kept for a player added later.
     */
    public void setPosterImageURI(String uri) {
        // Stored before the null check so a player created later by addVideoPlayer picks the URI
        // up.
        cardUrl = uri;
        if (mVideoPlayer != null) {
            mVideoPlayer.getPoster().setImageURI(uri);
        }
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public long getSubSid() {
        return mSubSid;
    }

    /**
     * Only swaps the bottom banner image between its night and day drawables.
     */
    public void setNightPartten(boolean nightPartten) {
        if (nightPartten) {
            mHuyaBottomBanner.get()
                    .setImageResource(R.drawable.huya_bottom_banner_night);
        } else {
            mHuyaBottomBanner.get()
                    .setImageResource(R.drawable.huya_bottom_banner_day);
        }
    }

    /**
     * The passed status is ignored; availability is queried again through Ln, and losing the
     * network also disables the toolbar buttons.
     */
    @IAEvent(Event.NetworkStatusChanged)
    public void onNetworkStatusChanged(Boolean status) {
        Logger.debug(this, "onNetworkStatusChanged");
        Boolean isNetworkAvailable = Ln.isNetworkAvailable();
        if (isNetworkAvailable) {
            onNetAvailable();
        } else {
            onNetUnavailable();
            mUserToolbar.get().setBtnsEnabled(false);
        }
    }

    /**
     * When a small video exists the player is detached from its stream and removed from the view,
     * but the reference stays; when none exists a fresh player is added.
     */
    @IABinding(E_DependencyProperty_Biz.E_Property_SmallVideoExist)
    public void onSmallVideoExist(Boolean isExist) {
        L.error(this, "************onSmallVideoExist isExist:" + isExist);
        if (isExist) {
            if (mVideoPlayer != null) {
                mVideoPlayer.unlinkStream();
                mVideoPlayerBg.get().removeView(mVideoPlayer);
            }
        } else {
            addVideoPlayer();
        }
    }

    /**
     * Only acts when no small video exists: the old player is stopped and removed, and a new one
     * is added and pointed at the current sub-sid from ChannelModel.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_SessionChorusListChanged)
    public void onChorusListChanged(Integer evt, Object[] args) {
        L.error(this, "****************chorusListChanged, small video isExist:"
                + Properties.smallVideoExist.get());
        if (!Properties.smallVideoExist.get()) {
            if (mVideoPlayer != null) {
                mVideoPlayer.stop();
                mVideoPlayerBg.get().removeView(mVideoPlayer);
            }
            addVideoPlayer();
            mVideoPlayer.onVideoStreamChange(ChannelModel.subSid());
        }
    }

    /**
     * Every E_SessionEvent delivery, whatever its args, shows the kicked-out alert and disables
     * the toolbar buttons.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_SessionEvent)
    public void onKickedOutFromRoom(Integer evt, Object[] args) {
        showAlert(ALERT_KICKED_OUT);
        mUserToolbar.get().setBtnsEnabled(false);
    }

    /**
     * Makes sure a player exists, records args[0] and args[1] as the sid pair, and keeps the
     * buttons disabled until the join succeeds; the wake lock keeps the screen on during the stay.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_JoinChannelStart)
    public void onJoinChannelStart(Integer evt, Object[] args) {
        L.error(this, "***************onJoinChannelStart");
        if (mVideoPlayer == null) {
            addVideoPlayer();
        }
        mVideoPlayer.setStateChanged(6);
        mSid = (Long) args[0];
        mSubSid = (Long) args[1];
        hideAlert();
        mUserToolbar.get().setBtnsEnabled(false);
        acquireWake();
    }

    /**
     * args[0] picks the alert: 2 shows the network-unavailable alert, 3 the offline alert, and any
     * other value, such as 5, the join-failed alert whose buttons retry or leave.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_JoinChannelFailed)
    public void onJoinChannelFailed(Integer evt, Object[] args) {
        L.error(this, "***************onJoinChannelFailed");
        int failReason = (Integer) args[0];
        if (failReason == 2) {
            showAlert(ALERT_NETWORK_UNAVLIDABLE);
        } else if (failReason == 3) {
            showAlert(ALERT_OFFLINE);
        } else {
            showAlert(ALERT_JOIN_CHANNEL_FAILED);
        }
        mUserToolbar.get().setBtnsEnabled(false);
        releaseWake();
    }

    /**
     * Resets the flipper to the user list and hides the top banner in full screen, since the next
     * sub-session may have a different template.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_Channel_SubSessionStartChange)
    public void onStartChangeSubSession(Integer evt, Object[] args) {
        L.error(this, "***************onStartChangeSubSession");
        mVideoPlayer.setStateChanged(7);
        hideAlert();
        mUserToolbar.get().setBtnsEnabled(false);
        mBottomFlipper.get().setDisplayedChild(SUB_CHANNEL_USER_INDEX);
        if (isFullScreen()) {
            hideHuyaBanner();
        }
        changeSubSession = true;
    }

    /**
     * The player is rebuilt at most once per started switch; the new sub-sid comes from args[0],
     * and the buttons are enabled again.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_Channel_SubSessionChanged)
    public void onChangeSubSession(Integer evt, Object[] args) {
        L.error(this, "***************onChangeSubSession");
        if (changeSubSession && mVideoPlayer != null) {
            // 切换分会场的时候,重走videoPlayer的onCreate
            mVideoPlayer.stop();
            // 需要先从父布局中移除
            mVideoPlayerBg.get().removeView(mVideoPlayer);
            addVideoPlayer();
            changeSubSession = false;
        }
        mSubSid = (Long) args[0];
        mUserToolbar.get().setBtnsEnabled(true);
        hideAlert();
        mVideoPlayer.setStateChanged(3);
    }

    /**
     * Puts the player back into its last valid state; the buttons stay disabled.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_Channel_SubSessionChangedFail)
    public void onSubSessionChangedFail(Integer evt, Object[] args) {
        L.error(this, "***************onSubSessionChangedFail");
        changeSubSession = false;
        mVideoPlayer.setStateChanged(mVideoPlayer.getLastValidState());
        mUserToolbar.get().setBtnsEnabled(false);
    }

    /**
     * Tears the room down: the banner list is cleared, and the player is stopped, removed and
     * nulled so the next join-start or join-success event creates a new one.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_QuitChannel)
    public void onQuitChannel(Integer evt, Object[] args) {
        L.error(this, "***************onQuitChannel");
        hideAlert();
        mUserToolbar.setVisibility(View.GONE);
        mBottomFlipper.get().setDisplayedChild(SUB_CHANNEL_USER_INDEX);
        mTopBannelShowedSubList.clear();
        if (mIsFullScreen) {
            hideHuyaBanner();
        }
        mVideoPlayer.stop();
        mVideoPlayerBg.get().removeView(mVideoPlayer);
        mVideoPlayer = null;

        cardUrl = "";// 清除封面图
        releaseWake();
    }

    /**
     * Creates a player only if quitting or nothing else left one, then enables the buttons and
     * clears any alert.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_JoinChannel)
    public void onJoinChannelSucceed(Integer evt, Object[] args) {
        L.error(this, "***************onJoinChannelSucceed");
        if (mVideoPlayer == null) {
            addVideoPlayer();
        }
        mUserToolbar.get().setBtnsEnabled(true);
        hideAlert();
        mVideoPlayer.setStateChanged(3);
    }

    /**
     * The host activity is cast to HomePage and asked to quit the channel before the toast is
     * shown; the next two handlers do the same with their own messages.
     */
    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_JoinChannelNonExist)
    public void onJoinChannelNonExist(Integer evt, Object[] args) {
        ((HomePage) getActivity()).onQuitChannel(null);
        YToast.show(R.string.non_exist_channel);
    }

    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_JoinChannelBannedId)
    public void onJoinChannelBanId(Integer evt, Object[] args) {
        ((HomePage) getActivity()).onQuitChannel(null);
        YToast.show(R.string.sub_channel_band_id);
    }

    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_JoinChannelBannedPc)
    public void onJoinChannelBanIp(Integer evt, Object[] args) {
        ((HomePage) getActivity()).onQuitChannel(null);
        YToast.show(R.string.sub_channel_band_pc);
    }

    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_IM_MphonePhotoList)
    public void onMphonePhotoList(Integer evt, Object[] args) {
        // The local cardUrl shadows the field, so the field is written through this.cardUrl below.
        long uid = (Long) args[0];
        String cardUrl = (String) args[1];

        // Only the current speaker's poster is accepted; photo lists for other uids are ignored.
        if (uid == Properties.speakerUid.get()) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPoster().setImageURI(cardUrl);
            }
            this.cardUrl = cardUrl;
        }
    }

    @com.duowan.pad.ui.annotation.IAEvent(E_Event_Biz.E_Channel_SubsessionDetail)
    public void onSubsessiongDetail(Integer evt, Object[] args) {
        TypeInfo.SubChannelInfo subChannelInfo = (TypeInfo.SubChannelInfo) args[0];
        // 只管当前页面的分会场信息
        if (subChannelInfo.sid == ChannelModule.currentChannelInfo().sid) {
            // A game-template sub-session shows the banner child and, in full screen, the top
            // banner; any other template shows the user list.
            if (subChannelInfo.templateId == GAME_TEMPLATED_ID) {
                mBottomFlipper.get().setDisplayedChild(HUYA_BANNER_INDEX);
                if (mIsFullScreen) {
                    showHuyaTopBanner();
                }
            } else {
                mBottomFlipper.get().setDisplayedChild(SUB_CHANNEL_USER_INDEX);
            }
        }
    }

    @IABinding(E_DependencyProperty_Biz.E_Property_SpeakerUid)
    public void setSpeakeruid(Long speakeruid) {
        // A positive uid starts a photo query whose answer arrives in onMphonePhotoList; zero or
        // below blanks the current poster, while cardUrl is left unchanged here.
        if (speakeruid > 0) {
            ImModule.queryMphotoListEx(speakeruid);
        } else {

            if (mVideoPlayer != null) {
                mVideoPlayer.getPoster().setImageURI("");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "sid" and "sub sid" must match the ones onInit reads.
        outState.putLong("sid", mSid);
        outState.putLong("sub sid", mSubSid);
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean fromPagerAdapter) {
        super.onInit(savedInstanceState, fromPagerAdapter);
        // Alert views and the gesture detector are set up before any restored join, because join
        // events use both.
        initAlertViews();
        initListener();
        if (savedInstanceState != null) {
            mSid = savedInstanceState.getLong("sid");
            mSubSid = savedInstanceState.getLong("sub sid");
            // A restored, valid sid rejoins with the same flags that forceReconnect uses.
            if (mSid != INVALID_CHANNEL) {
                Ln.call(E_Interface_Biz.E_joinChannel, mSid, mSubSid, true, true);
            }
        }
    }

    private void initAlertViews() {
        // All alert views are looked up in this fragment's root layout; noLiveShow and the
        // reconnecting view get no button listener.
        View rootView = getView();
        AlertView kickedOut = (AlertView) rootView
                .findViewById(R.id.kicked_out);
        AlertView joinChannelFailed = (AlertView) rootView
                .findViewById(R.id.join_channel_failed);
        AlertView offline = (AlertView) rootView
                .findViewById(R.id.connect_server_failed);
        AlertView networkUnavailable = (AlertView) rootView
                .findViewById(R.id.network_unavailable);
        AlertView noLiveShow = (AlertView) rootView
                .findViewById(R.id.no_liveshow);
        View reconnectingView = rootView.findViewById(R.id.reconnecting);
        kickedOut.setOnBtnClickedListener(new KickedOutAlertListener());
        joinChannelFailed.setOnBtnClickedListener(new VideoLoadFailedAlertListener());
        offline.setOnBtnClickedListener(new NetBrokenAlertListener());
        networkUnavailable.setOnBtnClickedListener(new NetworkUnavailableListener());

        mAlertViewManager = new ViewSwitchManager();
        mAlertViewManager.addView(ALERT_KICKED_OUT, kickedOut);
        mAlertViewManager.addView(ALERT_JOIN_CHANNEL_FAILED,
                joinChannelFailed);
        mAlertViewManager.addView(ALERT_OFFLINE, offline);
        mAlertViewManager.addView(ALERT_NETWORK_UNAVLIDABLE, networkUnavailable);
        mAlertViewManager.addView(ALERT_NO_LIVESHOW, noLiveShow);
        mAlertViewManager.addView(ALERT_RECONNECTING, reconnectingView);
    }

    private void initListener() {
        // The touch listener returns the detector's result, and onDown returns true, so the player
        // keeps getting the rest of each gesture; onSingleTapConfirmed fires only once the
        // double-tap timeout passes, so a double tap does not also show the chat toolbar.
        mVideoPlayerGesture = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // 单击视频区域,出现全屏聊天工具栏
                        if (mIsFullScreen && mListener != null) {
                            mListener.showFullScreenChatToolBar();
                        }
                        return false;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Runs on every touch-down, including both downs of a double tap.
                        if (mListener != null) {
                            mListener.onClickVideoScreen();
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        switchFullScreenMode();
                        return true;
                    }
                });
    }

    private void addVideoPlayer() {
        // Each call makes a new player and replaces the field without removing any earlier player;
        // callers remove the old one first where needed.
        mVideoPlayer = new VideoPlayer(getActivity());
        mVideoPlayer.setVideoPlayerMode(VideoPlayer.PlayerType.normal);
        initVideoPlayerListener();
        mVideoPlayer.getPoster().setImageURI(cardUrl);
        // Index 0 places the player under the other children of mVideoPlayerBg, which draw on top
        // of it.
        mVideoPlayerBg.get().addView(mVideoPlayer, 0);
    }

    private void initVideoPlayerListener() {
        mVideoPlayer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mVideoPlayerGesture.onTouchEvent(event);
            }
        });
        mVideoPlayer.setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {

            @Override
            public void onStateChanged(int oldState, int newState) {
                // State changes reach the host only when the activity is a HomePage.
                if (getActivity() instanceof HomePage) {
                    ((HomePage) getActivity())
                            .setVideoPlayerCurrentState(newState);
                }
            }
        });
    }

    public void switchFullScreenMode() {
        // The flag is flipped and the listener told before the layout changes, so the listener
        // sees the new mode.
        mIsFullScreen = !mIsFullScreen;
        if (mListener != null) {
            mListener.onFullScreen(mIsFullScreen);
        }
        if (mIsFullScreen) {
            // false -> true
            enterFullScreenMode();
        } else {
            // true -> false
            quitFullScreen();
        }
    }

    private void enterFullScreenMode() {
        // 手机隐藏鲜花数量
        if (DeviceUtil.isMobile(getActivity())) {
            mFlowerCount.setVisibility(View.GONE);
        }
        mUserToolbar.setVisibility(View.GONE);
        mBottomFlipper.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoPlayerBg.get()
                .getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The background fills its parent in both directions.
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        mVideoPlayerBg.get().setLayoutParams(lp);
        // The top banner only appears if the flipper was showing the banner child.
        if (mBottomFlipper.get().getDisplayedChild() == HUYA_BANNER_INDEX) {
            showHuyaTopBanner();
        }
    }

    private void showHuyaTopBanner() {
        // Nothing happens without current channel info; each sid shows the banner once and
        // schedules its own hide after BANNER_SHOW_DURATION.
        if (ChannelModule.currentChannelInfo() != null) {
            long subId = ChannelModule.currentChannelInfo().sid;
            if (!mTopBannelShowedSubList.contains(subId)) {
                mHuyaTopBabnner.setVisibility(View.VISIBLE);
                mTopBannelShowedSubList.add(subId);
                // 到时间自动消失
                mHandler.postDelayed(hideBannerRunnable, BANNER_SHOW_DURATION);
            }
        }
    }

    /**
     * Checks visibility first, so running after the banner was already hidden does nothing.
     */
    private Runnable hideBannerRunnable = new Runnable() {

        @Override
        public void run() {
            if (mHuyaTopBabnner != null) {
                if (mHuyaTopBabnner.getVisibility() == View.VISIBLE) {
                    mHuyaTopBabnner.setVisibility(View.GONE);
                }
            }
        }
    };

    private void hideHuyaBanner() {
        // The pending auto-hide is cancelled only when the banner is visible.
        if (mHuyaTopBabnner.getVisibility() == View.VISIBLE) {
            mHuyaTopBabnner.setVisibility(View.GONE);
            mHandler.removeCallbacks(hideBannerRunnable);
        }
    }

    private void quitFullScreen() {
        if (DeviceUtil.isMobile(getActivity())) {
            mFlowerCount.setVisibility(View.VISIBLE);
        }
        mUserToolbar.setVisibility(View.VISIBLE);
        mBottomFlipper.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoPlayerBg.get()
                .getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Height returns to R.dimen.video_height, and the top banner is always hidden when leaving
        // full screen.
        lp.height = getResources().getDimensionPixelSize(R.dimen.video_height);
        mVideoPlayerBg.get().setLayoutParams(lp);
        hideHuyaBanner();
    }

    private void showAlert(int alertKey) {
        mAlertViewContainer.setVisibility(View.VISIBLE);
        mAlertViewManager.show(alertKey);
    }

    private void hideAlert() {
        // INVISIBLE keeps the container's layout space, unlike GONE.
        mAlertViewContainer.setVisibility(View.INVISIBLE);
        mAlertViewManager.hideView();
    }

    private void pretendReconnect() {
        // Asks for a login if one is needed, shows the reconnecting alert, and after 6000 ms
        // switches to the offline alert through mAlertViewManager.
        Ln.call(E_Interface_Biz.E_triggerLoginIfNeeded);
        showAlert(ALERT_RECONNECTING);
        mAlertViewManager.delayShow(ALERT_OFFLINE, 6000);
        // Rejoins right away when not online.
        if (!Ln.isOnline()) {
            rejoin();
        }
    }

    private void forceReconnect() {
        // Unlike rejoin, there is no INVALID_CHANNEL check, and the third argument is true.
        Ln.call(E_Interface_Biz.E_joinChannel, mSid, mSubSid, true, true);
    }

    private void leaveRoom() {
        if (mListener != null) {
            mListener.onLeaveRoom();
        }
    }

    private void onNetUnavailable() {
        showAlert(ALERT_NETWORK_UNAVLIDABLE);
    }

    private void onNetAvailable() {
        // The reconnect sequence runs only when not online.
        if (!Ln.isOnline()) {
            pretendReconnect();
        }
    }

    private void rejoin() {
        // Without a known channel nothing is joined.
        if (mSid != INVALID_CHANNEL) {
            Ln.call(E_Interface_Biz.E_joinChannel, mSid, mSubSid, false, true);
        }
    }

    private void acquireWake() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(
                    Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright; the class's canonical name
            // is the lock tag.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass()
                    .getCanonicalName());
            // Not reference counted, so one release frees the lock however many join starts called
            // acquire.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    private void releaseWake() {
        // Releases only a held lock; the null reset makes the next acquireWake create a new one.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
