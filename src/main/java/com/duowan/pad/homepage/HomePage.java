/*
 * Hosts the main screen as an activity whose ViewFlipper switches between a home layout and a
 * live-room layout, with a small floating video player and a recorded-program player placed over
 * the home layout. Annotated handlers for business events and signals (login, kick-out, logout,
 * quit, chat contact) decide which view shows and whether the channel is joined or quit through
 * Ln.call. The current channel is kept in sid, subSid, thumb and name. displayLiveroomView sets
 * them, and they are reused to rejoin after login, reopen from the small player, add favorites and
 * kick another client. mStayHomePage records which layout is showing and drives most back-button
 * and kick-out choices. Creation and resume also check for updates, run a one-time screen-size
 * check, log in a remembered account and open a chat from a notification intent.
 */
package com.duowan.pad.homepage;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.AutoDownLoadInstall;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.Im.ImChatFragment;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.KickClientDialog;
import com.duowan.pad.dialog.SimpleDialog;
import com.duowan.pad.homepage.record.RecordPlayer;
import com.duowan.pad.homepage.tab.ChannelTab;
import com.duowan.pad.liveroom.LiveRoomFrame;
import com.duowan.pad.liveroom.view.ElasticScreen;
import com.duowan.pad.liveroom.view.TitleMenuWindow;
import com.duowan.pad.ui.annotation.IAActivity;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.liveshow.LiveShowActivity;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.channel.ChannelFavoriteModule;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.util.YService;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@IAActivity(R.layout.activity_homepage)
public class HomePage extends LiveShowActivity {
    /**
     * Cleared on every pause and read by autoLogin on the next resume; when still true at that
     * point, the user is logged out instead of being logged in again from the remembered account.
     */
    public static boolean mLogout = false;

    private static final String ST_DOWNLOAD_URL = "http://apk.hiapk.com/appdown/com.yy.a.liveworld/21";
    private static final String ST_PACKAGE_NAME = "com.yy.a.liveworld";

    /**
     * Child indexes passed to setDisplayedChild on the homepage flipper, so they must match the
     * order of the flipper's children.
     */
    private static final int HOMEPAGE_VIEW = 0;
    private static final int LIVEROOM_VIEW = 1;

    public static final String  AUTO_LOGIN_USER_KEY="AUTO_LOGIN_USER";
    public static final String  EXTRA_MSG_ID        = "MSG_ID";
    public static final String  EXTRA_MSG_SID       = "MSG_SID";

    @IAYView(id = R.id.content_frame)
    private YView<FrameLayout> mContent_frame;
    private YView<FrameLayout> mHomepage_flayout;
    @IAYView(id = R.id.liveroom_flayout)
    private YView<LiveRoomFrame> mLiveroomFlayout;



    private ProgressBar mLoadingPB          = null;
    private KickClientDialog mKickClientDialog = null;

    /**
     * True while the home child is displayed; displayLiveroomView sets it false and
     * displayHomepageView sets it back to true.
     */
    private boolean mStayHomePage           = true;
    /**
     * Set when the live room is reopened for the channel the small player already holds; while
     * true, displayLiveroomView and displayRecordView skip E_quitChannel, and initData is told the
     * room is a return; displayHomepageView resets it.
     */
    private boolean backFromSmallView       = false;
    /**
     * Makes firstDisplay run only on the first live-room display of this activity.
     */
    private boolean isFirst                 = true;

    private ImChatFragment mImChatFragment;
    private boolean mInChatFragment       = false;

    public static final String NOTIFY_MESSAGE = "notifyMessage";

    /**
     * Current channel identity shared by the kick dialog, favorites, re-join after login and the
     * small player's double tap; thumb and name are replaced with new buffers, not edited in
     * place.
     */
    private AtomicLong sid = new AtomicLong();
    private AtomicLong subSid = new AtomicLong();
    private StringBuffer thumb = new StringBuffer("");
    private StringBuffer name = new StringBuffer("");


