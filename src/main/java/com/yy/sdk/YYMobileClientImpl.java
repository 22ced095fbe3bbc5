/*
 * Drives login and status through a service reached via YYGlobals: login stores the credentials,
 * binds the service if it is not already bound, then calls the remote login with
 * mSdkClientListener. The service reports back through that stub, whose callbacks update
 * mIsStarted and repost each event onto the main looper for the single IClientListener. Calls go
 * to CallController and group chats to GroupChatImpl. Messaging, queries, keep-alive and debug go
 * straight to the remote IYYClient, and each does nothing when that client is null.
 */
package com.yy.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.yy.sdk.YYMobileSDK.AuthType;
import com.yy.sdk.YYMobileSDK.ClientError;
import com.yy.sdk.YYMobileSDK.EnvironmentType;
import com.yy.sdk.YYMobileSDK.TrasmitMessageRes;
import com.yy.sdk.YYMobileSDK.UserState;
import com.yy.sdk.call.CallController;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.groupchat.GroupChatImpl;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.GroupChat;
import com.yy.sdk.outlet.YYGlobals;
import com.yy.sdk.service.ISdkClientListener;
import com.yy.sdk.service.IYYClient;
import com.yy.sdk.util.Log;

import java.util.List;

public class YYMobileClientImpl implements YYMobileClient {
	private static final String TAG = "lorlator-client";

	private Context mContext;
	private Handler mUIHandler;
	private EnvironmentType mEnvType;
	
	/**
	 * Only one listener is held: adding replaces it, and removing clears it whichever listener is
	 * passed.
	 */
	private IClientListener mClientListener;
	private YYGlobals.IServiceBindListener mSvcBindListener;
	private ISdkClientListener mSdkClientListener;

	private String mAppId;
	private String mAppSecret;
	private AuthType mAuthType;
	private String mUserId;
	private String mUserToken;
	/**
	 * Becomes true only in onLinkdConnected; bind failure, login failure, kick, remote failure and
	 * stop clear it, while a linkd disconnect leaves it set.
	 */
	private boolean mIsStarted;
	private boolean mOutSideBusy = false;

	public YYMobileClientImpl(Context ctx) {
		// Runs once the binding that login started finishes: success goes on to the remote login
		// with the stored credentials, and failure reports E_UNKNOWN.
		mSvcBindListener = new YYGlobals.IServiceBindListener() {
			@Override
			public void onYYServiceBound(boolean succ) {
				Log.d(TAG, "[client]onYYServiceBound, succ:" + succ);
				if (succ) {
					startLoginOnSvcStarted();
				}
				else {
					mIsStarted = false;
					notifyClientFailed(ClientError.E_UNKNOWN);
				}
			}
		};

		// Each callback here reaches the listener through an mUIHandler post, so these events run
		// on the main thread; mIsStarted is written directly on whatever thread the service calls
		// in on.
		mSdkClientListener = new ISdkClientListener.Stub() {
			@Override
			public void onLinkdDisconnected() throws RemoteException {
				Log.e(TAG, "## linkd was disconnected.");
				notifyClientDisconnected();
			}

			@Override
			public void onLinkdConnected() throws RemoteException {
				Log.i(TAG, "## login/connect success.");
				// Set before posting, so isStarted sees it before the listener runs.
				mIsStarted = true;
				notifyClientStarted();
			}

			@Override
			public void onClientKicked() throws RemoteException {
				mIsStarted = false;
				mUIHandler.post(new Runnable(){
						@Override
						public void run() {
							if (null != mClientListener)
								mClientListener.onClientKicked();
						}
					}
				);
			}

			@Override
			public void onClientFail(int err) throws RemoteException {
				mIsStarted = false;
				// Service codes with no mapping arrive as E_UNKNOWN.
				notifyClientFailed(ClientError.fromYYError(err));
			}

			@Override
			public void onClientTrasmitMessageRes(int msgid, int res)
					throws RemoteException {
				// An unknown result code becomes E_RES_SUC, because fromInt defaults to it.
				notifyTrasmitMessageRes(msgid, TrasmitMessageRes.fromInt(res));	
			}

			@Override
			public void onClientRecvTrasmitMessage(String user, String msg)
					throws RemoteException {
				notifyRecvTrasmitMessage(user, msg);
			}

			@Override
			public void onUserQueryResult(final String userName, final int userState)
					throws RemoteException {
				// A userState value outside 0 to 2 is reported as USER_UN_REGISTERED.
				mUIHandler.post(new Runnable(){
					@Override
					public void run() {
						if (null != mClientListener)
							mClientListener.onUserQueryResult(userName, UserState.fromInt(userState));
					}
				});
				
			}
		};

		mContext = ctx;
		// Bound to the main looper, so every post made from a service thread runs on the UI
		// thread.
		mUIHandler = new Handler(Looper.getMainLooper());
		mIsStarted = false;
		// Published is the default; setEnvironment only takes effect at the next remote login.
		mEnvType = EnvironmentType.TYPE_PUSHLISHED;
	}

