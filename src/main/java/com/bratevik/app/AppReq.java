/*
 * Turns app subscription changes into SessAppSubcribeReq messages tagged with a session id and
 * sends them through the owning AppContext.
 */
package com.bratevik.app;

import com.bratevik.outlet.SessRequest;

public class AppReq {
	AppContext mAppCtx;
	
	public AppReq(AppContext appCtx) {
		mAppCtx = appCtx;
	}
	
	//
	//	cmd::=1-sub;3-unsub;4-unsub all
	//
	void subscribeApps(int sid, int[] appIds) {
		if (appIds != null) {
			SessRequest.SessAppSubcribeReq req = new SessRequest.SessAppSubcribeReq();
			req.mAppIds = appIds;
			req.mCmd = 1;
			req.setSid(sid);
			
			mAppCtx.sendRequest(req);
		}
	}

	void cancelSubApps(int sid, 
			int[] appIds,
			Boolean bAll) {
		// A null id list is still sent when bAll is set, as cmd 4; with bAll false a null list
		// sends nothing.
		if (appIds != null || bAll) {
			SessRequest.SessAppSubcribeReq req = new SessRequest.SessAppSubcribeReq();
			req.mAppIds = appIds;
			req.setSid(sid);
			if (bAll)
				req.mCmd = 4;
			else 
				req.mCmd = 3;
			
			mAppCtx.sendRequest(req);
		}
	}

}
