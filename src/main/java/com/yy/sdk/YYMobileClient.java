/*
 * Public contract of the SDK client: credentials go in through login, status comes back through
 * one IClientListener, and calls, group chat, messaging and user queries start here.
 * YYMobileClientImpl implements it and YYMobileSDK.getSDKClient hands out one shared instance.
 */
package com.yy.sdk;

import com.yy.sdk.YYMobileSDK.AuthType;
import com.yy.sdk.YYMobileSDK.EnvironmentType;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.GroupCall;
import com.yy.sdk.outlet.GroupChat;

import java.util.List;

public interface YYMobileClient
{
	public void login( String appId, String appSecret, AuthType authType, String userID, String userToken );
	public void addClientListener( IClientListener listener );
	public void removeClientListener( IClientListener listener );
	public boolean isStarted();
	public void stop();
	public void setKeepAliveInBackground( boolean isKeepAlive, String backgroundCallbroadcast );
	public boolean isKeepInBackground();
	public Call call( CallType callType, String userId );
	public void onIncomingCall( Call incoming );
	public Call getIncomingCall( int callId );
	public GroupCall groupCall( String userId, List<String> userIdList );
	public GroupChat joinGroupChat( String groupId );
	public void enableDebug( boolean isDebug );
	public void setEnvironment(EnvironmentType type);
	public int transmitMsg( String user, String msg );
	public String getUserId ();
	public void queryUserState( String user ); 
	/**
	 * The implementation's joinGroupChat sets this to true before starting a chat and back to
	 * false if the chat fails to start.
	 */
	public void setOutSideBusy( boolean val );
	public boolean isOutSideBusy();
	public void onMissIncomingCall( String user );
}
