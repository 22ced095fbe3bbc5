/*
 * Wraps the native login and channel models in a small static facade. init starts Core once, sets
 * the app identity, initialises LoginModel and ChannelModel, registers the callback interfaces and
 * one JoinResult observer with NotificationCenter, and then starts a guest login. Native events
 * reach JoinResult, which logs them and forwards them to the LorlatorCallBack observer held by
 * NotificationCenter. joinChannel either joins right away or, when not logged in, stores the
 * target ids in static fields and starts a guest login; onGuestLogin later reads those fields and
 * either joins or reports failure through the handler. attachMedia and detachMedia share the last
 * opened stream through a static field.
 */
package com.yy.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.duowan.media.YYMediaGLSurfaceView;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.TypeInfo.ChannelChatUserExtInfo;
import com.yy.sdk.TypeInfo.ChannelChorusListChangeType;
import com.yy.sdk.TypeInfo.ChannelTextReject;
import com.yy.sdk.TypeInfo.ChannelTextStatus;
import com.yy.sdk.TypeInfo.ChannelWhisperAuth;
import com.yy.sdk.TypeInfo.JoinChannelResult;
import com.yy.sdk.TypeInfo.LinkState;
import com.yy.sdk.TypeInfo.LoginOption;
import com.yy.sdk.TypeInfo.LoginResult;
import com.yy.sdk.TypeInfo.ModelCallResult;
import com.yy.sdk.TypeInfo.OnLineStatus;
import com.yy.sdk.TypeInfo.ProtocolType;
import com.yy.sdk.TypeInfo.SendTextResultInfo;
import com.yy.sdk.TypeInfo.VideoStream;
import com.yy.sdk.callback.ChannelCallback;
import com.yy.sdk.callback.LoginCallback;

import java.util.List;
import java.util.Map;

public class LorlatorForBaidu {

	/**
	 * These are the events the host app receives through NotificationCenter. The two onKickOff
	 * overloads keep an account kick-off (reason and message) apart from a channel kick-off
	 * (channel, user, admin and target ids).
	 */
	public interface LorlatorCallBack {
		public void onLogin(String account, LoginResult loginRet);

		public void onLoginBroken(String account, TypeInfo.LoginResult loginResult);

		public void onKickOff(TypeInfo.KickOffReason kickOffReason, String info);

		public void onImageCodeVerify(String id, byte[] data, byte[] context, String info);

		public void onLinkStatusChanged(LinkState linkState);

		public void onJoinChannel(JoinChannelResult joinRet, long asid, long sid);

		public void onQuitChannel(boolean isOk, long sid);

		public void onKickOff(TypeInfo.ChannelKickOffReason kffreason, long sid, long uid, long adminUid,	long toChannel, String info);

		public void onTextChatServiceResult(ChannelTextReject resean);

		public void onVideoStreamChanged(long asid);

		public void onMicQueueEvent();

		/**
		 * Every argument of onTextArrived arrives exactly as the native channel callback delivered
		 * it, with no conversion.
		 */
		public void onTextArrived(long sid, String from_loginname, long to_asid, String text, long width, 	TypeInfo.ChannelChatUserExtInfo extinfo, Map<String, String> rowlimage);

	} 
	

