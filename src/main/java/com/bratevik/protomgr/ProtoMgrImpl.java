/*
 * Ties the login, session, report, service and media modules to a native layer, and acts as that
 * layer's callback. The init overloads copy app details into fields and build mAppInfo. initsdk
 * then creates the modules, the preferences cache and the native object. Only when the native
 * object reports itself initialized does initModule start media and the service and send a login
 * request. sendRequest retries init if needed, marshals the request and forwards it to native
 * code, while onEvent routes native events by module type. deInit stops the service, shuts down
 * media and the native SDK, then clears the module references under the object lock.
 */
package com.bratevik.protomgr;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.duowan.mobile.utils.YLog;
import com.dw.android.itna.DwItna;
import com.norletix.video.IChannelSessionCallback;
import com.norletix.video.MediaVideoImp;
import com.bratevik.base.IYYAPICallback;
import com.bratevik.base.ProtoReq;
import com.bratevik.base.LorlaTorService;
import com.bratevik.jni.LorlaTor;
import com.bratevik.login.LoginAccountInfo;
import com.bratevik.login.LoginImpl;
import com.bratevik.misc.ConfigLoader;
import com.bratevik.outlet.ILogin;
import com.bratevik.outlet.IMediaVideo;
import com.bratevik.outlet.ISession;
import com.bratevik.outlet.ISvc;
import com.bratevik.outlet.LoginRequest;
import com.bratevik.outlet.SDKParam;
import com.bratevik.report.ReportImpl;
import com.bratevik.sess.SessionImpl;
import com.bratevik.svc.SvcImpl;

public class ProtoMgrImpl implements IYYAPICallback {

	private SessionImpl mSess = null;
	private LoginImpl mLogin = null;
	private SvcImpl mSvc = null;
	private ReportImpl mReport = null;
    private MediaVideoImp mMedia = null;
	private SDKParam.AppInfo mAppInfo = null;
    /**
     * Static, so every instance shares it; init sets it, and the service intents, getAntiRes and
     * the init retry in sendRequest read it.
     */
    private static Context mContext = null;
	private byte[] mAppName;
	private byte[] mAppVer;
	private int mVerInt;
	private byte[] mLogFilePath = null;
	/**
	 * Set true only in initsdk after the native object reports success, and reset by deInit.
	 */
	private boolean mInited = false;
	/**
	 * init sets this before anything else and deInit clears it; while it is false, initsdk refuses
	 * to run and sendRequest returns 255.
	 */
	private boolean mStartSdk = false;
	private LorlaTor mSdkJni;
	private long mTerminalType = 0;
	/**
	 * setType2Icon only ever adds entries here, so a second map from a later init merges with the
	 * first rather than replacing it.
	 */
	private SparseArray<byte[]> mType2Icon = new SparseArray<byte[]>();
	
	/**
	 * Assigned only in initsdk, so the cache and get methods below depend on a started init having
	 * reached that point.
	 */
	private SharedPreferences mLbsCache;
	
	/**
	 * When true, onEvent drops every native event whatever its module type.
	 */
	private boolean mIsIgnore = false;

	public ProtoMgrImpl() {

		mInited = false;
		mAppInfo = new SDKParam.AppInfo();
	}

	/**
	 * mStartSdk is cleared even when not initialized, so sendRequest keeps returning 255 until
	 * init is called again.
	 */
	public void deInit() {
		mStartSdk = false;
		if (!mInited) {
			YLog.info("LORLATOR",
					"deInit error, ProtoSDKMgrImpl is not initialized!!");
			return;
		}
		mInited = false;
	
        Intent i = new Intent(mContext,LorlaTorService.class);
        mContext.stopService(i);
		mMedia.deInit();
		LorlaTor.DeInitSDK();
		// Clearing under the same lock used by getLogin, getToken and synServerTime lets those
		// callers see either a live module or null, never a half-cleared state.
		synchronized (this) {
			YLog.info("LORLATOR", "ProtoMgrImpl jni deInit");
			mLogin = null;
			mSess = null;
			mMedia = null;
			mReport = null;
			mSvc = null;
			mSdkJni = null;
		}
		YLog.info("LORLATOR", "protoMgrImp deinit success");
	}

	public Boolean loadMod(int modType) {

		return false;

	}

	public ILogin getLogin() {
		// Only this getter locks; the other lazy getters below create their module without
		// synchronization.
		synchronized (this) {
			if (null == mLogin)
				mLogin = new LoginImpl(this);
			return mLogin;
		}
	}

	public ISession getSess() {
		if (null == mSess)
			mSess = new SessionImpl(this);
		return mSess;
	}

	public ReportImpl getReport() {
		if (null == mReport)
			mReport = new ReportImpl(this);
		return mReport;
	}

