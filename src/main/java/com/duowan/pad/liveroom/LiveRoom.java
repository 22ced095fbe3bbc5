/*
 * Hosts a live channel room built from title, message board and video fragments, and manages
 * joining, leaving and returning to the home page. On resume, the launching intent's channel ids
 * are read on a background task and the channel is joined. On pause, the channel is quit unless
 * the user is heading back to the home page. Back navigation first leaves full-screen video;
 * otherwise it hands the channel ids and thumbnail back to the caller as the activity result.
 * Business events for kick-outs and sub-channel failures open dialogs or toasts.
 */
package com.duowan.pad.liveroom;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.dialog.BeKickedClientDialog;
import com.duowan.pad.dialog.KickClientDialog;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.liveroom.view.ElasticScreen;
import com.duowan.pad.report.ReportDialog;
import com.duowan.pad.ui.annotation.IAActivity;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYView;
import com.duowan.pad.ui.liveshow.LiveShowActivity;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.yy.androidlib.util.logging.Logger;

@IAActivity(R.layout.activity_liveroom)
public class LiveRoom extends LiveShowActivity {

	@IAFragment(R.id.room_title)
	private RoomTitle mRoomTitle;
	@IAFragment(R.id.message_board)
	private MessageBoard mMessageBoard;
	@IAFragment(R.id.video_room)
	private VideoRoom mVideoRoom;


	@IAYView(id = R.id.liveroom_flayout)
	private YView<FrameLayout> mliveroom_flayout;

	/**
	 * Overlay shown over the room layout in full-screen mode; created lazily by initElasticScreen.
	 */
	private ElasticScreen mElasticScreen;
	private KickClientDialog mKickClientDialog = null;
	private BeKickedClientDialog mBeKickedClientDialog = null;
	/**
	 * Set when leaving toward the home page, so onPause keeps the channel joined instead of
	 * quitting it.
	 */
	private boolean backHomepage = false;
	/**
	 * Set in onPause after quitting the channel, so the next doIntentData rejoins even when the
	 * intent says it came back from the small view.
	 */
	private boolean isPressHomeKey = false;

	private long sid;
	private long subSid;
	private String thumb;

	public void onBackBtnClicked(View v){
		backHomepage = true;
		initSmallView();
		finish();
	}
	
	public void doNegativeClick(){
		finish();
	}
	
	public void onQuitChannel(View v){
		finish();
	}
	
	@IAEvent(E_Event_Biz.E_Channel_SubSessionChangedFail)
	public void onSubSessionChangedFail(Integer tag, Object[] args) {
		YToast.show(R.string.to_sub_channel_fail);
	}

	@IAEvent(E_Event_Biz.E_JoinChannelNeedKickOtherClient)
	public void onNeedKickOtherClient(Integer tag, Object[] args) {
		// The dialog is built once and reused; only its ids are refreshed on each event,
		// defaulting to -1 when the intent lacks them.
		if (mKickClientDialog == null){
			mKickClientDialog = KickClientDialog.newInstance(getResources().getString(R.string.kick_other_equipment));
		}
		Intent in = getIntent();
	
		mKickClientDialog.setSid(in.getLongExtra("sid", -1));
		mKickClientDialog.setSubSid(in.getLongExtra("sub sid", -1));
			
		mKickClientDialog.show(getFragmentManager(), "dialog");
	}

	@IAEvent(E_Event_Biz.E_ChannelKickOut)
	public void onImUserChannelChanged(Integer evt, Object[] args) {
		// args[0] must be a Boolean; a false value leaves the room untouched.
		Boolean result  = (Boolean) args[0];
		if ( result ){//被踢下线
			Ln.call(E_Interface_Biz.E_quitChannel);
			mBeKickedClientDialog = BeKickedClientDialog.newInstance(getResources().getString(R.string.bekicked_other_equipment));
            // Not cancelable, so the user must respond through the dialog itself.
            mBeKickedClientDialog.setCancelable(false);
			mBeKickedClientDialog.show(getFragmentManager(), "dialog");
		}
	}

