/*
 * Runs one instant-message conversation screen: the current contact, either a buddy by uid or a
 * group folder by groupId and folderId, decides the title, the info popup, the history loaded into
 * ImMessageAdapter and how outgoing text, photos and voice are sent. Incoming messages, logout and
 * the bound signals arrive through the annotated handlers and are checked against that contact
 * before touching the list. Each outgoing message is sent through ImChatModule and also added at
 * once to the list, after which the list is scrolled to its last row. setContact may run before
 * onInit; mInited holds back the view refresh until onInit has built the adapter and listeners.
 * Voice length comes from the start and stop times kept in fields shared by onRecordVoiceStart and
 * onAudioRecorderStopped.
 */
package com.duowan.pad.Im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.ark.util.NetworkUtil;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.base.smile.ImageFilter;
import com.duowan.pad.base.smile.VoiceFilter;
import com.duowan.pad.dialog.view.ChooseGroupMsgMode;
import com.duowan.pad.liveroom.GroupInfoDialog;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.pulltorefresh.PullToRefreshBase;
import com.duowan.pulltorefresh.PullToRefreshListView;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.im.ImChatModule.ImMessage;
import com.duowan.sdk.im.ImModule.ImContact;
import com.duowan.sdk.im.ImModule.ImContactType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo.BuddyInfo;
import com.yy.sdk.TypeInfo.GFolderFullProps;
import com.yy.sdk.TypeInfo.GroupFullProps;
import com.yy.sdk.callback.AudioProxyCallback;

import java.io.File;
import java.util.List;

/**
 * Serves as the input frame's listener and as the audio recorder and player callback, so typing,
 * recording, photo choice and playback state all come back to this fragment.
 */