    @IAEvent(E_Event_Biz.E_LoginSuccessful)
    public void onLoginSuccessfully(Integer evt, Object[] args)
    {
        // After a login, the stored channel is joined again if the live room is showing or the
        // small player is still alive, so playback resumes on the same sid and subSid.
        if (!mStayHomePage || (mSmallVideoPlayer != null && mSmallVideoPlayer.isExist()))
            Ln.call(E_Interface_Biz.E_joinChannel, sid.longValue(), subSid.longValue(), true, true);
        if (mImChatFragment != null)
            mImChatFragment.onLoginSuccessfully();
    }

    @IAEvent(E_Event_Biz.E_ChannelKickOut)
    public void onImUserChannelChanged(Integer evt, Object[] args) {
        // args[2] carries the target channel and args[0] carries the kick reason.
        long toChannel = (long) args[2];
        if (toChannel == 0l || toChannel == -1l) { // IM用户被踢到顶级房间(0l)/踢出房间(-1l)，退出子频道
            YToast.show(R.string.sub_channel_be_kick_out_top_channel);
            Ln.call(E_Interface_Biz.E_quitChannel);
            if(mSmallVideoPlayer != null && mSmallVideoPlayer.isExist())
            {
                mSmallVideoPlayer.finish();
            }else{
                displayHomepageView(false);
            }
            // For -1 the handler stops here; for 0 it falls through, so a second reason toast
            // follows the first one, for example top-channel toast then sub_channel_be_kick_out
            // for ChannelEventKickOut.
            if (toChannel == -1l){
                return ;
            }
        } else { // IM用户切换子频道
            Ln.call(E_Interface_Biz.E_changeSubChannel, toChannel,"");
        }

        TypeInfo.ChannelKickOffReason reason = ((TypeInfo.ChannelKickOffReason) args[0]);

        switch (reason){
            case ChannelEventKickOut:
            case ChannelEventKickUp:

                // 0 means the user was sent to the top channel; any other target was reached
                // through the sub-channel switch above and gets the other message.
                if (toChannel == 0l)
                    YToast.show(R.string.sub_channel_be_kick_out);
                else
                    YToast.show(R.string.sub_channel_be_kick_out_to_top_channel);
                break;

            case ChannelEventKickMultiClient:
                // A multi-client kick also quits the channel, even after a sub-channel switch was
                // just requested.
                Ln.call(E_Interface_Biz.E_quitChannel);
                YToast.show(R.string.quit_livecast_imuserchannelchange);
                break;
            case ChannelEventBanId:
                YToast.show(R.string.sub_channel_band_id);
                break;
            case ChannelEventBanPc:
            case ChannelEventBanIp:
                YToast.show(R.string.sub_channel_band_pc);
                break;
            default:
                YToast.show(R.string.sorry_unknow_error);
                break;
        }


    }

    @IAEvent(E_Event_Biz.E_JoinChannelNeedKickOtherClient)
    public void onNeedKickOtherClient(Integer evt, Object[] args) {
        // The dialog is shown only while the live room is displayed; one instance is reused and
        // gets the current sid and subSid before every show.
        if (!mStayHomePage) {
            if (mKickClientDialog == null) {
                mKickClientDialog = KickClientDialog.newInstance(getResources().getString(R.string.kick_other_equipment));
            }
            mKickClientDialog.setSid(sid.longValue());
            mKickClientDialog.setSubSid(subSid.longValue());
            mKickClientDialog.show(getFragmentManager(), "dialog");
        }
    }

    @IAEvent(E_Event_Biz.E_UpdateMyPortrait_Failed)
    public void onUpdateMyPortraitFailed(Integer evt, Object[] args){
        YToast.show(R.string.update_avater_fail);
    }

    @IAYSignal(YSignal.QuitChannel)
    public void onQuitChannel(){
        if (mLiveroomFlayout != null) {
            // The first quit signal in full screen only leaves full screen; a later one returns
            // home and keeps the small player.
            if (mLiveroomFlayout.get().isFullScreen())
                mLiveroomFlayout.get().switchFullScreenMode();
            else
                displayHomepageView(true);
        }
    }

