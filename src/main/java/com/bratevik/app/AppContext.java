/*
 * Ties one session to its app layer: the constructor builds an AppReq, AppEventHandler and AppData
 * that each receive this context, incoming events are routed by type to the handler, and outgoing
 * requests go through the session using the sid set by rebind.
 */
package com.bratevik.app;

import com.bratevik.base.ProtoEvent;
import com.bratevik.base.ProtoReq;
import com.bratevik.sess.SessionImpl;

public class AppContext {

	SessionImpl mSess;
	AppReq mAppReq;
	AppEventHandler mAppEvent;
	AppData mAppData;
	
	/**
	 * Both start at 0, so subscribe or cancel calls made before rebind carry sid 0.
	 */
	int mSid;
	int mAsid;
	
	public AppContext(SessionImpl sess) {
		mSess = sess;
		mAppReq = new AppReq(this);
		mAppEvent = new AppEventHandler(this);
		mAppData = new AppData(this);
		mSid = mAsid = 0;
	}
	
	AppReq appReq() { return mAppReq; }
	AppEventHandler appEvent() { return mAppEvent; }
	AppData appData() { return mAppData; }
	
	int getSid() { return mSid; }
	int getAsid() { return mAsid; }
	
	public void sendEvent(ProtoEvent evt) {
	}
	
	public void sendRequest(ProtoReq req) {
		// Requests are dropped silently when there is no session or the request is null.
		if (mSess != null && req != null)
			mSess.sendRequest(req);
	}
	
	public void onEvent(int eType, byte[] data) {
		if (data == null)
			return;
		
		switch(eType) {
		case 10001: // join result
			mAppEvent.onJoinRes(data);
			break;
		case 10007: // app added
			mAppEvent.onAppAdd(data);
			break;
		case 10008: // app removed
			mAppEvent.onAppDel(data);
			break;
		default:
				break;
		}
	}
	
	public void rebind(int sid, int asid) {
		mSid = sid;
		mAsid = asid;
	}
	
	public void subscribeApp(int[] appIds) {
		mAppReq.subscribeApps(mSid, appIds);
	}
	
	public void cancelSubApps(int[] appIds, 
			Boolean bAll) {
		mAppReq.cancelSubApps(mSid, appIds, bAll);
	}
}