	public ISvc getSvc() {
		if (null == mSvc)
			mSvc = new SvcImpl(this);
		return mSvc;
	}

	public IMediaVideo getMedia() {
        if (null == mMedia)
            mMedia = new MediaVideoImp(this);
        return mMedia;
	}
	
	@Override
	public byte[] getToken() {
		synchronized (this) {
			// With no login module, such as after deInit, callers get a zero-length array instead
			// of a token.
			byte[] ret;
			if (mLogin != null)
				ret = mLogin.getToken();
			else
				ret = "".getBytes();
			return ret;
		}
	}

	@Override
	public void synServerTime(int timeStamp) {

		synchronized (this) {
			if (mLogin != null)
				mLogin.synServerTime(timeStamp);
		}
	}
	
	@Override
	public byte[] getAntiRes(byte[] antiCode) {
        return DwItna.exec(mContext, antiCode);
	}

	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
	public void cacheLbsIp(int appId, byte[] data){
	

	    // The app id in decimal is the key, so appId 42 is stored under "42" in the same file as
	    // the fixed keys used below.
	    String appIdKey = String.valueOf(appId);
	    String lbsStr = Base64.encodeToString(data, Base64.DEFAULT);
	    // apply writes asynchronously and exists from API 9; older platforms fall back to the
	    // blocking commit.
	    if (Build.VERSION.SDK_INT>=9) {

	    	Log.i("LORLATOR", "build version "+Build.VERSION.SDK_INT+ " apply");
            mLbsCache.edit().putString(appIdKey,lbsStr).apply();

	} else {

		Log.i("LORLATOR", "build version "+Build.VERSION.SDK_INT+" commit");
		mLbsCache.edit().putString(appIdKey, lbsStr).commit();
	}
	
	}

