/*
 * Callbacks an app registers to hear of client start, failure, reconnecting and kick, incoming and
 * missed calls, message send results, received messages and user-state answers; YYMobileClientImpl
 * posts the service-driven ones onto the main thread.
 */
package com.yy.sdk;

import com.yy.sdk.YYMobileSDK.ClientError;
import com.yy.sdk.YYMobileSDK.TrasmitMessageRes;
import com.yy.sdk.YYMobileSDK.UserState;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.GroupCall;

public interface IClientListener {
	void onClientStarted();
	void onClientFailed(ClientError err);
	void onClientReconnecting();
	void onClientKicked();
	void onIncomingCall(Call incoming);
	void onMissIncomingCall(String user);
	void onClientTransmitMessageRes(int msgid, TrasmitMessageRes res);
	void onClientRecvTransmitMessage(String user, String msg);
	void onUserQueryResult(String user, UserState state);

	//unsupported
	void onIncomingGroupCall(GroupCall incoming);
}