    @IAYSignal(YSignal.CurrentContact)
    public void onCurrentContact(Boolean visible, ImModule.ImContact contact)
    {
        // true opens the chat for the contact; false puts the content pages back, but only if the
        // chat fragment is the one in front.
        if(visible) {
            showChatFrame(contact);
        }else{
            if(mInChatFragment) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame,
                        mContentPages.resetAdapter()).addToBackStack(null).commit();
                mInChatFragment = false;
            }
        }
    }

    @IAEvent(E_Event_Biz.E_Logout)
    public void logout(Integer evt, Object[] args)
    {
        // Only the small player and its channel are closed here; a displayed live room is left
        // unchanged.
        if(mSmallVideoPlayer != null && mSmallVideoPlayer.isExist())
        {
            mSmallVideoPlayer.finish();
            Ln.call(E_Interface_Biz.E_quitChannel);
        }
    }

    private void showChatFrame(ImModule.ImContact contact)
    {
        // The first call replaces the content frame and pushes a back-stack entry; while chat is
        // open, later calls only change the contact, so the back stack does not grow.
        if(!mInChatFragment) {
            if(mImChatFragment == null)
                mImChatFragment = new ImChatFragment();
            mImChatFragment.setContact(contact);
            getFragmentManager().beginTransaction().replace(R.id.content_frame,
                    mImChatFragment).addToBackStack(null).commit();
            mInChatFragment=true;
        }else{
            mImChatFragment.setContact(contact);
        }
    }

    private RecordPlayer mRecordPlayer;
    private YDataManager<ArrayList<ChannelTab>> mTopTabs = new YDataManager<ArrayList<ChannelTab>>(YData.TopTabs);
    private ElasticScreen mElasticScreen;
    private YView<View> mShade;
    private ContentPages mContentPages;
    @IAFragment(R.id.navigation_bar)
    private NavigationBar mNavigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        FragmentManager fm = getFragmentManager();
        // At most one back-stack entry is popped, immediately, before the base class builds the
        // views.
        if (fm!=null && fm.getBackStackEntryCount()>0){
            fm.popBackStackImmediate();
        }

        super.onCreate(savedInstanceState);

        // Must run before initRecordPlayerView, which reads mHomepage_flayout through get()
        // without creating it.
        initSmallVideoPlayerView();

        initElasticScreen();

        initRecordPlayerView();

        NotificationCenter.INSTANCE.addObserver(this);

        mContentPages = new ContentPages();
        // ContentPages starts in content_frame; the chat fragment and resetAdapter later swap it
        // with replace.
        getFragmentManager().beginTransaction().add(R.id.content_frame, mContentPages).commit();
        startService(new Intent(this, YService.class));

        // Called again from onResume, so a notification that arrives later is handled on the next
        // resume.
        jumpToNotify();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Stored so that jumpToNotify, run in the following onResume, reads the new intent's
        // extras.
        setIntent(intent);
    }

    private void jumpToNotify(){
        boolean isMessage = getIntent().getBooleanExtra(NOTIFY_MESSAGE, false);
        // The flag is removed before entering chat so the same intent does not reopen chat on each
        // resume; if the navigation bar is still null, the flag stays and the next resume tries
        // again; missing ids default to -1 and 0.
        if (isMessage && mNavigationBar!=null){
            long id = getIntent().getLongExtra(EXTRA_MSG_ID, -1);
            long sid = getIntent().getLongExtra(EXTRA_MSG_SID, 0);
            getIntent().removeExtra(NOTIFY_MESSAGE);
            mNavigationBar.enterChat(id, sid);
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        initBackground();

        // onLeave returns home and quits the channel; onInform returns home but keeps the channel
        // in the small player before opening the inform center.
        mLiveroomFlayout.get().setLiveRoomListener(new LiveRoomFrame.LiveRoomListener() {
            @Override
            public void onLeave() {
                displayHomepageView(false);
            }

            @Override
            public void onInform() {
                if (mNavigationBar != null){
                    displayHomepageView(true);
                    mNavigationBar.enterInformCenter();
                }
            }
        });
        // Each new top-tab list goes to setChannelTabs, which shows or hides the loading spinner.
        mTopTabs.setOnValueSetListener(new YDataManager.onValueSetListener() {
            @Override
            public void onValueSet(YData data, Object newValue, Object oldValue) {
                setChannelTabs((ArrayList<ChannelTab>) newValue);
            }
        });

        // The update check is skipped when the channelname string resource equals that value,
        // ignoring case.
        if (!getResources().getString(R.string.channelname).equalsIgnoreCase("amz")) {
            checkUpdate();
        }
        // checkDevice also runs one second after each resume; its stored flag keeps the dialog to
        // a single showing.
        checkDevice();
    }



    @Override
    protected void onResume() {

        super.onResume();

        LiveShowApp.gMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkDevice();
            }
        }, 1000);


        // Runs on every resume, so a remembered account is logged in again whenever the activity
        // returns while logged out.
        autoLogin();
        if (mRecordPlayer.isExist())
            mRecordPlayer.onResume();

        jumpToNotify();
    }

    @Override
    protected void onPause() {
        // Reset before the base pause so a logout request only affects the next resume.
        mLogout = false;
        if (mRecordPlayer.isExist())
            mRecordPlayer.onPause();

        super.onPause();
    }

    @Override
    public void finish()
    {
        overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_right_to_left);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back handling order: a recorded player leaves full screen, then closes; on the home view
        // the small player is closed with its channel, or the quit dialog appears; in the live
        // room, full screen is left first, then the view returns home keeping the small player.
        if (mRecordPlayer != null && mRecordPlayer.isExist()){
            if (mRecordPlayer.isFullScreen())
                mRecordPlayer.switchFullScreen();
            else
                mRecordPlayer.finish();
        } else {
            if (mStayHomePage){
                if (mSmallVideoPlayer != null  && mSmallVideoPlayer.isExist()) {
                    mSmallVideoPlayer.finish();
                    Ln.call(E_Interface_Biz.E_quitChannel);
                } else
                    showQuitDialog();
            } else {
                if (mLiveroomFlayout != null) {
                    if (mLiveroomFlayout.get().isFullScreen())
                        mLiveroomFlayout.get().switchFullScreenMode();
                    else
                        displayHomepageView(true);
                }
            }
        }
    }

    /**
     * mSmallVideoPlayer is created in onCreate, so this must not be called before it.
     */
    public void setVideoPlayerCurrentState(int currentState) {
        mSmallVideoPlayer.setVideoPlayerCurrentState(currentState);
    }

    /**
     * Click handler from the layout: returns home and keeps the channel playing in the small
     * player.
     */
    public void onBackBtnClicked(View view){
        displayHomepageView(true);
    }

    /**
     * Click handler from the layout: returns home and quits the channel.
     */
    public void onQuitChannel(View view){
        displayHomepageView(false);
    }

    public void onTitleMenu(final View view){
        // The menu opens only when YY.login reports a logged-in user.
        if (YY.login(this)) {
            final TitleMenuWindow menu = new TitleMenuWindow(this);
            menu.setReportClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    mLiveroomFlayout.get().report();
                }
            });
            menu.setCollectListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the favorite for the stored sid; adding also sends the stored thumb
                    // and name.
                    if (ChannelFavoriteModule.isMyFavorite()) {
                        Ln.call(E_Interface_Biz.E_removeFavorite, sid.longValue());
                    } else {
                        Ln.call(E_Interface_Biz.E_addFavorite, sid.longValue(), thumb.toString(), name.toString());
                    }
                    menu.dismiss();
                }
            });
            // Centres the menu under the anchor, plus one pixel; for example a 200 px anchor and a
            // 120 px menu give x = (200-120)/2+1 = 41.
            int x = (view.getWidth()-menu.getWidth())/2+1;
            int y = getResources().getDimensionPixelOffset(R.dimen.ndp_10);
            menu.showAsDropDown(view, x, y);
        }
    }

    private void initBackground() {
        // Any exception while building the background is logged after a garbage collection
        // request, and creation goes on.
        try {
            View bg = new View(this);
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();
            if (mLiveroomFlayout == null)
                mLiveroomFlayout = new YView<LiveRoomFrame>(this, R.id.liveroom_flayout);
            // Inserted at index 0 so the background sits behind the room's other children, sized
            // to the full display.
            mLiveroomFlayout.get().addView(bg, 0, new FrameLayout.LayoutParams(width, height));
            bg.setBackgroundResource(R.drawable.background_liveroom);
        } catch (Exception e){
            System.gc();
            L.error(this, e);
        }
    }

    private void initElasticScreen(){
        // The elastic screen is built once and handed to the live room frame.
        if (mElasticScreen == null){
            mElasticScreen = new ElasticScreen(this);
            if (mLiveroomFlayout == null)
                mLiveroomFlayout = new YView<LiveRoomFrame>(this, R.id.liveroom_flayout);
            mLiveroomFlayout.get().setElasticScreen(mElasticScreen);
        }
    }

    public ElasticScreen getElasticScreen(){
        return mElasticScreen;
    }

    private SmallVideoPlayer mSmallVideoPlayer;
    private void initSmallVideoPlayerView(){
        mSmallVideoPlayer = new SmallVideoPlayer(this);
        if (mHomepage_flayout == null)
            mHomepage_flayout = new YView<FrameLayout>(this, R.id.homepage_flayout);
        mSmallVideoPlayer.setParent(mHomepage_flayout.get());
        // A double tap reopens the live room for the channel the small player holds.
        mSmallVideoPlayer.setIcallback(new SmallVideoPlayer.Icallback() {
            @Override
            public void onSmallVideoPlayerDoubleTap() {
				 // Set before the call so displayLiveroomView does not quit the channel and
				 // initData treats the room as a return.
				 backFromSmallView = true;
                 displayLiveroomView(sid.longValue(), subSid.longValue(), thumb.toString(), name.toString());
            }
        });
    }

    private void initRecordPlayerView(){
        mRecordPlayer = new RecordPlayer(this);
        mRecordPlayer.setParent(mHomepage_flayout.get());
    }

    private YView<ViewFlipper> mHomepageFlipper;

    private void displayHomepageView(boolean needSmallVideoPlayer){
        // Does nothing when the home view is already showing.
        if (!mStayHomePage){
            mLiveroomFlayout.get().closeSlideLayout(false);
            if (mHomepageFlipper == null)
                mHomepageFlipper = new YView<ViewFlipper>(this, R.id.homepage_flipper);
            mHomepageFlipper.get().setDisplayedChild(HOMEPAGE_VIEW);
            mStayHomePage = true;
            backFromSmallView = false;
            // true keeps the channel and shows the small player over the home layout; false quits
            // the channel.
            if (needSmallVideoPlayer) {
                if (mSmallVideoPlayer != null){
                    mSmallVideoPlayer.showToParentView();
                }
            } else{
                Ln.call(E_Interface_Biz.E_quitChannel);
            }
        }
    }

    /**
     * Returns true only when a different program is loaded; if programId equals the one the player
     * already has, the player is left unchanged and false is returned.
     */
    public boolean displayRecordView(String url, String programId, String thumb, int duration){
        boolean recorded = false;
        if (mSmallVideoPlayer != null  && mSmallVideoPlayer.isExist() ){
            mSmallVideoPlayer.finish();
			// A live channel that was not reopened from the small player is quit when a recording
			// starts.
			if(!backFromSmallView)
			{
				Ln.call(E_Interface_Biz.E_quitChannel);//非最小化的点播要退出房间
			}
        }
        if (mRecordPlayer != null && !programId.equals(mRecordPlayer.getProgramId())){
            if (mRecordPlayer.isExist())
                mRecordPlayer.finish();
            // Any running recording is finished before the player is shown again and given the new
            // url, id, thumb and duration.
            mRecordPlayer.showToParentView();
            mRecordPlayer.setUrl(url);
            mRecordPlayer.setProgramId(programId);
            mRecordPlayer.setThumb(thumb);
            mRecordPlayer.setDuration(duration);
            recorded = true;
        }
        return recorded;
    }

    /**
     * Finishes any recording, flips to the live room and stores the channel before loading the
     * room's data.
     */
    public void displayLiveroomView(long sid, long subSid, String thumb, String name){
        if (mRecordPlayer.isExist())
            mRecordPlayer.finish();
        if (mLiveroomFlayout != null && isFirst){
            mLiveroomFlayout.get().firstDisplay();
            isFirst = !isFirst;
        }
        if (mHomepageFlipper == null)
            mHomepageFlipper = new YView<ViewFlipper>(this, R.id.homepage_flipper);
        if (mSmallVideoPlayer != null  && mSmallVideoPlayer.isExist()) {
            // Matching the small player's channel means this is a return, so the channel is kept;
            // otherwise the old channel is quit before the new one loads.
            if ((sid == this.sid.longValue()) && (subSid == this.subSid.longValue())){
                backFromSmallView = true;
            }
			if(!backFromSmallView)
			{
				Ln.call(E_Interface_Biz.E_quitChannel);//非最小化的点播要退出房间
			}
            mSmallVideoPlayer.finish();

        }
        mHomepageFlipper.get().setDisplayedChild(LIVEROOM_VIEW);
        mStayHomePage = false;
        // Stored only after the comparison above, which needs the previous channel values.
        this.sid.set(sid);
        this.subSid.set(subSid);
        // Null thumb or name becomes an empty buffer, so later toString calls never see null.
        this.thumb = thumb == null?new StringBuffer(""):new StringBuffer(thumb);
        this.name = name == null?new StringBuffer(""):new StringBuffer(name);
        initLiveRoomData();
    }


    private void initLiveRoomData(){
        // Sends the stored channel, thumb and the return flag to the live room frame.
        mLiveroomFlayout.get().initData(sid.longValue(), subSid.longValue(), backFromSmallView, thumb.toString());
    }


    private void initLoadingPB(){
        mLoadingPB = new ProgressBar(this);
        // The spinner is added to the window's decor view, centred over the whole screen.
        FrameLayout rootView = (FrameLayout) getWindow().getDecorView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        rootView.addView(mLoadingPB, lp);
    }

    public void setChannelTabs(ArrayList<ChannelTab> channelTabs){
        // An empty tab list creates the spinner once; a non-empty list hides it.
        if (channelTabs.size() == 0) {
            if (mLoadingPB == null)
                initLoadingPB();
        } else if (mLoadingPB != null) {
            mLoadingPB.setVisibility(View.GONE);
        }
    }

    private void checkUpdate() {
        SharedPreferences update_identify = getSharedPreferences("updateconfig", 0);
        // A missing value reads as "0"; a request is sent when the stored time is zero or older
        // than the interval below.
        String lastRequestTime = update_identify.getString("time", "0");
        Log.d("update_config_info",lastRequestTime);
        // check at most once a week
        if ((lastRequestTime == null) || Long.valueOf(lastRequestTime) == 0 || (System.currentTimeMillis() - Long.valueOf(lastRequestTime) > 604800000)) {
            Ln.call(E_Interface_Biz.E_checkUpdate, SelfInfoModel.uid(), SelfInfoModel.imid(), true);
        }

    }


    private void checkDevice(){
        SharedPreferences pref = getSharedPreferences("check_device_config", 0);
        boolean checked = pref.getBoolean("checked", false);
        // The flag is saved before the dialog is shown, so the dialog appears at most once while
        // this preference is kept.
        if (checked==false){
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("checked", true);
            editor.apply();

            if (isPhone())
                showDeviceDialog();
        }
    }

    private void showDeviceDialog(){
        // Dialog texts depend on whether the package is installed; the close handler checks again
        // when the dialog closes.
        boolean hasYYST = packageIsExist(ST_PACKAGE_NAME);
        SimpleDialog.Builder b = new SimpleDialog.Builder(this);
        b.setTitle(R.string.change_device_title);
        b.setMessage(hasYYST?R.string.change_device_message_st:R.string.change_device_message);
        b.setCancelBtn(hasYYST?R.string.change_device_later_st:R.string.change_device_later);
        b.setOkBtn( hasYYST?R.string.change_device_now_st:R.string.change_device_now);
        b.setOnCloseListener(new SimpleDialog.OnDialogCloseListener() {
            @Override
            public void onClose(boolean ok, SimpleDialog dialog) {
                boolean hasYYST = packageIsExist(ST_PACKAGE_NAME);
                if(ok){
                    // Reports which of four events happened: installed or not, and now or later.
                    Ln.reportEvent(hasYYST?"using-st-now":"download-st-now");
                    openOrDownloadST();
                }
                else{
                    Ln.reportEvent(hasYYST?"using-st-notnow":"download-st-notnow");
                }


            }
        });
        b.create().show();
    }


    /** 是不是手机 */
    private boolean isPhone(){


        // Screen diagonal in inches from pixels divided by densityDpi; for example 1080x1920 at
        // 480 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59, so true; 1600x2560 at 320
        // dpi gives about 9.43, so false.
        DisplayMetrics dm = new DisplayMetrics();
        // 默认显示区域
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 像素宽高
        int pixelWidth = dm.widthPixels;
        int pixelHeight = dm.heightPixels;
        // 密度因子
        int densityDpi = dm.densityDpi;
        // 英寸宽高
        double widthInches = (double) pixelWidth / densityDpi;
        double heightInches = (double) pixelHeight / densityDpi;
        // 实际尺寸
        double screenInches = Math.sqrt(Math.pow(widthInches, 2)
                + Math.pow(heightInches, 2));

        L.debug(this,"screen inches: %d",screenInches);
        // 根据实际大小判断是否是PAD
        return screenInches < 6;
    }


    /** 判断某个包名应用是否安装 */
    private boolean packageIsExist(String packageName){
        try{
            // A NameNotFoundException means the package is not installed, so false is returned.
            getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            return true;

        }catch(PackageManager.NameNotFoundException e){
            return false;
        }

    }

    private void openOrDownloadST(){
        boolean hasYYST = packageIsExist(ST_PACKAGE_NAME);
        if (hasYYST){ // 如果已有
            // If installed, its launch intent is started; otherwise a toast is shown and the file
            // is downloaded to a path under the configured common path.
            Intent intent =  getPackageManager().getLaunchIntentForPackage(ST_PACKAGE_NAME);
            startActivity(intent);
        }else{ //如果没有
            Toast.makeText(LiveShowApp.gContext,R.string.change_device_download_st,Toast.LENGTH_SHORT).show();
            String localPath = "/"
                    + BaseApp.gArkConfig.common.path
                    + "/yyst.apk";

            AutoDownLoadInstall.start(localPath, null, ST_DOWNLOAD_URL, 0x04,
                    R.drawable.app_icon, R.string.change_device_download_st,
                    null);
        }
    }

    public void showShadeView(){
        // Null-checked before use; shadeViewShowing reads mShade without this check.
        if (mShade != null){
            mShade.setVisibility(View.VISIBLE);
        }
    }

    public void hideShadeView(){
        if (mShade != null){
            mShade.setVisibility(View.GONE);
        }
    }

    public boolean shadeViewShowing(){
        return mShade.getVisibility() == View.VISIBLE;
    }


    private void showQuitDialog() {
        SimpleDialog.Builder b = new SimpleDialog.Builder(this);
        b.setTitle(R.string.change_device_title);
        b.setMessage(R.string.quit_app);
        b.setCancelBtn(R.string.cancel);
        b.setOkBtn(R.string.confirm
        );
        b.setOnCloseListener(new SimpleDialog.OnDialogCloseListener() {
            @Override
            public void onClose(boolean ok, SimpleDialog dialog) {
                // Confirming stops the service, finishes the activity and ends the process; cancel
                // keeps the app open.
                if(ok){
                    stopService(new Intent(HomePage.this, YService.class));
                    finish();
                    System.exit(0);
                }
            }
        });
        b.create().show();
    }

    private void autoLogin(){
        // When already logged in nothing happens; after a logout request the logout interface is
        // called; otherwise the remembered name is logged in again if it is in the account list.
        boolean isLogin = (boolean)Ln.call(E_Interface_Biz.E_isUserLogined);
        if(!isLogin){
            if(mLogout){

                ModuleCenter.callInterface(E_Interface_Biz.E_logout);
            }else{

                SharedPreferences pref = getSharedPreferences("yyHD", 0);
                String loginName = pref.getString(AUTO_LOGIN_USER_KEY, "");

                if(!FP.empty(loginName)){
                    List<TypeInfo.AccountInfo> accountInfos = (List<TypeInfo.AccountInfo>) ModuleCenter.callInterface(E_Interface_Biz.E_GetAccountList);
                    if(accountInfos!=null)
                        for(TypeInfo.AccountInfo info : accountInfos){
                            if(loginName.equals(info.name)){
                                ModuleCenter.callInterface(E_Interface_Biz.E_HistoryLogin, loginName);
                                return;
                            }
                        }
                }
                // Reached when no name is remembered or it is not in the list; all entries in this
                // preference file are cleared, synchronously through commit.
                SharedPreferences.Editor editor = pref.edit();
                editor.clear();
                editor.commit();
            }
        }
    }
}
