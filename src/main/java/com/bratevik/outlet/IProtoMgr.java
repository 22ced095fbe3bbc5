package com.bratevik.outlet;

import android.content.Context;

import com.norletix.video.IChannelSessionCallback;
import com.bratevik.protomgr.ProtoMgrImpl;
import com.bratevik.report.IReport;

/**
 * ProtoMgr the only entrance for the upper application layer. It manages SDK
 * initialization, the business signaling module and the audio and video module.
 */

public class IProtoMgr {

    /**
     * Created lazily by instance(). release only drops this reference and does not call deInit, so
     * call deInit first. The next instance() then builds a new object with a new ProtoMgrImpl.
     */
    private static IProtoMgr mInstance = null;

    /**
     * Each IProtoMgr owns exactly one ProtoMgrImpl, and every public method forwards to it.
     */
    private ProtoMgrImpl mProtoMgrImpl = new ProtoMgrImpl();
    
    public static IProtoMgr instance() {
        if (mInstance == null) {
            mInstance = new IProtoMgr();
        }
        return mInstance;
    }

    public static void release() {
        mInstance = null;
    }

    private IProtoMgr() {
        
    }
    
    /**
     * Load module
     * 
     * @param modType Load module type
     */
    public Boolean loadMod(int modType) {
        return mProtoMgrImpl.loadMod(modType);
    }
    
    /**
     * Get login service module
     * @return login service module
     */
    public ILogin getLogin() {
        return mProtoMgrImpl.getLogin();
    }

    /**
     * Get session related to the service module
     * @return session service module
     */
    public ISession getSess() {
        return mProtoMgrImpl.getSess();
    }
    
    /**
     * Report module
     */
    public IReport getReport() {
        return mProtoMgrImpl.getReport();
    }
    
    /**
     * Get audio and video related to the service module
     */
    public IMediaVideo getMedia() {
        return mProtoMgrImpl.getMedia();
    }
    
    /**
     * Get the service module related to the templates
     */
    public ISvc getSvc() {
        return mProtoMgrImpl.getSvc();
    }
    
    /**
     * Set whether events are ignored
     * @param isIgnore
     */
    public void setIgnoreEvent(boolean isIgnore) {
        // Forwards to setIsIgnore on the implementation.
        mProtoMgrImpl.setIsIgnore(isIgnore);
    }
    
    /**
     * Initial Sdk
     * 
     * @param ctx context
     * @param appname applicaiton name
     * @param appVer application version
     * @param verInt version number
     */
    public void init(Context ctx, byte[] appname, byte[] appVer,
            int verInt) {
        // The shorter init overloads pass a null log file path, terminal type 0 and null login
        // info.
        mProtoMgrImpl.init(ctx, appname, appVer, verInt, null, 0, null);
    }
    
    public void init(Context ctx, byte[] appname, byte[] appVer,
            int verInt, byte[] logFilePath) {
        mProtoMgrImpl.init(ctx, appname, appVer, verInt, logFilePath, 0, null);
    }
    
    public void init(Context ctx, byte[] appname, byte[] appVer,
            int verInt, byte[] logFilePath, long terminalType) {
        mProtoMgrImpl.init(ctx, appname, appVer, verInt, logFilePath, terminalType, null);
    }

    public void init(Context ctx, byte[] appname, byte[] appVer,
            int verInt, byte[] logFilePath, long terminalType, SDKParam.LoginInfo info) {
        mProtoMgrImpl.init(ctx, appname, appVer, verInt, logFilePath, terminalType, info);
    }
    
    /**
     * These overloads take the app fields bundled in SDKParam.AppInfo instead of separate byte
     * arrays.
     */
    public void init(Context ctx, SDKParam.AppInfo app, SDKParam.LoginInfo info) {
        mProtoMgrImpl.init(ctx, app, info);
    }
    
    
    /**
     * This is the same as the AppInfo form, with a channel session callback passed at init.
     */
    public void init(Context ctx, SDKParam.AppInfo app, SDKParam.LoginInfo info, IChannelSessionCallback channelSessiionCallback) {
        mProtoMgrImpl.init(ctx, app, info, channelSessiionCallback);
    }
    
    
    /**
     * Un-initial sdk
     */
    public void deInit() {
        mProtoMgrImpl.deInit();
    }
}
