/*
 * Serves as the location-service entry point that other components call through ILbs, and
 * delegates all DataSource calls to one LbsLinkManager. login and requestLinkdIp use the
 * isLogining flag to let only one LbsGetLinkd operation be queued at a time, and post it to the
 * lbs handler thread. Each accepted request also restarts a two-minute timer that later closes all
 * links through disconnect.
 */
package com.yy.sdk.lbs;

import android.content.Context;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.proto.lbs.LoginLbsAuthType;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class LbsManager extends ILbs.Stub implements DataSource {

    private static final String TAG = "lorlator-lbs";

    private YYConfig mConfig;
    private LbsLinkManager mLinkManager;
    private Context mContext;
    /**
     * 2 * 60 * 1000 = 120000 milliseconds, that is, two minutes after the latest accepted request.
     */
    private static final int DISCONNECT_TIMEOUT = 2 * 60 * 1000;
    /**
     * Set from false to true by each accepted request. In this class, only compareAndSetIsLogining
     * can set it back to false.
     */
    private volatile AtomicBoolean isLogining;
    
    @Override
    public void selectLbs(int envIndex) {
        mLinkManager.selectLbs(envIndex);
    }
    
    public LbsManager( Context pContext, YYConfig pConfig) {
        mContext = pContext;
        mConfig = pConfig;
        this.mLinkManager = new LbsLinkManager(mContext);
        isLogining = new AtomicBoolean(false);
    }

    public LbsLinkManager getLbsLinkManager() {
        return this.mLinkManager;
    }
    
    public boolean isLogining(){
        return isLogining.get();
    }
    
    public boolean compareAndSetIsLogining(boolean expect, boolean update){
    	return isLogining.compareAndSet(expect, update);
    }

    public void requestLinkdIp(IResultListener listener){
        Log.v(TAG, "requestLinkdIp");
        // If a request is already in progress, this call is dropped, and the listener is not
        // called.
        if(!isLogining.compareAndSet(false,true)){
            Log.i(TAG, "LbsManager#requestLinkdIp isLogining");
            return;
        }
        restartDisconnectTimeout();
        // Same path as login, with COOKIE as the fixed auth type.
        LbsOperation op = new LbsGetLinkd(mContext, this, mConfig, listener, LoginLbsAuthType.COOKIE);
        Daemon.lbsHandler().post(op);
    }

    public void login(LoginLbsAuthType authType, IResultListener listener) {
        Log.v(TAG, "login");
        // A null auth type is rejected before the flag is touched, so it does not block later
        // calls.
        if(authType == null){
            Log.w(TAG, "LbsManager#login null authType");
            return;
        }
        if(!isLogining.compareAndSet(false,true)){
            Log.i(TAG, "LbsManager#login isLogining");
            return;
        }
        restartDisconnectTimeout();
        LbsOperation op = new LbsGetLinkd(mContext, this, mConfig, listener, authType);
        Daemon.lbsHandler().post(op);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Closes every link and cancels any pending timeout. It is also the body of
        // mDisconnectTask, so the cancel does nothing when the timer fires.
        mLinkManager.clearLinks();
        stopDisconnectTimeout();
    }

    private void restartDisconnectTimeout() {
        Log.v(TAG, "restartDisconnectTimeout");
        // Removing first keeps at most one pending task, so each accepted request pushes the
        // deadline back to a full two minutes.
        Daemon.handler().removeCallbacks(mDisconnectTask);
        Daemon.handler().postDelayed(mDisconnectTask, DISCONNECT_TIMEOUT);
    }

    private void stopDisconnectTimeout() {
        Log.v(TAG, "stopDisconnectTimeout");
        Daemon.handler().removeCallbacks(mDisconnectTask);
    }

    private Runnable mDisconnectTask = new Runnable() {
        public void run() {
            Log.d(TAG, "mDisconnectTask run()");
            disconnect();
        }
    };

    @Override
    public boolean isConnected() {
        return this.mLinkManager.isConnected();
    }

    @Override
    public boolean send(ByteBuffer data) {
        return this.mLinkManager.send(data);
    }

    @Override
    public boolean ensureSend(ByteBuffer data, int resUri) {
        return this.mLinkManager.ensureSend(data, resUri);
    }

    @Override
    public void regUriHandler(int uri, UriDataHandler h) {
        this.mLinkManager.regUriHandler(uri, h);
    }

    @Override
    public void unregUriHandler(int uri, UriDataHandler h) {
        this.mLinkManager.unregUriHandler(uri, h);
    }

    @Override
    public void regWrapUriHandler(int uri, WrapUriDataHandler h) {
        this.mLinkManager.regWrapUriHandler(uri, h);
    }

    @Override
    public void unregWrapUriHandler(int uri, WrapUriDataHandler h) {
        this.mLinkManager.unregWrapUriHandler(uri, h);
    }
}