	/**
	 * The single observer registered in init. Each native event it handles is logged and forwarded
	 * to whichever LorlatorCallBack observer NotificationCenter holds. Events the wrapper does not
	 * use are left empty.
	 */
	private static class JoinResult implements LoginCallback.Login, LoginCallback.KickOff, LoginCallback.ImageCodeVerify,
			LoginCallback.CurLinkState, ChannelCallback.JoinQuitChannel, ChannelCallback.Video,
			ChannelCallback.MicQueue, ChannelCallback.ChannelText {
		@Override
		public void onLogin(String account, TypeInfo.LoginResult loginResult) {

			// Logging calls name() on the result, so this handler needs a non-null loginResult
			// before it can forward anything.
			Log.i("YY_SDK_FORBAIDU", String.format("user[%s] login result[%s]", account, loginResult.name()));
			
			// init never adds a LorlatorCallBack observer itself; the host must register one to
			// receive what is forwarded here.
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onLogin(account, loginResult);
		}

		@Override
		public void onLoginBroken(String account, LoginResult loginResult) {

			Log.i("YY_SDK_FORBAIDU", String.format("login broken user[%s] login result[%s]", account,
					loginResult.name()));
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onLoginBroken(account, loginResult);

		}

		@Override
		public void onKickOff(TypeInfo.KickOffReason kffreason, String info) {

			Log.i("YY_SDK_FORBAIDU", String.format("kick off reason[%s] message[%s]", kffreason.name(), info));
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onKickOff(kffreason,info);

		}

		@Override
		public void onImageCodeVerify(String id, byte[] data, byte[] context, String info) {

			Log.i("YY_SDK_FORBAIDU", String.format("image code verify id[%s] reason[%s]", id, info));
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onImageCodeVerify(id, data, context, info);
		}

		@Override
		public void onLinkStatusChanged(TypeInfo.LinkState linkState) {
			Log.i("YY_SDK_FORBAIDU", String.format("on link status changed linkState[%s]", linkState.name()));
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onLinkStatusChanged(linkState);
		}

		@Override
		public void onGuestLogin(TypeInfo.LoginResult loginResult) {
			Log.i("YY_SDK_FORBAIDU", String.format("guest login result[%s]", loginResult.name()));

			// The handler only acts when joinChannel has stored a target channel. A guest login
			// started by init, while mSid is still 0, has no further effect.
			if (mSid != 0) {
				if (loginResult == LoginResult.LoginResultSucceeded) {
					// The join is posted to mHandler with a 1 ms delay, so it runs after this
					// callback has returned; unlike the direct path in joinChannel, it passes
					// false as the third argument.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ChannelModel.joinChannel(mSid, mSubSid, false, "", "");
						}
					}, 1);
				} else {
					// On failure it reports JoinChannelResultFail with the stored ids to the
					// JoinQuitChannel observer, also posted on the handler.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							NotificationCenter.INSTANCE.getObserver(ChannelCallback.JoinQuitChannel.class).onJoinChannel(TypeInfo.JoinChannelResult.JoinChannelResultFail,
									mSid, mSubSid);
						}
					}, 1);

				}
			}
		}

		@Override
		public void onJoinChannel(JoinChannelResult joinRet, long asid, long sid) {
			String result = String.format("join Channel %s, asid=[%d], sid=[%d]", joinRet.name(), asid, sid);
			Log.i("YY_SDK_FORBAIDU", result);
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onJoinChannel(joinRet, asid, sid);
		}

		@Override
		public void onQuitChannel(boolean isOk, long sid) {
			String result = String.format("quit Channel %s, sid=[%d]", isOk ? "success" : "failed", sid);
			Log.i("YY_SDK_FORBAIDU", result);
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onQuitChannel(isOk, sid);
		}

		@Override
		public void onKickOff(TypeInfo.ChannelKickOffReason kffreason, long sid, long uid, long adminUid,
							  long toChannel, String info) {
			String result = String.format("kick off Channel, reason=[%s], sid=[%s], uid=[%s], adminUid=[%s], toChannel=[%s], message=[%s]",
					kffreason, sid, uid, adminUid, toChannel, info);
			Log.i("YY_SDK_FORBAIDU", result);
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onKickOff(kffreason, sid, uid, adminUid, toChannel, info);
		}

		/**
		 * Video info, start and stop events are ignored; only stream changes are forwarded to the
		 * host.
		 */
		@Override
		public void onVideoInfo(VideoStream vs) {
		}

		@Override
		public void onVideoStart(VideoStream vs) {
		}

		@Override
		public void onVideoStop(List<VideoStream> vsList) {
		}

		@Override
		public void onVideoStreamChange(long asid) {
			Log.i("YY_SDK_FORBAIDU", String.format("on video stream change subSid=[%s]", asid));
			
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onVideoStreamChanged(asid);
		}

		@Override
		public void onMicQueue(TypeInfo.MicQueueEvent micQueueEvent) {
			Log.i("xxxxxx","public void onMicQueueEvent(TypeInfo.MicQueueEvent micEvent)"+ micQueueEvent.type.name());

			// Only Ack and Notify mic-queue events are forwarded, and without the event itself, so
			// the host gets no details and must read the queue state through ChannelModel.
			if (micQueueEvent.type == TypeInfo.MicqueueEventType.MicqueueAck
					|| micQueueEvent.type == TypeInfo.MicqueueEventType.MicqueueNotify) {
				NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onMicQueueEvent();
			}
		}

		/**
		 * Chorus, channel-text-status and whisper events are left empty and are never forwarded.
		 */
		@Override
		public void onChannelChorusInvite(long adminUid, long flag) {

		}

		@Override
		public void onChannelChorusInviteReply(long inviterUid, long invitedUid, boolean isAccepet) {
		}

		@Override
		public void onSessionChorusListChanged(
				ChannelChorusListChangeType changeType, long sid, long invitedUid, List<Long> channelChorusRecords, long adminUid) {
		}

		@Override
		public void onChorusTopMultiMicLeave(long sid, long flag) {

		}

		@Override
		public void onSetChannelText(long sid, long uid, ChannelTextStatus status) {
			
		}

		/**
		 * Text messages are forwarded without being logged, unlike most other events.
		 */
		@Override
		public void onTextArrived(long sid, String from_loginname, long to_asid, String text, long width, ChannelChatUserExtInfo extinfo, Map<String, String> rowlimage) {
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onTextArrived(sid, from_loginname, to_asid, text, width, extinfo, rowlimage);
		}

		@Override
		public void onTextChatServiceResult(ChannelTextReject reason) {
			NotificationCenter.INSTANCE.getObserver(LorlatorCallBack.class).onTextChatServiceResult(reason);
		}

		@Override
		public void onWhisperChatNotify(long fromUid,
				String nickName, String text) {
			
		}

		@Override
		public void onWhisperChatAuthNotify(long channelSid,
				ChannelWhisperAuth authType) {
			
		}
	}

	/**
	 * Holds the one JoinResult instance added as an observer in init.
	 */
	private static JoinResult mResult = null;

	/**
	 * The target channel that joinChannel saves while a guest login is pending. A value of 0 means
	 * no join is waiting, and onGuestLogin checks for this.
	 */
	private static long mSid = 0;
	private static long mSubSid = 0;
	/**
	 * Set from init and used to post the deferred join or failure report, so onGuestLogin expects
	 * init to have run.
	 */
	private static Handler mHandler;
	/**
	 * The stream opened by the last successful attachMedia. detachMedia closes it but does not
	 * clear it.
	 */
	private static VideoStream mStream = null;
	private static boolean mHaveInit = false;
	public static void init(Context context, Handler handler, String soFilePath) {
		// Only the first call does anything, so later calls with a different context, handler or
		// path are ignored.
		if (mHaveInit)
			return;
		mHaveInit = true;
		// A null soFilePath selects the Core.init overload that takes no path; both branches use
		// ProxyBProtocol.
		if(soFilePath == null) {
			Core.init(context, handler, ProtocolType.ProxyBProtocol);
		}else{
			Core.init(context, handler, soFilePath, ProtocolType.ProxyBProtocol);
		}
		mHandler = handler;

		AppModel.init();
		AppModel.setAppName("YYLiveShow");
		AppModel.setAppIdentifier("yym12and");
		AppModel.setAppVersion("yym12and9.0.0");

		// These model inits come after Core.init, which the LoginModel.init contract requires.
		LoginModel.init();
		ChannelModel.init();
		mResult = new JoinResult();

		// Each callback interface is registered with NotificationCenter before mResult is added as
		// an observer below.
		NotificationCenter.INSTANCE.addCallbacks(LoginCallback.class);
		NotificationCenter.INSTANCE.addCallbacks(LoginCallback.Login.class);

		NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.class);
		NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.JoinQuitChannel.class);

		NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.ChannelText.class); // 文字消息
		// 注册视频相关事件观察者
		NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.Video.class); // 视频回调
		NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.MicQueue.class); // 排麦回调

		NotificationCenter.INSTANCE.addObserver(mResult);

		// On first init mSid is still 0, so this login only leads to a join if joinChannel stores
		// a target before its result arrives.
		LoginModel.guestLogin(); // 游客登录是异步的，结果回调到onGuestLogin()
	}

	public static void login(String account, String password) {
		LoginOption loginOpt = new LoginOption();
		// Only onlineStatus is set, and every other LoginOption field keeps its default.
		loginOpt.onlineStatus = OnLineStatus.OnlineStatusOnline;
		LoginModel.login(account, password, loginOpt);
	}

	public static void logout() {
		LoginModel.logout();
	}
	
	public static ModelCallResult answerImageCodeVerify(String id, String answer, byte[] context) {
		return  LoginModel.answerImageCodeVerify(id, answer, context);
	}
		
	public static ModelCallResult refreshPicCode() {
		return  LoginModel.refreshPicCode();
	}
	
	public static void joinChannel(long sid, long subSid) {
		// When already logged in, the wrapper joins at once with true as the third argument;
		// otherwise the join waits for onGuestLogin.
		if (LoginModel.isLogined()) {
			ChannelModel.joinChannel(sid, subSid, true, "", "");
		} else {
			// Storing the ids overwrites any earlier pending join, so only the most recent request
			// is joined.
			mSid = sid;
			mSubSid = subSid;
			LoginModel.guestLogin();
		}
	}

	public static void quitChannel() {
		ChannelModel.quitChannel();
	}

	public static SendTextResultInfo sendText(long asid, String txt, int width) {
		return ChannelModel.sendText(asid, txt, width);
	}

	// 选出首位麦序用户的视频流（没有则取第一个流），在YYMediaGLSurfaceView中显示
	public static boolean attachMedia(YYMediaGLSurfaceView glView) {

		// The count is read first, and the stream and mic-queue lists are fetched only when it is
		// positive.
		int totalStream = ChannelModel.videoStreamsCount();

		VideoStream activeStream = null;
		if (totalStream > 0) {
			List<VideoStream> streamList = ChannelModel.videoStreams();
			List<Long> topList = ChannelModel.micQueueUids();
			// Stays -1 when the mic queue is null or empty, and that value is what
			// isActiveVideoStream then receives.
			long topUid = -1;
			if (topList != null && !topList.isEmpty()) {
				topUid = topList.get(0);
			}
			// The view defaults to the first stream, so the first one is shown when no stream
			// matches the top mic-queue user.
			activeStream = streamList.get(0);
			// The loop runs totalStream times, so videoStreams must return at least as many
			// entries as videoStreamsCount reported. It closes every stream and keeps the last one
			// that isActiveVideoStream accepts: with three streams where the second and third
			// match, the third is opened.
			for (int i = 0; i < totalStream; i++) {
				VideoStream stream = streamList.get(i);
				ChannelModel.closeVideo(stream);
				if (glView != null) {
					glView.unlinkFromStream();
				}
				if (ChannelModel.isActiveVideoStream(stream.streamId, topUid)) {
					activeStream = stream;
				}
			}
			// The chosen stream is stored before it is opened, so detachMedia can later close that
			// same stream.
			mStream = activeStream;
			ChannelModel.openVideo(activeStream);
			if (glView != null) {
				glView.linkToStream(activeStream.userGroupId, activeStream.streamId);
			}
			return true;
		}
		// With no streams nothing is opened or closed, and mStream keeps its previous value.
		return false;
	}

	public static void detachMedia(YYMediaGLSurfaceView glView) {
		// Both mStream and glView must be non-null; otherwise the stream is neither closed nor
		// unlinked.
		if (mStream != null && glView != null) {
			ChannelModel.closeVideo(mStream);
			glView.unlinkFromStream();
		}
	}
}
