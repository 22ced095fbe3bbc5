/*
 * Runs the SDK's service-side client behind the IYYClient binder interface, building and wiring
 * the LBS, linkd connection, call, reconnect, sleep, stats, user-query and message-relay
 * components. login() checks the current LBS and linkd state, then stores credentials in the
 * shared SDKUserData and starts a linkd connect, optionally reusing a stored cookie. Connect
 * results flow into mConnectResultListener, which retries and then reports to the bound
 * ISdkClientListener. Link state changes arrive through onLinkdConnStat, which cancels the login
 * timeout and switches the reconnect scheduler and sleep detector on or off. mLoginedOnce,
 * retryCount, mAuthType and the persisted keepBackground flag are shared across these paths and
 * together decide whether automatic reconnection runs.
 */
package com.yy.sdk.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.yy.sdk.call.CallManager;
import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.linkd.ILinkdConnStatListener;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.network.NIORunner;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.outlet.YYError;
import com.yy.sdk.proto.contacts.AppUserQuerier;
import com.yy.sdk.proto.lbs.LoginLbsAuthType;
import com.yy.sdk.sleep.ScreenMonitor;
import com.yy.sdk.sleep.SleepyDetector;
import com.yy.sdk.stat.IStatManager;
import com.yy.sdk.stat.StatManager;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.FileLogger;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;
import com.yy.sdk.util.YYPhoneStateListener;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class YYClient extends IYYClient.Stub implements ILinkdConnStatListener, LinkdManager.OnLinkdEventListener, UserQuerier.IUserQueryListener {
    private static final String TAG = "lorlator-svc";

    
    /**
     * Name of a marker file in the app's files directory; its existence alone records a kick-off,
     * and it has no content.
     */
    private static final String KICK_FLAG_FILE = "lorlator_kicked";
    
    
    private Context mContext;

    
    private YYConfig mConfig;
    
    
    private LbsManager mLbs;

    
    private LinkdManager mLinkd;

    
    private TransparentTrasmitter mTransparentTrasmitter;
    private TransparentTrasmitterMonitor mTrasmitterMonitor;

    
    private CallManager mCallManager;
    
    private SleepyDetector mSleepDetector;
    private ScreenMonitor mScreenMonitor;
    private ReconnectScheduler mReconnector;

    
    private YYPhoneStateListener mYYPhoneStateListener;

    
    private StatManager mStatManager;

    
    private AppUserQuerier mAppUserQuerier = null;

    
    
    private UserQuerier mUserQuerier;

    
    private ISdkClientListener mOnClientListener;
    /**
     * Pending login timeout task; it is only read or replaced while holding mLoginTimeoutSync, so
     * at most one is scheduled through startLoginTimeout at a time.
     */
    private TimerTask mLoginTimeout;
    private Object mLoginTimeoutSync = new Object();
    /**
     * Set when a successful connection is reported to the client listener and cleared by login()
     * and logout(); together with keepBackground it decides whether the reconnect scheduler is
     * enabled after a failure or disconnect.
     */
    private AtomicBoolean mLoginedOnce = new AtomicBoolean(false);
    
    /**
     * Auth type from the last login(), reused by every full re-authentication connect and handed
     * to the reconnect scheduler.
     */
    LoginLbsAuthType mAuthType = null;
    
    /**
     * Counts failed connect attempts for the current login; login() resets it, and so does
     * mConnectResultListener once it gives up.
     */
    int retryCount = 0;

    /**
     * Construction order matters: the screen monitor must exist before the sleep detector and
     * LinkdManager, and the linkd must exist before the call, reconnect, query, stats and relay
     * components that take it as a data source.
     */
    public YYClient(Context context) {
        mContext = context;
        mConfig = new YYConfig(context);
        mLbs = new LbsManager(context, mConfig);
        mScreenMonitor = new ScreenMonitor(context);
        mSleepDetector = new SleepyDetector(mContext, mScreenMonitor);

        mLinkd = new LinkdManager(context, mConfig, mLbs, mScreenMonitor);
        // Registers this object for linkd state changes and kick-off events, which drive
        // onLinkdConnStat and onLinkdKickOff.
        mLinkd.addConnStatListener(this);
        mLinkd.setEventListener(this);
        mScreenMonitor.setStateListener(mLinkd);

        mCallManager = new CallManager(context, mConfig);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mCallManager.setVersion(YYConfig.getCurVersionCode(context));
        mCallManager.setResolution(dm.widthPixels, dm.heightPixels);
        mCallManager.setDataSource(mLinkd);

        mReconnector = new ReconnectScheduler(mContext, mLinkd);

        mAppUserQuerier = new AppUserQuerier(context, mLinkd, mConfig);

        mStatManager = new StatManager(mContext, mLinkd);
        
        mYYPhoneStateListener = new YYPhoneStateListener(); 
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
        // Subscribes only to call-state changes on the system TelephonyManager.
        telephonyManager.listen(mYYPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // Needs mConfig, mLinkd and mCallManager already built, so it has to stay after them.
        initTransparentTrasmitter();
        
        mUserQuerier = new UserQuerier(mConfig, mLinkd, mCallManager, this);
    }

    /**
     * Auto-connects only when a valid cookie is stored and keep-background is enabled; without
     * network it skips the connect but still starts the sleep monitor.
     */
    public void init() {
        boolean startDaemon = mConfig.isCookieValid() && mConfig.userData().keepBackground;
        if (startDaemon) {
            if (Utils.isNetworkAvailable(mContext)) {
                Log.v(TAG, "[client]connect linkd when init()...");
                mLinkd.connect(mConnectResultListener);
            }
        }
        if (startDaemon) {
            mSleepDetector.startMonitor();
        }
    }

    public void deinit() {
        mSleepDetector.stopMonitor();
    }

    public SleepyDetector sleepDetector() {
        return mSleepDetector;
    }

    public ScreenMonitor screenMonitor() {
        return mScreenMonitor;
    }

    public ReconnectScheduler reconnector() {
        return mReconnector;
    }
    
    public boolean isLoginedOnce(){
        return mLoginedOnce.get();
    }

    @Override
    public YYConfig config() {
        return mConfig;
    }

    @Override
    public LbsManager lbs() {
        return mLbs;
    }

    @Override
    public LinkdManager linkd() {
        return mLinkd;
    }

    @Override
    public CallManager callManager() {
        return mCallManager;
    }

    /**
     * Clears mLoginedOnce and persists keepBackground=false before disconnecting, so a disconnect
     * reported as stat 0 computes shouldReconnect as false and the reconnect scheduler stays off.
     */
    @Override
    public void logout() {
        mLoginedOnce.set(false);
        mReconnector.enable(false);
        mSleepDetector.stopMonitor();
        mConfig.userData().keepBackground = false;
        mConfig.userData().broadcastAction = null;
        mConfig.userData().save();
        Daemon.tryStop();
        mLbs.disconnect();
        mLinkd.disconnect();
        NIORunner.getInstance().tryStop();
    }

    @Override
    public void setDebug(boolean isDebug) {
        YYDebug.DEBUG = isDebug;
        if (isDebug) {
            FileLogger.init(mContext);
            YYDebug.logfile(TAG, "### lorlator service debug enabled.");
            Log.setLogLevel(android.util.Log.VERBOSE);
        } else {
            Log.setLogLevel(android.util.Log.ERROR);
        }
    }

    @Override
    public void login(final String appIdStr, String appKey, int envIndex, int authType, final String userName, String password, ISdkClientListener listener) {
        // Switches the LBS environment only when the requested index differs from the current one.
        if (mLbs.getLbsLinkManager().getEnvIndex() != envIndex) {
            Log.e(TAG, "LBS environment changed to:" + envIndex);
            mLbs.selectLbs(envIndex);
        }
        
        // Per-attempt state is reset first, so a failure before any successful connect only
        // triggers reconnection when keepBackground is set.
        mAuthType = LoginLbsAuthType.fromInt(authType);
        retryCount = 0;
        mOnClientListener = listener;
        mLoginedOnce.set(false);
        mReconnector.setLoginLbsAuthType(mAuthType);
        
        // While an LBS login is already running, only the credentials are replaced and no new
        // connect is started; the pending attempt's listener handles the outcome, and no network
        // check or timeout is done on this path.
        if (mLbs.isLogining()) {
            Log.i(TAG, "[client]lbs is logining. set login parameters and wait for response");
            SDKUserData userData = mConfig.userData();
            userData.appIdStr = appIdStr;
            userData.appSecret = appKey;
            userData.name = userName;
        } else {
            
            if (mLinkd.isConnected()) {
                
                SDKUserData userData = mConfig.userData();
                
                boolean loginWithSameAccount = true;
                // An account is the same only when app id, app key and user name all match the
                // stored values.
                if(!(appIdStr.equals(userData.appIdStr) && appKey.equals(userData.appSecret) && userName.equals(userData.name))){
                    loginWithSameAccount = false;
                }
                
                // Same account on a live link reports success at once without touching the
                // connection.
                if (loginWithSameAccount) {
                    Log.i(TAG, "[client]linkd is already connected.");
                    if (mOnClientListener != null) {
                        try {
                            mLoginedOnce.set(true);
                            mOnClientListener.onLinkdConnected();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                } else {
                    Log.i(TAG, "[client] login with another account");
                }
                
                // Different account: tears the old session down like logout() but without clearing
                // the saved credentials or stopping the Daemon and NIO runner, since a new connect
                // follows.
                mReconnector.enable(false);
                mSleepDetector.stopMonitor();
                mConfig.userData().keepBackground = false;
                mConfig.userData().broadcastAction = null;
                mConfig.userData().save();
                mLbs.disconnect();
                mLinkd.disconnect();
            }

            // Fails fast with CODE_NETWORK_UNAVAILABLE before any timeout is scheduled.
            if (!Utils.isNetworkAvailable(mContext)) {
                Log.w(TAG, "[client]login fail due to no network.");
                if (mOnClientListener != null) {
                    try {
                        mOnClientListener.onClientFail(YYError.CODE_NETWORK_UNAVAILABLE);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // During an in-flight connect the same account just waits; a different account aborts
            // it, stores the new credentials and restarts with a full auth connect.
            if (mLinkd.isConnecting()) {
                Log.w(TAG, "[client]linkd is connecting, wait for the response.");
                SDKUserData userData = mConfig.userData();

                boolean sameAccount = true;
                if(!(appIdStr.equals(userData.appIdStr) && appKey.equals(userData.appSecret) && userName.equals(userData.name))){
                    sameAccount = false;
                }
                
                if (!sameAccount) {
                    mLinkd.disconnect();
                    userData.appIdStr = appIdStr;
                    userData.appSecret = appKey;
                    userData.name = userName;
                    mLinkd.connect(mAuthType, mConnectResultListener);
                }
                return;
            }

            // Started only after all early returns; onLinkdConnStat cancels it, and if it fires it
            // delivers YYError.TIMEOUT to mConnectResultListener, which counts as one failed
            // attempt.
            startLoginTimeout(mConnectResultListener);

            SDKUserData userData = mConfig.userData();
            // With a stored cookie for the same account, the connect reuses it instead of
            // re-authenticating.
            if (userData.cookie != null && appIdStr.equals(userData.appIdStr) && appKey.equals(userData.appSecret) && userName.equals(userData.name)) {
                mLinkd.connect(new IResultListener() {

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void onOpSuccess() throws RemoteException {
                        Log.i(TAG, "[client]linkd connect with stored cookie done.");
                        if (mOnClientListener != null) {
                            try {
                                mLoginedOnce.set(true);
                                mOnClientListener.onLinkdConnected();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onOpFailed(int reason) throws RemoteException {
                        
                        
                        // An invalid cookie falls back to a full auth connect; any other failure
                        // counts one attempt and retries the cookie connect, with later failures
                        // handled by mConnectResultListener's shared limit.
                        if(reason == YYError.INVALID_COOKIE){
                            Log.i(TAG, "[client]lbs connect with stored cookie fail, re-login lbs.");
                            mLinkd.connect(mAuthType, mConnectResultListener);
                        }else{
                            Log.e(TAG, "[client]linkd connect fail. retry");
                            retryCount++;
                            mLinkd.connect(mConnectResultListener);
                        }
                    }
                });
            } else {
                // Credentials are persisted on the user data before the full auth connect uses
                // them.
                userData.appIdStr = appIdStr;
                userData.appSecret = appKey;
                userData.name = userName;
                
                
                mLinkd.connect(mAuthType, mConnectResultListener);
            }
        }
    }
    
    
    /**
     * Shared result handler for every connect started by this class and for the login timeout.
     */
    private IResultListener mConnectResultListener = new IResultListener() {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onOpSuccess() {
            Log.i(TAG, "[client]linkd connect done.");
            if (mOnClientListener != null) {
                try {
                    mLoginedOnce.set(true);
                    mOnClientListener.onLinkdConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onOpFailed(int reason) {
            Log.e(TAG, "[client]linkd connect fail.");
            // Example: failures one and two leave retryCount at 1 and 2 and retry with mAuthType;
            // the third makes it 3, reports the reason, resets the count to 0 and enables
            // reconnection only if keepBackground is set or a login already succeeded.
            retryCount++;
            if(retryCount < 3){
                mLinkd.connect(mAuthType, mConnectResultListener);
            }else{
                if (mOnClientListener != null) {
                    try {
                        mOnClientListener.onClientFail(reason);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                retryCount = 0;
                boolean shouldReconnect = mConfig.userData().keepBackground || mLoginedOnce.get();
                Log.d(TAG, "[client]should reconnect:" + shouldReconnect);
                mReconnector.enable(shouldReconnect);
            }
            
        }
    };

    @Override
    public void setKeepBackground(boolean enable, String broadcastAction) {
        Log.d(TAG, "[client]set keep background=" + enable);
        mConfig.userData().keepBackground = enable;
        mConfig.userData().broadcastAction = broadcastAction;
        mConfig.userData().save();
    }

    @Override
    public boolean isKeepBackground() throws RemoteException {
        boolean keep = mConfig.userData().keepBackground;
        Log.d(TAG, "[client]isKeepBackground:" + keep + ",broadcast:" + mConfig.userData().broadcastAction);
        return keep;
    }

    @Override
    public void onLinkdConnStat(int stat) {
        Log.d(TAG, "[client]linkd state changes:" + stat);
        stopLoginTimeout();
        LorlaTorService.check(mContext);
        // 2: connected, 0: disconnected
        if (stat == 2) {
            // Once connected, the reconnect scheduler is turned off and the sleep detector takes
            // over monitoring.
            mReconnector.enable(false);
            mSleepDetector.startMonitor();

            mCallManager.onLinkdConnected();

            if (mOnClientListener != null) {
                try {
                    mLoginedOnce.set(true);
                    mOnClientListener.onLinkdConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (stat == 0) {
            // Same reconnect rule as the final connect failure: keep-background or an earlier
            // successful login.
            boolean shouldReconnect = mConfig.userData().keepBackground || mLoginedOnce.get();
            Log.d(TAG, "[client]should reconnect:" + shouldReconnect);
            mReconnector.enable(shouldReconnect);
            if (mOnClientListener != null) {
                try {
                    mOnClientListener.onLinkdDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports one outcome to the listener; a RemoteException is logged and not rethrown, which
     * keeps the timer thread alive.
     */
    private void notifyResult(IResultListener l, boolean success, int reason) {
        try {
            if (success) {
                l.onOpSuccess();
            } else {
                l.onOpFailed(reason);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyResult", e);
        }
    }

    /**
     * Schedules nothing when a task is already pending, so a repeated login keeps the first timer;
     * the task does not clear mLoginTimeout when it runs, only stopLoginTimeout does.
     */
    private void startLoginTimeout(final IResultListener l) {
        synchronized (mLoginTimeoutSync) {
            if (mLoginTimeout == null) {
                mLoginTimeout = new TimerTask() {
                    @Override
                    public void run() {
                        notifyResult(l, false, YYError.TIMEOUT);
                    }
                };
                // Runs on the shared Daemon timer after SDKTimeouts.IP_READ_TIMEOUT.
                Daemon.timer().schedule(mLoginTimeout, SDKTimeouts.IP_READ_TIMEOUT);
            }
        }
    }

    private void stopLoginTimeout() {
        synchronized (mLoginTimeoutSync) {
            if (mLoginTimeout != null) {
                mLoginTimeout.cancel();
                mLoginTimeout = null;
            }
        }
    }
    
    /**
     * createNewFile leaves an existing flag untouched; an IOException is only printed.
     */
    public static void createKickFlag(Context context) {
        File flag = new File(context.getFilesDir(), KICK_FLAG_FILE);
        try {
            flag.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only existence is checked, so the flag stays set until clearKickFlag runs.
     */
    public static boolean isKickedOff(Context context) {
        File flag = new File(context.getFilesDir(), KICK_FLAG_FILE);
        return flag.exists();
    }

    public static void clearKickFlag(Context context) {
        File flag = new File(context.getFilesDir(), KICK_FLAG_FILE);
        // Deleting an absent flag does nothing.
        flag.delete();
    }
    
    @Override
    public void onLinkdKickOff() {
        Log.e(TAG, "[client]you are global kicked off :(");
        // The flag is written before any teardown; all user data is then cleared, unlike logout(),
        // which keeps credentials.
        createKickFlag(mContext);
        mConfig.userData().clear();
        mReconnector.enable(false);
        mSleepDetector.stopMonitor();
        Daemon.tryStop();
        mLbs.disconnect();
        mLinkd.disconnect();
        NIORunner.getInstance().tryStop();
        if (mOnClientListener != null) {
            try {
                mOnClientListener.onClientKicked();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Relay results and incoming messages go to the bound client when one is set, and fall back to
     * a broadcast when none is bound or the remote call throws.
     */
    void initTransparentTrasmitter() {
        mTrasmitterMonitor = new TransparentTrasmitterMonitor() {

            @Override
            public void onTransmitMessageRes(int msgId, int rescode) {
                if (mOnClientListener != null) {
                    try {
                        mOnClientListener.onClientTrasmitMessageRes(msgId, rescode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        sendTrasmitterBroadcast(null, null, msgId, rescode);
                    }
                } else {
                    sendTrasmitterBroadcast(null, null, msgId, rescode);

                }
            }

            @Override
            public void onRecvTransmitMessage(String userid, String msg) {

                if (mOnClientListener != null) {
                    try {
                        mOnClientListener.onClientRecvTrasmitMessage(userid, msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Incoming messages carry -1 for both id and result code, as they have
                        // neither.
                        sendTrasmitterBroadcast(userid, msg, -1, -1);
                    }
                } else {
                    sendTrasmitterBroadcast(userid, msg, -1, -1);

                }

            }

        };
        mTransparentTrasmitter = new TransparentTrasmitter(mConfig, mLinkd, mCallManager, mTrasmitterMonitor);
    }

    /**
     * Nothing is sent when no broadcast action is stored. An empty message value selects the
     * result extras, so an incoming message with empty text is broadcast as message_id=-1,
     * message_res=-1.
     */
    private void sendTrasmitterBroadcast(String userid, String msgvalue, int msgid, int msgres) {

        Log.v(TAG, "sendTrasmitterBroadcast ");
        if (!TextUtils.isEmpty(mConfig.userData().broadcastAction)) {
            Intent intent = new Intent(mConfig.userData().broadcastAction);
            if (TextUtils.isEmpty(msgvalue)) {
                intent.putExtra("message_id", msgid);
                intent.putExtra("message_res", msgres);
            } else {
                intent.putExtra("user_id", userid);
                intent.putExtra("message_value", msgvalue);
            }
            // Limiting the intent to this app's package keeps the broadcast inside the app.
            intent.setPackage(mContext.getPackageName());
            Log.i(TAG, "sending incoming call broadcast to package:" + mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } else {
            Log.e(TAG, "sendTrasmitterBroadcast but no way");
        }

    }

    @Override
    public int transmitMsg(String userid, String message) {
        Log.i(TAG, "transmitMsg userId=" + userid + ", msg=" + message);
        // Returns whatever the transmitter returns for the send attempt; the outcome arrives later
        // through onTransmitMessageRes.
        return mTransparentTrasmitter.transparentMsg(userid, message);
    }

    @Override
    public void onResult(String userName, int result) {
        if (mOnClientListener != null) {
            try {
                mOnClientListener.onUserQueryResult(userName, result);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void queryUser(String userName) {
        // Results arrive asynchronously through onResult rather than as a return value.
        mUserQuerier.queryUser(userName);
    }

    @Override
    public void queryUserByUid(int[] uIds, IAppUserQueryListener l) throws RemoteException {
        // Results go straight to the given listener, not to mOnClientListener.
        mAppUserQuerier.queryUserNamesViaUid(uIds, l);
    }

    @Override
    public IStatManager statManager() {
        return mStatManager;
    }

    /**
     * Callbacks the transmitter uses to hand back send results and incoming messages; the only
     * implementation here is the one built in initTransparentTrasmitter.
     */
    interface TransparentTrasmitterMonitor {
        public void onTransmitMessageRes(int msgid, int rescode);

        public void onRecvTransmitMessage(String userid, String msg);
    }
}