	private void notifyClientStarted() {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mClientListener)
					mClientListener.onClientStarted();
				// Runs after the app's onClientStarted on each successful connect, so
				// CallController hooks its events every time linkd comes up.
				CallController.instance(mContext).setEventListener();
			}
		});
	}

	private void notifyClientFailed(final ClientError err) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mClientListener) {
					mClientListener.onClientFailed(err);
				}
			}
		});
	}

	private void notifyClientDisconnected() {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				// A linkd drop is reported as reconnecting and does not clear mIsStarted, so
				// isStarted falls back to the live linkd state.
				if (null != mClientListener)
					mClientListener.onClientReconnecting();
			}
		});
	}
	private void notifyTrasmitMessageRes(final int msgid, final TrasmitMessageRes res)
	{
		mUIHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if( null != mClientListener )
				{
					mClientListener.onClientTransmitMessageRes( msgid, res );
				}
			}
		});
	}
	private void notifyRecvTrasmitMessage(final String user, final String msg)
	{
		mUIHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if( null != mClientListener )
				{
					mClientListener.onClientRecvTransmitMessage(user, msg);
				}
			}
		});
	}

	/**
	 * Reads the fields that login stored, so it must run after them; a null authType makes
	 * mAuthType.intValue() throw NullPointerException, which the catch below does not cover.
	 */
	private void startLoginOnSvcStarted() {
		int yyenvtype;
		// service side environment codes: 1 = test, 2 = published
		if (mEnvType == EnvironmentType.TYPE_TEST)
		{
			yyenvtype = 1;
		}
		else
		{
			yyenvtype = 2;
		}
		
		// A failed remote call counts as a login failure and is reported as E_UNKNOWN on the main
		// thread.
		try {
			YYGlobals.client().login(mAppId, mAppSecret, yyenvtype, mAuthType.intValue(),
					mUserId, mUserToken, mSdkClientListener);
		} catch (RemoteException e) {
			e.printStackTrace();

			mIsStarted = false;
			notifyClientFailed(ClientError.E_UNKNOWN);
		}
	}

	@Override
	public void login(String appId, String appSecret, AuthType authType, String userId,
			String userToken) {
		mAppId = appId;
		mAppSecret = appSecret;
		mAuthType = authType;
		mUserId = userId;
		mUserToken = userToken;

		// If the service is already bound, login happens at once. Otherwise the bind listener is
		// set before binding starts, and login resumes in onYYServiceBound.
		if (YYGlobals.isBound()) {
			startLoginOnSvcStarted();
			Log.i(TAG, "[client]login:" + userId + ",already bound.");
		} else {
			YYGlobals.setBindListener(mSvcBindListener);
			YYGlobals.bound(mContext);
			Log.i(TAG, "[client]login:" + userId + ",start bind...");
		}
	}

	@Override
	public void addClientListener(IClientListener listener) {
		mClientListener = listener;
	}

	@Override
	public void removeClientListener(IClientListener listener) {
		mClientListener = null; 
	}

	@Override
	public boolean isStarted() {
		boolean isConnected;
		// Needs both the local flag and a live linkd: for example, after onLinkdConnected but with
		// connectState 1, this returns false.
		if (!mIsStarted) {
			Log.i(TAG, "[client]SDK is not started.");
			isConnected = false;
		} else {
			isConnected = isLinkdConnected();
			Log.i(TAG, "[client]linkd is connected:" + isConnected);
		}

		return isConnected;
	}

	@Override
	public void stop() {
		Log.i(TAG, "[client]stop!!!");
		// Cleared first, so isStarted is false even if logout fails; logout is skipped when there
		// is no client, but unbinding always happens.
		mIsStarted = false;
		IYYClient c = YYGlobals.client();
		if (null != c) {
			try {
				c.logout();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		YYGlobals.unbound();
	}

	@Override
	public void setKeepAliveInBackground(boolean isKeepAlive, String backgroundCallbroadcast) {
		IYYClient c = YYGlobals.client();
		if (null != c) {
			try {
				c.setKeepBackground(isKeepAlive, backgroundCallbroadcast);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isKeepInBackground() {
		IYYClient c = YYGlobals.client();
		if (null != c) {
			try {
				return c.isKeepBackground();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// Returns false both when no client exists and when the remote call failed.
		return false;
	}

	@Override
	public Call call(CallType callType, String userId) {
		// The arguments are passed to CallController in reverse order.
		return CallController.instance(mContext).call(userId, callType);
	}

	@Override
	public void onIncomingCall(Call incoming) {
		// Called directly on the caller's thread, unlike the service events, which are reposted to
		// the main thread.
		if (null != mClientListener)
			mClientListener.onIncomingCall(incoming);
	}

	@Override
	public void onMissIncomingCall(String userName)
	{
		if (null != mClientListener)
			mClientListener.onMissIncomingCall(userName);
	}
	
	@Override
	public Call getIncomingCall(int callId) {
		return CallController.instance(mContext).getIncomingCall(callId);
	}

	@Override
	public GroupCall groupCall(String userId, List<String> userIdList) {
		return null;
	}

	@Override
	public void enableDebug(boolean isDebug) {
		IYYClient c = YYGlobals.client();
		if (null != c) {
			try {
				c.setDebug(isDebug);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// The local log level changes even when there is no service client to tell.
		if (isDebug) {
			com.lorlator.mobile.util.Log.setLogLevel(2);
		} else {
			com.lorlator.mobile.util.Log.setLogLevel(6);
		}
	}

	@Override
	public GroupChat joinGroupChat(String groupId) {
		// A running one-to-one call blocks group chat, and the caller gets null.
		if (CallController.instance(mContext).isCallingBusy()) {
			Log.e(TAG, "[yymobilesdk]join groupchat failed due to 1v1 calling.");
			return null;
		}
		
		// Marked busy before starting and cleared again if start fails, so the flag stays set only
		// for a started chat until someone resets it.
		setOutSideBusy( true );
		
		GroupChatImpl groupChat = new GroupChatImpl(mContext, mUIHandler, groupId);
		boolean result = groupChat.start();
		if (!result)
		{
			groupChat = null;
			setOutSideBusy( false );
		}
		
		return groupChat; 
	}

	@Override
	public void queryUserState(String user)
	{
		Log.e(TAG, "querying user:" + user);
		IYYClient c = YYGlobals.client();
		if (null != c) {
			try {
				// The answer comes back later through onUserQueryResult, not as a return value.
				c.queryUser(user);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int transmitMsg(String user, String msg)
	{
		IYYClient c = YYGlobals.client();
		if (null != c) {
			try {
				return c.transmitMsg(user, msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		Log.i(TAG, "client == null");
		// -1 means there was no client or the remote call failed.
		return -1;
	}
	
	@Override
	public void setEnvironment(EnvironmentType type)
	{
		mEnvType = type;
	}
	
	@Override
	public String getUserId() {
		return mUserId;
	}
	
	@Override
	/* outside call it when needed by groupchat */
	public void setOutSideBusy( boolean val )
	{
		mOutSideBusy = val;
	}
	
	@Override
	public boolean isOutSideBusy()
	{
		return mOutSideBusy;
	}
	
	private boolean isLinkdConnected() {
		ILinkd linkd = YYGlobals.linkd();
		// Stays 0 when linkd is missing or the remote call fails, which reads as not connected.
		int state = 0;
		if (null != linkd) {
			try {
				state = linkd.connectState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// 2 means the linkd connection is established
		return state == 2;
	}
}