	private void initSmallView(){
		// The player view is detached before the result carrying sid, subSid and thumb is set for
		// the caller.
		if(mVideoRoom != null)
			mVideoRoom.removeVideoPlayerView();
		Intent aintent = new Intent(LiveRoom.this, HomePage.class);
		
		aintent.putExtra("sid", sid);
		aintent.putExtra("subSid", subSid);
		aintent.putExtra("thumb", thumb);
		setResult(RESULT_OK, aintent);
	}
	@Override
	public void onBackPressed() {
		// With no video room, the back key does nothing at all.
		if(mVideoRoom != null){
			// In full screen, back only leaves full screen and keeps the activity open.
			if(mVideoRoom.isFullScreen()){
				mVideoRoom.switchFullScreenMode();
			}else{
				backHomepage = true;
				initSmallView();
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onInit(Bundle savedInstanceState){
		super.onInit(savedInstanceState);
		initBackground();
		initListeners();	
		// An offline session triggers a logout call right at initialisation.
		if ( !Ln.isOnline() ){
			Ln.call(E_Interface_Biz.E_logout);
		}
	}

	@Override
	protected void onResume(){
		// Intent parsing and channel joining run off the UI thread, so sid, subSid and thumb may
		// still be unset when onResume returns.
		ModuleCenter.runAsync(new Runnable() { 
			@Override
			public void run() {
				doIntentData();
			}
		});
		initElasticScreen();
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
		if (!backHomepage){
			Ln.call(E_Interface_Biz.E_quitChannel);
			isPressHomeKey = true;
		}

	}

	private void initBackground() {
		try {
			View background = new View(this);
			// The view is inserted at index 0 of the decor view so it draws behind the content,
			// sized to the display.
			FrameLayout rootView = (FrameLayout) getWindow().getDecorView();
			int width;
			int height;
			width = getWindowManager().getDefaultDisplay().getWidth();
			height = getWindowManager().getDefaultDisplay().getHeight();
			rootView.addView(background, 0, new FrameLayout.LayoutParams(width, height));
			background.setBackgroundResource(R.drawable.background_liveroom);
			} catch (Exception e) {
				System.gc();
				com.yy.androidlib.util.logging.Logger.error(this, e);
			}

	}
	private void initListeners() {
		if(mVideoRoom != null ){
			mVideoRoom.setListener(new VideoRoom.OnVideoRoomListener() {
	        	
	            public void onLeaveRoom() {
	                finish();
	            }

	            public void onFullScreen(boolean isFullScreen) {
					FragmentTransaction fts = getFragmentManager().beginTransaction();
	                // Entering full screen hides the message board and title, then shows the
	                // overlay; leaving does the reverse. mElasticScreen is created in
	                // initElasticScreen from onResume.
	                if (isFullScreen) {
	                	fts.hide(mMessageBoard).hide(mRoomTitle).commit();
	            		mElasticScreen.showToParentView();
	                } else {
	                	mElasticScreen.finish();
	    	        	fts.show(mMessageBoard).show(mRoomTitle).commit();
	                }
	            }

	            @Override
	            public void showFullScreenChatToolBar() {
	                mMessageBoard.showFullScreenChatToolBar();
	            }
	            
	            public void onClickVideoScreen() {
	                mMessageBoard.clearChatInputState();
	            }
	        });
		}
	}

	protected void doIntentData() {
		try {
			Intent in = getIntent();
		
			sid = in.getLongExtra("sid", -1);
			subSid = in.getLongExtra("sub sid", -1);
			thumb = in.getStringExtra("thumb");
			boolean backFromSmallView = in.getBooleanExtra("backFromSmallView", false);
		
			in.getIntExtra("state", 5);
		
			boolean bVideoOnly = true;
			// A sid of -1 means the intent carried no channel, so nothing is joined.
			if ( sid != -1){
				mVideoRoom.setCurrentRoomSid(sid, subSid);
				// Example: returning from the small view with no home-key press skips joining. The
				// same intent after onPause has quit the channel joins again.
				if (! backFromSmallView || isPressHomeKey){
					Ln.call(E_Interface_Biz.E_joinChannel, sid, subSid, bVideoOnly, true);
				}
			mVideoRoom.setPosterImageURI(thumb);
			}	
		} catch (Exception e) {
					System.gc();
					Logger.error(this, e);
			}
	}
	
	@Override
	public void finish() {
		// The custom transition is set before the base finish runs.
		overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_right_to_left);
		super.finish();
	}
	
	private void onReport() {
		Bitmap bm = null;
			
		if (null == bm){
			// The report dialog is given the video room's poster image.
			bm = mVideoRoom.getPosterImage();
		}
		
		ReportDialog dialog = new ReportDialog(LiveRoom.this, bm);
		dialog.show();
	}
	
	private void initElasticScreen() {
        // Created only once per activity instance, even though onResume calls this on every
        // resume.
        if (mElasticScreen == null) {
        	mElasticScreen = new ElasticScreen(this);
        	// Falls back to building the view wrapper directly when field injection left it null.
        	if (mliveroom_flayout == null) {
        		mliveroom_flayout = new YView<FrameLayout>(this, R.id.liveroom_flayout);
			}
        	mElasticScreen.setParent(mliveroom_flayout.get());
        	mElasticScreen.setIcallback(new ElasticScreen.Icallback() {
						
				
						public void onQuitFullScreen() {
							// Toggles only while still in full screen, since switchFullScreenMode
							// flips the mode.
							if (mVideoRoom.isFullScreen()) {
								mVideoRoom.switchFullScreenMode();
							}
							
						}
					});
		}
	}

}
