/*
 * Holds one client's channel session: the joined sid, sub-sid and alias sid, the requested target
 * ids, and a watcher list that receives decoded events. join and leave build SessRequest objects
 * and send them through ProtoMgrImpl. Incoming events go first to SessEventHandler, which may
 * update the ids and notifies watchers, and then to AppContext. reset clears every id, drops all
 * watchers and replaces the AppContext, and leaving runs it too.
 */
package com.bratevik.sess;

import android.util.SparseArray;

import com.bratevik.app.AppContext;
import com.bratevik.base.ISessWatcher;
import com.bratevik.base.ProtoEvent;
import com.bratevik.base.ProtoReq;
import com.bratevik.outlet.ISession;
import com.bratevik.outlet.SessRequest;
import com.bratevik.protomgr.ProtoMgrImpl;

import java.util.ArrayList;

public class SessionImpl implements ISession {

    int mSid;
    int msubSid;
    int mAsid;
    private int mTargetSid;
    private int mTargetSubSid;
    Boolean mHasActiveSess;
    SessEventHandler mEvtHandler;
    ArrayList<ISessWatcher> mWatchers;
    ProtoMgrImpl mProtoMgr;
    
    /**
     * App ids for video proxy queries; when empty, getVideoProxyInfo falls back to a single query
     * with app id 0.
     */
    ArrayList<Integer> mAppId = new ArrayList<Integer>();
    
    SessMediaDelegate mMediaDelegate;
    AppContext mapp ;
    
    public SessionImpl(ProtoMgrImpl mgr) {
        mProtoMgr = mgr;
        mEvtHandler = new SessEventHandler(this);
        mWatchers = new ArrayList<ISessWatcher>();
        mMediaDelegate = new SessMediaDelegate(this);
        // Must come after mWatchers is created, since reset clears that list.
        reset();
    }

    public void reset() {

        mHasActiveSess = false;

        mSid = 0;
        msubSid = 0;
        mAsid = 0;
        mTargetSid = 0;
        mTargetSubSid = 0;

        // Watchers are dropped as well, so after a leave each one must call watch again to get
        // events.
        mWatchers.clear();
        
        mapp = new AppContext(this) ;
    }

    @Override
    public void watch(ISessWatcher w) {
        synchronized (this) {
            if (w == null) {
                return;
            }

            if (!mWatchers.contains(w)) {
                mWatchers.add(w);
            }
        }
    }

    @Override
    public void revoke(ISessWatcher w) {
        synchronized (this) {
            if (w != null && mWatchers.contains(w)) {
                mWatchers.remove(w);
            }
        }
    }

    /**
     * Callbacks run while this lock is held. Events go to a snapshot of the list, so a watcher
     * may call watch or revoke from onEvent.
     */
    public void sendEvent(ProtoEvent evt) {
        synchronized (this) {
            for (ISessWatcher w : new ArrayList<ISessWatcher>(mWatchers)) {
                w.onEvent(evt);
            }
        }
    }

    @Override
    public void join(int sid, int subSid, SparseArray<byte[]> props, byte[] appctx) {

        // A leave is sent only when a session is active and the target differs. With mSid 100,
        // mAsid 7 and msubSid 0, join(7, 0) sends no leave, while join(100, 5) does. doLeave calls
        // reset, which also clears the watchers.
        if (mHasActiveSess && ((sid != mSid && sid!= mAsid) || subSid != msubSid)) {
            // send leave first
            doLeave(mSid);
        }

        // and then send join req
        mSid = sid;
        mHasActiveSess = true;
        mTargetSid = sid;
        mTargetSubSid = subSid;
        SessRequest.SessJoinReq req = new SessRequest.SessJoinReq(sid, sid, subSid);
        if (props != null) {

            int size = props.size();
            for (int i = 0; i < size; i++) {
                int key = props.keyAt(i);
                req.setProps(key, props.get(key));
            }
        }
        if(appctx!=null)
            req.setCtx(new String(appctx)) ;
        sendRequest(req);

    }

    @Override
    public void leave() {
        doLeave(mSid);
    }

    public void doLeave(int sid)

    {
        mHasActiveSess = false;

        SessRequest.SessLeaveReq req = new SessRequest.SessLeaveReq(sid);
        sendRequest(req);
        reset();

    }

    @Override
    public int sendRequest(ProtoReq req) {
        // A null request returns -1 and is never passed to the manager.
        return req == null ? -1 : mProtoMgr.sendRequest(req);
    }

    @Override
    public Boolean hasActiveSess() {
        synchronized (this) {
            return mHasActiveSess;
        }
    }

    @Override
    public int getSid() {
        return mSid;
    }

    @Override
    public int getSubSid() {
        return msubSid;
    }

    public int getTargetSid() {
        return mTargetSid;
    }

    public int getTargetSubSid() {
        return mTargetSubSid;
    }

    public void setSid(int sid) {
        mSid = sid;
    }

    public void setSubSid(int subSid) {
        msubSid = subSid;
    }

    public void setActive(Boolean active) {
        mHasActiveSess = active;
    }

    public void onEvent(int mType, int eType, byte[] data) {
    	mEvtHandler.onEvent(mType, eType, data) ;
    	// The handler runs first, so when a join result arrives the ids and AppContext are rebound
    	// before AppContext sees the same event.
    	mapp.onEvent(eType, data) ;
    	
    }
    
    public void getVideoProxyInfo(int topSid, int subSid) {


    	// Sends one request per stored app id, or one with app id 0 when the list is empty; the
    	// last argument is always 2.
    	if(mAppId.size() == 0) {
    		SessRequest.SessGetVideoInfoReq req = new SessRequest.SessGetVideoInfoReq(topSid, subSid, 0, 2);
    		sendRequest(req);
    	} else {
    		for(int appId : mAppId) {
    			SessRequest.SessGetVideoInfoReq req = new SessRequest.SessGetVideoInfoReq(topSid, subSid, appId, 2);
    			sendRequest(req);
    		}
    	}
    }
    
    public void getMediaProxyInfo() {
    	
    	// Uses the current sid and sub-sid, so after a leave both are 0.
    	SessRequest.SessGetMediaInfoReq req = new SessRequest.SessGetMediaInfoReq(mSid, msubSid);
    	sendRequest(req);

    }
    
    public void rebind(int sid, int asid) {
    	mSid = sid ;
    	mAsid = asid;
    	mapp.rebind(sid, asid) ;
    }

    @Override
    public void subscribeApp(int[] appIds){
    	mapp.subscribeApp(appIds) ;
    }
    
	@Override
	public void cancelSubApps(int[] appIds, Boolean bAll) {
		mapp.cancelSubApps(appIds, bAll) ;
	}

}