@SuppressWarnings("unused")
@IAFragment(R.layout.fragment_chat)
public class ImChatFragment extends YFragment implements
		ImChatInputFrame.InputLnstener, AudioProxyCallback.AudioRecorder,
		AudioProxyCallback.AudioPlayer {

	private YView<RelativeLayout> mContentLayout;
	private YView<DispatchTouchView> mDispatchTouchView;
	private YView<PullToRefreshListView> mChatList;
	private YView<Button> mUserInfoBtn;
	private YView<TextView> mTitle;
	private YView<ImChatInputFrame> mChatInputFrame;
	private YView<RelativeLayout> mRecordLayout;
	private YView<RatingBar> mVolumeBar;
	private YView<TextView> mRecordCount;
	private YView<LinearLayout> mChannelLayout;
	private YView<TextView> mChannelInfo;
	private PopupWindow mContactInfoWindow;
	private TextView mContactInfoLabel;

	private ImMessageAdapter mImMessageAdapter;
	/**
	 * Null means no open conversation; update then hides the content layout.
	 */
	private ImContact mContact;
	/**
	 * Uid of the account whose messages the adapter holds; onLoginSuccessfully clears the list
	 * when a different uid logs in.
	 */
	private long mMyUid;
	/**
	 * 拍照的照片存储位置
	 */
	private Uri mPhotoUri;
	private static final String CAMERA_JPG = "yy_im_chat_camera.jpg";
	/**
	 * Path of the voice file being recorded; set in onRecordVoiceStart and read when the recorder
	 * reports it has stopped.
	 */
	private String mViocePath;
	/**
	 * Voice length is worked out from these wall-clock times, not from the recorder's progress
	 * callbacks.
	 */
	private long mVoiceRecordStartMoment;
	private long mVoiceRecordStopMoment;
	private int mVoiceDuration;
	/**
	 * Both menu ids are added in group 0, the only group onContextItemSelected handles.
	 */
	private static final int MENU_COPY_ID = 0;
	private static final int MENU_DELETE_ID = 1;
	private static final int TEXT_INPUT_INDEX = 0;
	private static final int VOICE_INPUT_INDEX = 1;
	private static final int SMILE_VIEW_INDEX = 0;
	private static final int PICTURE_VIEW_INDEX = 1;

	/**
	 * Set in onInit; until then setContact only stores the contact, because the views and adapter
	 * don't exist yet.
	 */
	private boolean mInited = false;

	public void setContact(ImContact contact) {
		// Passes for null or for a contact not equal to the current one, so clearing always runs
		// while choosing the open conversation again keeps its loaded messages.
		if (contact == null || !(contact != null && contact.equals(mContact))) {
			mContact = contact;
			if (mImMessageAdapter != null) {
				// The old list is cleared first because update appends history with addImMessages;
				// otherwise two conversations would mix.
				mImMessageAdapter.clear();
			}
			if (mInited) {
				update();
			}
		}
	}

	public void onLoginSuccessfully() {
		// Only a login under a different uid empties the list; logging in again as the same user
		// keeps it.
		if (mMyUid != Ln.getUid()) {
			mMyUid = Ln.getUid();
			if (mImMessageAdapter != null) {
				mImMessageAdapter.clear();
			}
		}

	}

	@IAYSignal(YSignal.UpdateImContact)
	public void onUpdateImContact(long param) {
		// The signal carries a group id; if that group is open, the conversation is closed and
		// update hides the content.
		if (mContact != null && mContact.groupId == param) {
			setContact(null);
		}
	}

	@IAYSignal(YSignal.ChangeChatBg)
	public void onChangeBg(int param) {
		View view = getView();
		view.setBackgroundResource(param);
	}

	@IAEvent(E_Event_Biz.E_ImChat_MsgReceived)
	public void onMsgRecived(Integer event, Object[] args) {
		ImMessage msg = (ImMessage) args[0];
		// Types must match first; buddies are then matched by uid and groups by both groupId and
		// folderId, so a message for another folder of the same group is ignored.
		if (mContact != null && msg.contact.type == mContact.type) {
			if (mContact.type == ImContactType.Buddy) {
				if (msg.contact.uid == mContact.uid) {
					mImMessageAdapter.addImMessages(FP.toList(msg));
					scrollToBottom();
				}
			} else if (mContact.type == ImContactType.Group) {
				if (msg.contact.groupId == mContact.groupId
						&& msg.contact.folderId == mContact.folderId) {
					int mode = NotificationUtil.getGroupMsgMode(getActivity(),
							msg.contact.groupId);
					// A group set to shield mode drops the message without showing it.
					if (mode == ChooseGroupMsgMode.MODE_SHIELD) {
						return;
					}

					mImMessageAdapter.addImMessages(FP.toList(msg));
					scrollToBottom();
				}
			}
		}
	}

	@IAEvent(E_Event_Biz.E_IM_BuddyChannelInfo)
	public void onBuddyChannelInfo(Integer event, Object[] args) {
		// The channel bar is shown only for a non-group contact whose buddy info carries a
		// positive sid; every other case hides it. update also calls this with null args, which it
		// never reads.
		if (mContact != null && mContact.type != ImContactType.Group) {
			BuddyInfo buddyInfo = ImModel.getBuddyInfo(mContact.uid);
			if (buddyInfo != null && buddyInfo.channelData != null
					&& buddyInfo.channelData.sid > 0) {
				mChannelInfo.get().setText(
						getString(R.string.channel_display_info,
								buddyInfo.channelData.sid,
								buddyInfo.channelData.description));
				mChannelLayout.setVisibility(View.VISIBLE);
				return;
			}
		}
		mChannelLayout.setVisibility(View.GONE);
	}

	@IAEvent(E_Event_Biz.E_Logout)
	public void onLogout(Integer event, Object[] args) {
		mChatInputFrame.get().clearInput();
	}

	@Override
	protected void onInit(Bundle savedInstanceState, boolean isFirst) {
		// Order matters: initChatList creates the adapter that update fills, so update must come
		// last.
		super.onInit(savedInstanceState, isFirst);
		mInited = true;
		initListener();
		initChatList();
		initChatBackground();
		update();
	}

	/**
	 * 初始化聊天背景(背景有分预设的背景跟用户设置的背景图两种)
	 * */
	private void initChatBackground() {
		String resId = NotificationUtil.getCommonPreference(getActivity())
				.getString("chat_background_selected",
						String.valueOf(R.color.bg_chat));
		// Only an all-digit value is used as a preset resource id; other stored values are left
		// alone here.
		boolean isPreSet = resId.matches("[0-9]*");
		if (isPreSet) {
			getView().setBackgroundResource(Integer.parseInt(resId));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Network and login are checked before super, so a photo result is dropped while offline
		// or logged out.
		if (!NetworkUtil.isNetworkAvailable()) {
			YToast.show(getResources().getString(R.string.livecast_no_network));
			return;
		}
		if (!Ln.isUserLogined()) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			long timeStamp = System.currentTimeMillis();
			String picPath = null;
			// The gallery returns its path in the "selectPhoto" extra; the camera wrote to
			// mPhotoUri, and without that URI there is nothing to send.
			switch (requestCode) {
			case StartActivity.REQUEST_GET_IMAGE:
				if (data != null) {
					picPath = data.getStringExtra("selectPhoto");
				}
				break;
			case StartActivity.REQUEST_CAMERA:
				if (mPhotoUri != null) {
					picPath = mPhotoUri.getPath();
				} else {
					return;
				}
				break;
			default:
				break;
			}
			// fitBitmap yields the file that is actually sent, and its path replaces picPath for
			// sending and display.
			File srcFile = ImageFilter.fitBitmap(new File(picPath));
			if (srcFile != null && srcFile.exists() && mContact != null) {
				picPath = srcFile.getPath();
				if (mContact.type == ImContactType.Buddy) {
					ImChatModule.sendImageMsg(mContact.uid,
							timeStamp, picPath);
				} else {
					ImChatModule.sendGroupImageMsg(mContact.groupId,
							mContact.folderId, timeStamp,
							picPath, Properties.nickName.get());
				}

				// The local file is registered under the same URL that the shown message text
				// embeds.
				String imgUrl = ImModel.getSendFileUrl(picPath, true);
				ImageFilter.addLocalImg(imgUrl, picPath);
				// add to view
				ImMessage msg = new ImMessage();
				// The local copy is marked as a Buddy message from the logged-in uid whatever the
				// conversation type, and the timestamp doubles as its msgId.
				msg.contact = new ImContact(ImContactType.Buddy, Ln.getUid(), 0,
						0l);
				msg.sendTime = timeStamp;
				msg.msgText = "[dyimg]" + imgUrl
						+ "[/dyimg]";
				msg.msgId = timeStamp;
				mImMessageAdapter.addImMessages(FP.toList(msg));
				scrollToBottom();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 0) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			// Row 0 is the pull-to-refresh header, so list position 1 maps to adapter index 0.
			int position = info.position - 1; // refresh list view header View
			if (item.getItemId() == MENU_COPY_ID) {
				mImMessageAdapter.copy(position);
			} else if (item.getItemId() == MENU_DELETE_ID) {
				mImMessageAdapter.delete(position,mContact);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onAudioRecorderProgressRecorded(int duration, float amp) {
		// amp is scaled by 10 for the rating bar, so 0.35 gives 3.5; duration is in ms, so 2500
		// shows "2".
		mVolumeBar.get().setRating(amp * 10);
		mRecordCount.get().setText(String.valueOf(duration / 1000));
	}

	@Override
	public void onAudioRecorderStopped(String path) {
		long curTime = System.currentTimeMillis();
		// Only buddy chats send voice; update turns voice input off for groups, and a group
		// recording is not sent.
		if (mContact.type == ImContactType.Buddy) {
			mVoiceRecordStopMoment = System.currentTimeMillis();
			// Whole seconds by integer division: start 1000 and stop 4700 give 3700 ms, so 3;
			// anything under 1000 ms gives 0 and is rejected as too short.
			mVoiceDuration = (int) (mVoiceRecordStopMoment - mVoiceRecordStartMoment)
					/ 1000;
			if (mVoiceDuration < 1) {
				YToast.show(R.string.voice_too_short);
			} else {
				// 75 seconds gives minute "01" and second "15", so "01:15"; minutes are not
				// capped.
				String second = String.format("%02d", mVoiceDuration % 60);
				String minute = String.format("%02d", mVoiceDuration / 60);
				String timeStr = minute + ":" + second;

				ImChatModule.sendVoiceMsg(mContact.uid, curTime, mViocePath,
						timeStr);

				// false here versus true for photos selects the voice form of the send URL.
				String imgUrl = ImModel.getSendFileUrl(mViocePath, false);

				// add to view
				ImMessage msg = new ImMessage();
				msg.contact = new ImContact(ImContactType.Buddy, Ln.getUid(), 0,
						0l);
				msg.sendTime = curTime;
				msg.msgId = curTime;
				// The shown text is the time string followed by the sound URL in [dysnd] tags
				// nested inside [dyimg] tags.
				msg.msgText = timeStr + "[dyimg]"
						+ "[dysnd]" + imgUrl + "[/dysnd]"
						+ "[/dyimg]";

				mImMessageAdapter.addImMessages(FP.toList(msg));
				scrollToBottom();

				// The recording is copied to the file VoiceFilter pairs with the sent URL.
				File destFile = VoiceFilter.getVoiceFile(imgUrl, true);
				VoiceFilter.copyFile(new File(mViocePath), destFile);
			}
		}
	}

	@Override
	public void onAudioPlayerProgressPlayed(int duration, int maxDuration) {
	}

	@Override
	public void onAudioPlayerPaused() {
	}

	@Override
	public void onAudioPlayerStopped(String path) {
		// Stopping and finishing both reset the adapter's playing-voice state.
		if (mImMessageAdapter != null) {
			mImMessageAdapter.stopVoice();
		}
	}

	@Override
	public void onAudioPlayerFinished(String path) {
		if (mImMessageAdapter != null) {
			mImMessageAdapter.stopVoice();
		}
	}

	private void initListener() {
		// Registers this object with NotificationCenter.
		NotificationCenter.INSTANCE.addObserver(this);
		mChatInputFrame.get().setInputListener(this);
		mDispatchTouchView.get().setOnDispatchTouchEventListener(
				new DispatchTouchView.OnDispatchTouchEventListener() {

					@Override
					public void onDispatchTouchEvent(MotionEvent ev) {
						// Any touch-down inside the dispatch view hides the input panel, without
						// consuming the event.
						if (ev.getAction() == MotionEvent.ACTION_DOWN) {
							mChatInputFrame.get().hideInput();
						}
					}

				});

		mUserInfoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is built on first click only; its label is set on every click because
				// the contact may have changed since.
				if (mContactInfoWindow == null) {
					initContactInfoWindow();
				}
				if (mContact.type == ImContactType.Buddy) {
					mContactInfoLabel.setText(R.string.buddy_info);
				} else {
					mContactInfoLabel.setText(R.string.group_info);
				}
				mContactInfoWindow.showAsDropDown(mUserInfoBtn.get());
			}
		});

		mChannelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Buddy info is read again at click time, and the sid checked again, before
				// opening the channel.
				BuddyInfo buddyInfo = ImModel.getBuddyInfo(mContact.uid);
				if (buddyInfo != null && buddyInfo.channelData != null
						&& buddyInfo.channelData.sid > 0) {
					StartActivity.channel(getActivity(),
							buddyInfo.channelData.sid, 0, "");
				}
			}
		});
	}

	private void initChatList() {
		final PullToRefreshListView chatList = mChatList.get();
		// The adapter exists only from here on, which is why setContact, onLoginSuccessfully and
		// the audio callbacks check it for null.
		mImMessageAdapter = new ImMessageAdapter(getActivity());
		chatList.getRefreshableView().setAdapter(mImMessageAdapter);
		chatList.setPullLabel(getString(R.string.pull_to_load_more_msg));
		chatList.setReleaseLabel(getString(R.string.release_to_load_msg));
		chatList.setRefreshingLabel(getString(R.string.loading_msg));
		chatList.hideLastRefreshTime();
		// Pauses image loading while the user drags the list but not during a fling.
		chatList.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, false));
		chatList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// get histroy msg
				int count = mImMessageAdapter.getCount();
				// The current count is the offset for older messages; if 20 are shown and 10 older
				// ones arrive, selection goes to row 10, keeping the previous first message in
				// view.
				List<ImMessage> msgList = ImChatModule.getImMsg(mContact,
						mImMessageAdapter.getCount());
				mImMessageAdapter.addHistoryImMessages(msgList);
				int curCount = mImMessageAdapter.getCount();
				int position = curCount - count;
				if (position == 0) {
					YToast.show(R.string.no_more_msg_to_load);
				} else {
					chatList.getRefreshableView()
							.setSelection(position);
				}
				// Called on both paths so the header always leaves its refreshing state.
				chatList.onRefreshComplete();
			}
		});

		chatList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				int position = info.position - 1; // refresh list view header
				// View
				String msg = mImMessageAdapter.getItem(position).msgText;
				// Image markup is removed; a message that is then only whitespace, or any voice
				// message, offers delete only, since there is no text to copy.
				String text = ImageFilter.replaceWithCharacter(msg, "");
				if (text.trim().isEmpty() || VoiceFilter.isVoice(msg)) {
					menu.add(0, MENU_DELETE_ID, 0, R.string.delete_message);
				} else {
					menu.add(0, MENU_COPY_ID, 0, R.string.copy_message);
					menu.add(0, MENU_DELETE_ID, 1, R.string.delete_message);
				}
			}
		});
	}

	private void update() {
		// Input is reset before the contact check so a switched or closed conversation starts with
		// a hidden, empty input.
		mChatInputFrame.get().hideInput();
		mChatInputFrame.get().clearInput();
		if (mContact == null) {
			mContentLayout.setVisibility(View.INVISIBLE);
		} else {
			// Reuses the event handler to refresh the channel bar for the new contact.
			onBuddyChannelInfo(E_Event_Biz.E_IM_BuddyChannelInfo.ordinal(),
					(Object[]) null);
			if (mContact.type == ImContactType.Buddy) {
				BuddyInfo buddyInfo = ImModel.getBuddyInfo(mContact.uid);
				// Without buddy info the code falls through and hides the content.
				if (buddyInfo != null) {
					showContentLayout();
					mChatInputFrame.get().enableVoiceInput(true);
					mUserInfoBtn.get().setBackgroundResource(
							R.drawable.icon_user_info);
					// A remark, if set, is shown in place of the nickname.
					if (FP.empty(buddyInfo.remark)) {
						mTitle.get().setText(buddyInfo.userInfo.baseInfo.nick);
					} else {
						mTitle.get().setText(buddyInfo.remark);
					}
					mImMessageAdapter.addImMessages(ImChatModule.getUserMsg(mContact.uid, 0));
					scrollToBottom();
					return;
				}
			} else {
				String tile = null;
				// Equal ids are looked up as the group itself, otherwise as a folder of that
				// group.
				if (mContact.groupId == mContact.folderId) {
					GroupFullProps groupInfo = ImModel
							.getGroupInfo(mContact.groupId);
					if (groupInfo != null) {
						tile = groupInfo.groupName;
					}
				} else {
					GFolderFullProps folderInfo = ImModel.getGFolderInfo(
							mContact.groupId, mContact.folderId);
					if (folderInfo != null) {
						tile = folderInfo.folderName;
					}
				}
				if (tile != null) {
					showContentLayout();
					// Voice input is off for groups, matching onAudioRecorderStopped, which only
					// sends for buddies.
					mChatInputFrame.get().enableVoiceInput(false);
					mUserInfoBtn.get().setBackgroundResource(
							R.drawable.bg_group_info);
					mTitle.get().setText(tile);
					mImMessageAdapter
							.addImMessages(ImChatModule.getGroupMsg(
									mContact.groupId, mContact.folderId, 0));
					scrollToBottom();
					return;
				}
			}
			// Reached when the contact's buddy, group or folder info is unavailable.
			mContentLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void scrollToBottom() {
		if (mImMessageAdapter.getCount() > 0) {
			// The jump is deferred through LiveShowApp.runAsync, and the count is read again when
			// it runs so rows added meanwhile are included.
			LiveShowApp.runAsync(new Runnable() {
				@Override
				public void run() {
					mChatList.get().getRefreshableView()
							.setSelection(mImMessageAdapter.getCount() - 1);
				}
			});
		}
	}

	private void showContentLayout() {
		if (mContentLayout.getVisibility() != View.VISIBLE) {
			mContentLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initContactInfoWindow() {
		View popView = View.inflate(getActivity(),
				R.layout.contact_info_pop_view, null);
		// Built focusable; together with the background drawable and outside touch this lets a
		// touch outside or back dismiss the popup.
		mContactInfoWindow = new PopupWindow(popView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mContactInfoWindow.setTouchable(true);
		mContactInfoWindow.setBackgroundDrawable(new BitmapDrawable());
		mContactInfoWindow.setOutsideTouchable(true);

		mContactInfoLabel = (TextView) popView.findViewById(R.id.info);

		mContactInfoLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mContact.type == ImContactType.Buddy) {
					BuddyInfoDialog.getInstance()
							.setUid((int) mContact.uid, null)
							.show(getFragmentManager(), "UserInfo");
				} else {
					GroupInfoDialog.getInstance()
							.setId(mContact.groupId, mContact.folderId, null)
							.show(getFragmentManager(), "GroupInfo");
				}
				mContactInfoWindow.dismiss();
			}

		});
		View clear = popView.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the shown list and the messages held by ImModel for this buddy or
				// group folder.
				mImMessageAdapter.clear();
				if (mContact.type == ImContactType.Buddy)
					ImModel.removeMsg(mContact.uid, 0);
				else
					ImModel.removeGroupMsg(mContact.groupId,
							mContact.folderId, 0, 0);
				mContactInfoWindow.dismiss();
			}
		});
	}

	@Override
	public void onMsgSend(String msgText) {
		long curTime = System.currentTimeMillis();
		ImMessage msg = new ImMessage();
		// The local copy keeps the conversation's group and folder ids but is typed Buddy with the
		// logged-in uid.
		msg.contact = new ImContact(ImContactType.Buddy, Ln.getUid(), mContact.groupId, mContact.folderId);
		msg.msgText = msgText;
		msg.sendTime = curTime;
		msg.msgId = curTime;
		mImMessageAdapter.addImMessages(FP.toList(msg));
		scrollToBottom();

		// Sending follows the local add; a contact of any other type is only shown, not sent.
		if (mContact.type == ImContactType.Buddy) {
			ImChatModule.sendTextMsg(mContact.uid, curTime, msgText);
		} else if (mContact.type == ImContactType.Group) {
			ImChatModule.sendGroupTextMsg(mContact.groupId, mContact.folderId,
					curTime, msgText, Properties.nickName.get());
		}

	}

	@Override
	public void onRecordVoiceStart() {
		// The file is named after the current ms; mViocePath is set even if the recorder fails to
		// start.
		File file = VoiceFilter.getVoiceFile(
				String.valueOf(System.currentTimeMillis()), false);
		mVoiceRecordStartMoment = System.currentTimeMillis();
		mViocePath = file.getPath();
		if (ImChatModule.startRecorder(mViocePath)) {
			mRecordLayout.setVisibility(View.VISIBLE);
			mVolumeBar.get().setRating(0);
			mRecordCount.get().setText("0");
			mVoiceDuration = 0;
			L.error(this, "record voice start");
		} else {
			L.error(this, "start record voice failed");
		}
	}

	@Override
	public void onRecordVoiceStop() {
		// Only stops the recorder; sending happens when onAudioRecorderStopped is called back.
		ImChatModule.stopRecorder();
		mRecordLayout.setVisibility(View.GONE);
	}

	@Override
	public void onTakePhoto() {
		// The URI is made once with a fixed name in the external downloads folder, so each photo
		// overwrites the previous one.
		if (mPhotoUri == null) {
			mPhotoUri = Uri.fromFile(new File(getActivity()
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
					CAMERA_JPG));
		}
		StartActivity.camera(this, mPhotoUri);
	}

	@Override
	public void onChoosePicture() {
		StartActivity.getImage(this);
	}

	@Override
	public void onHeightChanged() {
		scrollToBottom();
	}

}