	@Override
	public byte[] getLbsIp(int appId) {
		
		Log.i("LORLATOR", "getLbsIp appId="+appId); 
		String appIdKey = String.valueOf(appId);
		
		String defaultValue = "";
		// A missing key falls back to the empty default, which decodes to a zero-length array
		// rather than null.
		byte[] ipData = Base64.decode(mLbsCache.getString(appIdKey,defaultValue),Base64.DEFAULT);
		return ipData;
		
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
	public void cacheDynDefLbs(byte[] data){

		// A fixed key that is not numeric, so it cannot clash with the app-id keys that cacheLbsIp
		// writes.
		String keyName = "lbsDynDefaultLbs";
		String dataStr = Base64.encodeToString(data, Base64.DEFAULT);

	    if (Build.VERSION.SDK_INT>=9) {

	    	Log.i("LORLATOR", "build version "+Build.VERSION.SDK_INT+ " apply");
            mLbsCache.edit().putString(keyName, dataStr).apply();
	    }else {

			Log.i("LORLATOR", "build version "+Build.VERSION.SDK_INT+ " commit");
			mLbsCache.edit().putString(keyName, dataStr).commit();

		}
		
	}

	@Override
	public byte[] getDynDefLbs() {
		String keyName = "lbsDynDefaultLbs";
		String defaultValue = "";
		byte[] dynDefLbsData = Base64.decode(mLbsCache.getString(keyName, defaultValue), Base64.DEFAULT);
		Log.i("LORLATOR", "getDynDefLbs data size="+dynDefLbsData.length); 
		return dynDefLbsData;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void cacheCliConfig(byte[] cliConfig) {

		// Uses the same apply-or-commit choice as the other cache writers.
		String keyName = "clientConfig";
		String dataStr = Base64.encodeToString(cliConfig, Base64.DEFAULT);

	    if (Build.VERSION.SDK_INT>=9) {

	    	Log.i("LORLATOR", "build version "+Build.VERSION.SDK_INT+ " apply");
            mLbsCache.edit().putString(keyName, dataStr).apply();
	    } else {

			Log.i("LORLATOR", "build version "+Build.VERSION.SDK_INT+ " commit");
			mLbsCache.edit().putString(keyName,dataStr).commit();
	    }
		
	}
	

	@Override
	public byte[] getCliConfig() {
		
		String keyName = "clientConfig";
		String defaultValue = "";
		byte[] cliConfig = Base64.decode(mLbsCache.getString(keyName, defaultValue), Base64.DEFAULT);
		return cliConfig;
	}

	/**
	 * All five modules are created before the native object, because LorlaTor receives this
	 * manager and may call back into it.
	 */
	private boolean initsdk(Context ctx) {

		if (!mStartSdk)
			return false;
		mLbsCache = ctx.getSharedPreferences("lbscache", 0);
		
		mLogin = (LoginImpl) getLogin();
		mSess = (SessionImpl) getSess();
		mReport = getReport();
		mSvc = (SvcImpl) getSvc();
		mMedia = (MediaVideoImp) getMedia();

		mSdkJni = new LorlaTor(this);

		// If the native init fails, mInited stays false and this returns false, so the caller
		// skips initModule and sendRequest later retries the whole init.
		if (mSdkJni != null)
			mSdkJni.init();
		if (! mSdkJni.isInit())
			return false;
		
		mInited = true;
		
		return true;
	}

	private void initModule(SDKParam.AppInfo info, SDKParam.LoginInfo ainfo) {
		initModule(info, ainfo, null);
	}

	/**
	 * The order is media init, then service start, then systemInit and the debug endpoints, and
	 * only then the login request, so login is the last step.
	 */
	private void initModule(SDKParam.AppInfo info, SDKParam.LoginInfo ainfo, IChannelSessionCallback cb) {

		mLogin = (LoginImpl) getLogin();
		mSess = (SessionImpl) getSess();
		mMedia = (MediaVideoImp) getMedia();
		
		mMedia.init(mContext, cb);

        Intent i = new Intent(mContext,LorlaTorService.class);
        mContext.startService(i);
        
        mLogin.systemInit();

		configDbgInfo();

		// With no login info, the login request is sent with an empty account and password.
		if (ainfo == null) {
			// no login info: log in with empty credentials
			String tempAccount = "";
			String tempPasswd = "";
			LoginRequest.LoginReqLogin req = new LoginRequest.LoginReqLogin(tempAccount, tempPasswd);
			getLogin().sendRequest(req);

		} else {

			LoginRequest.LoginReqLogin req = new LoginRequest.LoginReqLogin(ainfo.account, ainfo.passwd);
			req.setLoginType(ainfo.loginType);
			if (ainfo.props.size() > 0) {
				// Each props entry is copied by its SparseArray key, not by index, so sparse keys
				// such as 3 and 17 keep their values.
				for (int index = 0; index < ainfo.props.size(); index++) {
					int key = ainfo.props.keyAt(index);
					req.setProps(key, ainfo.props.get(key));
				}
			}

			getLogin().sendRequest(req);
		}
	}

	private void buildAppInfo() {

		mAppInfo.appname = mAppName;
		mAppInfo.appVer = mAppVer;
		mAppInfo.verInt = mVerInt; 
		mAppInfo.logPath = mLogFilePath;
		mAppInfo.terminalType = mTerminalType;
		mAppInfo.type2Icon = mType2Icon;
	}

	public synchronized void init(Context ctx, SDKParam.AppInfo info, SDKParam.LoginInfo ainfo) {
		init(ctx, info, ainfo, null);
	}

	/**
	 * mStartSdk is set before the early return, so calling init again after deInit starts things
	 * up again, and repeated calls while initialized do nothing.
	 */
	public synchronized void init(Context ctx, SDKParam.AppInfo info, SDKParam.LoginInfo ainfo, IChannelSessionCallback cb) {

		mStartSdk = true;

		if (mInited) {
			return;
		}

		// setType2Icon reads info.type2Icon directly, while the array setters ignore null or empty
		// input and keep their earlier values.
		setAppName(info.appname);
		setAppVer(info.appVer);
		setVerInt(info.verInt);
		setType2Icon(info.type2Icon);
		setTerminalType(info.terminalType);
		setLogFilePath(info.logPath);
		buildAppInfo();

		LoginAccountInfo.getInstance().setLoginInfo(ainfo);

		mContext = ctx;
		// When initsdk fails, the fields above stay set and mAppInfo stays built, which lets
		// sendRequest retry using this same data.
		if (initsdk(ctx)) {
			initModule(mAppInfo, ainfo, cb);
			YLog.info("LORLATOR", "protoMgrImp init success");
		}

	}

	public synchronized void  init(Context ctx, byte[] appname,
			byte[] appVer, int verInt, byte[] logFilePath, long terminalType, SDKParam.LoginInfo ainfo) {

		mStartSdk = true; 

		if (mInited) {
			return;
		}

		setAppName(appname);
		setAppVer(appVer);
		setVerInt(verInt);
		setTerminalType(terminalType);
		setLogFilePath(logFilePath);
        buildAppInfo();
		LoginAccountInfo.getInstance().setLoginInfo(ainfo);
		
		mContext = ctx;
		if (initsdk(ctx)) {
			initModule(mAppInfo, ainfo);
			YLog.info("LORLATOR", "protoMgrImp init success");
		}

	}

	public Context getAppContext() {
		return mContext;
	}

	/**
	 * Returns 255 when not started or still not initialized after a retry, -1 for a null request,
	 * module type 10001 or request type -1, and 2 when marshalling throws; otherwise it returns
	 * the native result.
	 */
	public int sendRequest(ProtoReq req) {

		if (!mStartSdk)
			return 255;

		if (req == null || req.modType() == 10001 || req.reqType() == -1)
			return -1;

		if (!mInited)
			init(mContext, mAppInfo, LoginAccountInfo.getInstance()
					.getLoginInfo());

		if (!mInited)
			return 255;

		byte[] data;
		try {
			data = req.marshall();
		} catch (Exception e) {
			return 2;
		}
		return LorlaTor.sendRequest(req.modType(), req.reqType(), data);
	}

	@Override
	public void onEvent(int modtype, int eventtype, byte[] data) {

		// Module types map as 0 to login, 1 to session, 3 to report and 4 to service; any other
		// type, or a module that is null, makes the event drop silently.
		if (mIsIgnore || modtype == 10001)
			return;

		if (mLogin != null && modtype == 0)
			mLogin.onEvent(modtype, eventtype, data);
		else if (mSess != null && modtype == 1)
			mSess.onEvent(modtype, eventtype, data);
		else if (mReport != null && modtype == 3)
			mReport.onEvent(modtype, eventtype, data);
		else if (mSvc != null && modtype == 4)
			mSvc.onEvent(modtype, eventtype, data);
	}

	public byte[] getAppName() {
		return mAppName;
	}

	void setAppName(byte[] appname) {
		// Copies the array, so later changes to the caller's array do not affect the stored name;
		// the log path and version setters work the same way.
		if (null != appname && appname.length > 0) {
			byte[] names = new byte[appname.length];
			System.arraycopy(appname, 0, names, 0, appname.length);
			mAppName = names;
		}
	}

	void setTerminalType(long type) {
		this.mTerminalType = type;
	}

	public long getTerminalType() {
		return this.mTerminalType;
	}

	void setLogFilePath(byte[] logFilePath) {
		if (null != logFilePath && logFilePath.length > 0) {
			byte[] path = new byte[logFilePath.length];
			System.arraycopy(logFilePath, 0, path, 0, logFilePath.length);
			this.mLogFilePath = path;
		}
	}
	
	public byte[] getLogFilePath() {
		return this.mLogFilePath;
	}

	public byte[] getAppVer() {
		return mAppVer;
	}

	void setAppVer(byte[] appVer) {
		if (null != appVer && appVer.length > 0) {
			byte[] vers = new byte[appVer.length];
			System.arraycopy(appVer, 0, vers, 0, appVer.length);
			mAppVer = vers;
		}
	}
    
	public int getVerInt() {
		return mVerInt;
	}
	
	private void setVerInt(int verInt) {
		mVerInt = verInt;
	}

	public SparseArray<byte[]> getType2Icon() {
		return mType2Icon;
	}

	private void setType2Icon(SparseArray<byte[]> type2ic) {
		
		// Entries whose value is null are skipped, so they never remove an existing icon.
		for (int i =0; i<type2ic.size(); i++) {
			int key = type2ic.keyAt(i);
			if (type2ic.get(key) != null) {
				mType2Icon.put(key, type2ic.get(key));
			}
		}
	}

	public void setIsIgnore(boolean isIgnore) {
		mIsIgnore = isIgnore;
	}

    private void configDbgInfo() {		
		LoginRequest.ConfigDbgAPReq req;  

		// An empty config sends no debug request at all.
		String config = ConfigLoader.readConfig();
		if (!config.equals("")) {
			req = new LoginRequest.ConfigDbgAPReq();
		} else {
			return;
		}		

		String[] nodes = config.split("\n");
		for (String node : nodes) {
			
			// Each line is split on colons, so a line like "signal:host:port" configures mode 1
			// with host and port, and "svc:host:port" configures mode 2.
			String[] items = node.split(":");
			if (items[0].contains("signal")) {
				req.configSignalAp((byte) 1, items[1].getBytes(), items[2].getBytes());
			}

			// The checks are independent, so a name that contains both words configures both modes
			// from the same fields.
			if (items[0].contains("svc")) {
				req.configSignalAp((byte) 2, items[1].getBytes(), items[2].getBytes());
			}
		}

        Log.i("LORLATOR", "send ConfigDbgAPReq mode "+ (int) req.mDbgMode + " signal ip "+new String(req.mSignalApIp) +
                "signal port "+new String(req.mSignalApPort) +" svc ip "+new String(req.mSvcApIp) +"svc port "+new String(req.mSvcApPort)
                );
        getLogin().sendRequest(req);
    }

    public static boolean isDebugMode(Context context) {
        boolean ret = false;
        ApplicationInfo appinfo = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            // If the package lookup throws, appinfo stays null and the method reports false.
            appinfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Log.e("isDebugMode", "error!!");
            e.printStackTrace();
        }
        if (appinfo != null) {
            ret = (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
        } else {
            ret = false;
        }
        Log.i("Utils", "isDebugMode debuggable: " + ret);
        return ret;
    }
}
