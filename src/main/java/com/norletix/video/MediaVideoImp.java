/*
 * Wraps a native audio and video channel session behind the IMediaVideo interface and runs most of
 * its work on one private worker thread. init loads two native libraries and runs their load
 * tests, starts a HandlerThread, and builds the MediaInterface and its ChannelSession on that
 * thread. Most public calls post a Runnable that acts only if mChannelSession is set, while the
 * view, watermark, torch and config getters call the session directly on the caller's thread.
 * Signalling events arrive as byte arrays, are decoded and forwarded, and results go back to
 * registered Handlers. A phone-call listener, a headset-plug receiver and a five-second Wi-Fi
 * signal poll keep the session in step with the device, and init must run before anything else.
 */
package com.norletix.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.duowan.mobile.Constant;
import com.duowan.ark.app.BaseApp;
import com.duowan.mobile.media.FilePlayer;
import com.duowan.mobile.media.FileRecorder;
import com.duowan.mobile.mediaproxy.ChannelSession;
import com.duowan.mobile.mediaproxy.MediaInterface;
import com.duowan.mobile.mediaproxy.RenderFrameBuffer;
import com.duowan.mobile.mediaproxy.YSpVideoView;
import com.duowan.mobile.mediaproxy.YVideoView;
import com.duowan.mobile.mediaproxy.glutils.tools.GLVersionUtils;
import com.duowan.mobile.mediaproxy.glvideo.YGLVideoView;
import com.duowan.mobile.utils.YLog;
import com.yy.sdk.ChannelSessionProxy;
import com.bratevik.login.LoginData;
import com.bratevik.outlet.IMediaVideo;
import com.bratevik.outlet.LoginEvent;
import com.bratevik.outlet.SessEvent;
import com.bratevik.outlet.SvcEvent;
import com.bratevik.outlet.SvcRequest;
import com.bratevik.protomgr.ProtoMgrImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import yy.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Calls that need the session quietly do nothing, apart from a log line, until the Runnable posted
 * by init has created mChannelSession on the worker thread.
 */
public class MediaVideoImp implements IMediaVideo {
    /**
     * Static, so it is shared by every instance. It becomes true only after both libraries load
     * and both load tests pass. It stops a second init, and the synchronous methods check it
     * before touching native code.
     */
    private static boolean mIsLoadLib = false;

    public HidoStatics getHidoStatis() {
        return hidoStatics;
    }

    private HidoStatics hidoStatics;


    /**
     * Listener Handlers that get every notification from sendMessage. The list is only read or
     * changed while holding this object's lock, and it never holds null or duplicate entries.
     */
    private ArrayList<Handler> mMsgHandlers = null;


    private ProtoMgrImpl mProtoMgr = null;
    private MediaInterface mMediaInterface = null;
    private ChannelSession mChannelSession = null;
    private IChannelSessionCallback mChannelSessionCallback = null;


    /**
     * The worker thread and its Handler. Posted tasks run one at a time in the order they were
     * posted, so each field the tasks touch, such as mChannelSession, is only written from that
     * one thread.
     */
    private HandlerThread mWorkThread = null;
    private Handler mThreadHandler = null;
    /**
     * Written by the last task that deinitWorkThread posts and polled by the calling thread. A
     * true value shows that every task posted before it has already run.
     */
    private boolean mTerminateFlag = false;


    /**
     * Cached from the latest WAN IP login event and passed to prepare later. These fields are
     * written without the lock.
     */
    private int mWanIp = 0;
    private int mIsp = 0;


    /**
     * The current file recorder and player. Each start call replaces the stored reference with a
     * new instance.
     */
    private FileRecorder mRecorder = null;
    private FilePlayer mPlayer = null;


    private PhoneStateListener mPhoneStateListener = null;

    public static boolean isLibraryLoaded() {
        return mIsLoadLib;
    }

    /**
     * Does no thread or native work; that all happens in init. The default session callback is
     * made here so that init can run with a null callback and still have one to pass to the
     * session.
     */
    public MediaVideoImp(ProtoMgrImpl mgr) {
        mProtoMgr = mgr;
        mMsgHandlers = new ArrayList<Handler>();
        mChannelSessionCallback = new ChannelSessionCallbackImp(this);
        mStatWrap = new CrashStatics.StatWrapper(this);
    }

    public ProtoMgrImpl getProtoMgrImpl() {
        return mProtoMgr;
    }

    public ChannelSession getChannelSession() {
        return mChannelSession;
    }

    @Override
    public boolean setLoudspeakerStatus(boolean enable) {
        // Runs on the caller's thread and returns false when no session exists yet, so false can
        // mean either that there is no session or that the session refused the change.
        return mChannelSession == null ? false : mChannelSession.setLoudspeakerStatus(enable);
    }

    @Override
    public boolean getLoudspeakerStatus() {
        boolean result = false;
        if (mChannelSession == null) {
            YLog.error(this, "[call] ChannelSession is null when call getLoudspeakerStatus");
        } else {
            result = mChannelSession.getLoudspeakerStatus();
        }
        return result;
    }

    /**
     * Tries System.loadLibrary up to three times and returns 0 on the first success. Otherwise it
     * returns the code of the last failure: 1 for SecurityException, 2 for UnsatisfiedLinkError, 3
     * for NullPointerException, 4 for any other Throwable. For example, two UnsatisfiedLinkErrors
     * then a success return 0, and three failures ending in a SecurityException return 1. Every
     * attempt, whether it succeeds or fails, sets the stat wrapper's has-load flag.
     */
    private int loadLibray(String fileName) {
        int ret = 0;
        for (int i = 0; i < 3; i++) {
            try {
                System.loadLibrary(fileName);
                mStatWrap.setHasLoadLibrary(true);
                return 0;
            } catch (java.lang.UnsatisfiedLinkError e) {
                mStatWrap.setHasLoadLibrary(true);
                ret = 2;
                String err;
                if (e.getMessage() == null) {
                    err = "null";
                } else {
                    err = e.getMessage();
                }
                YLog.info(this, "[call] mediavideoImp LoadLibrary failed, UnsatisfiedLinkError " + err);
            } catch (java.lang.SecurityException e) {
                mStatWrap.setHasLoadLibrary(true);
                ret = 1;
                String err;
                if (e.getMessage() == null) {
                    err = "null";
                } else {
                    err = e.getMessage();
                }
                YLog.info(this, "[call] mediavideoImp LoadLibrary failed, SecurityException " + err);
            } catch (java.lang.NullPointerException e) {
                mStatWrap.setHasLoadLibrary(true);
                ret = 3;
                YLog.info(this, "[call] mediavideoImp LoadLibrary failed, NullPointerException " + (e.getMessage() == null ? "null" : e.getMessage()));
            } catch (java.lang.Throwable e) {
                mStatWrap.setHasLoadLibrary(true);
                ret = 4;
                YLog.info(this, "[call] mediavideoImp LoadLibrary failed, " + e);
            }
        }
        return ret;
    }

    /**
     * Registers mPhoneStateListener with the telephony service for the given event mask. init
     * passes LISTEN_CALL_STATE and deInit passes LISTEN_NONE to stop the callbacks.
     */
    private void listenTelState(int what) {
        TelephonyManager tManager = (TelephonyManager) mProtoMgr.getAppContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        tManager.listen(mPhoneStateListener, what);
    }

    public void init(Context ctx) {
        init(ctx, null);
    }

    /**
     * The library stage runs under the lock, so two threads calling init at once cannot both load.
     * Failures are reported with an offset and stop init: a mediacodec failure adds 1000, so an
     * UnsatisfiedLinkError reports 1002. A mediatrans or load-test failure adds 2000, so a
     * non-zero test result reports 2004 and a thrown error reports 2002. On success it reports 0
     * and the rest of the setup runs outside the lock.
     */
    public void init(Context ctx, IChannelSessionCallback channelSessionCallback) {
        synchronized (this) {
            if (mIsLoadLib) {
                YLog.info(this, "[call] ignore duplicated MediaVideoImp.init");
                return;
            }

            // load library
            int loadRet = loadLibray("mediacodec");
            if (loadRet != 0) {
                mStatWrap.onLoadLibraryResult(loadRet + 1000);
                return;
            }
            loadRet = loadLibray("mediatrans");
            if (loadRet != 0) {
                mStatWrap.onLoadLibraryResult(loadRet + 2000);
                return;
            }

            try {
                // Both tests run even if the first one fails. A non-zero result sets 4, and a
                // Throwable from either test, such as a missing native method, overrides that with
                // 2.
                if (0 != RenderFrameBuffer.LoadTest()) {
                    loadRet = 4;
                    YLog.error(this, "[call] MediaVideoImp.init, RenderFrameBuffer.LoadTest failed");
                }
                if (0 != YVideoView.LoadTest()) {
                    loadRet = 4;
                    YLog.error(this, "[call] MediaVideoImp.init, YVideoView.LoadTest failed");
                }
            } catch (Throwable e) {
                loadRet = 2;
                YLog.error(this, "[call] MediaVideoImp.init, failed to load library, RenderFrameBuffer or YVideoView");
            }

            if (loadRet != 0) {
                mStatWrap.onLoadLibraryResult(loadRet + 2000);
                return;
            }

            mIsLoadLib = true;
            mStatWrap.onLoadLibraryResult(loadRet);
        }
        // Created once for each instance. A repeat init never gets this far because of the static
        // guard above.
        if (hidoStatics == null) {
            hidoStatics = new HidoStatics();
            hidoStatics.HidoStatisInit(mProtoMgr.getAppContext());
        }

        // attributes init
        mIsJoinChannel = false;
        // Starts with no remembered channel, so joinMedia returns early until a join result or a
        // subchannel change records one.
        mSid = 0;
        mSubsid = 0;

        // The order matters. initMediaInterface posts through mThreadHandler, and if the work
        // thread did not exist yet, submitTask would log the post and drop it, leaving
        // mChannelSession null for good.
        initWorkThread();
        initMediaInterface(channelSessionCallback);

        // Starts an asynchronous load of the hardware H.264 config. Hw264Config.IsPrevCrashed
        // later feeds the hard-decode crash flag that onJoinRes and joinMedia send before prepare.
        GLVersionUtils.holdGLVersion(ctx);
        Hw264Config.HoldMediaVideo(this);
        Hw264Config hc = new Hw264Config();
        hc.AsyncLoad(ctx);

        // The listener is created and registered only once; deInit unregisters it and sets it back
        // to null.
        if (null == mPhoneStateListener) {
            mPhoneStateListener = new MediaPhoneStateListener();
            listenTelState(PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Starts the Wi-Fi signal poll. Its first run comes 5000 ms after init, on the worker
        // thread.
        submitDelayTask(mUpdateWifiInfoTask, mUpdateWifiInterval);
        YLog.info(this, "[call] MediaVideoImp.init success");
    }

    /**
     * The order matters: stop the poll, stop phone callbacks, post the session teardown, then stop
     * the thread. deinitWorkThread posts its terminate task after the teardown task, so when the
     * flag turns true the teardown has already run. The wait is capped at about 500 ms.
     */
    public void deInit() {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.deInit.");
            return;
        }

        removeDelayTask(mUpdateWifiInfoTask);

        if (null != mPhoneStateListener) {
            listenTelState(PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
        deinitMediaInterface();
        deinitWorkThread();
        mIsJoinChannel = false;
        mSid = 0;
        mSubsid = 0;
        YLog.info(this, "[call] MediaVideoImp.deInit success");
    }

    /**
     * Does nothing if a work thread already exists. The Handler is bound to the new thread's
     * Looper, which HandlerThread.getLooper waits for after start.
     */
    private void initWorkThread() {
        synchronized (this) {
            if (mWorkThread != null) {
                YLog.info(this, "[call] MediaVideoImp.initWorkThread WorkThread has been Inited");
                return;
            }

            mWorkThread = new HandlerThread("MediaVideoImp");
            mWorkThread.start();
            mThreadHandler = new Handler(mWorkThread.getLooper());
        }
    }

    public void setTerminateFlag(boolean flag) {
        synchronized (this) {
            YLog.info(this, "MediaVideoImp setTerminateFlag " + flag);
            mTerminateFlag = flag;
        }
    }

    public boolean getTerminateFlag() {
        synchronized (this) {
            return mTerminateFlag;
        }
    }

    /**
     * Quits the looper whether or not the wait saw the flag. Looper.quit drops messages still
     * queued, so a teardown that has not started within the wait never runs. mThreadHandler keeps
     * pointing at the stopped looper.
     */
    private void deinitWorkThread() {
        sendTerminateTask();
        waitForThreadTerminate(500); // 0.5s

        synchronized (this) {
            if (mWorkThread != null) {
                YLog.info(this, "[call] MediaVideoImp.DeinitWorkThread");
                mWorkThread.getLooper().quit();
                mWorkThread = null;
            }
        }

    }

    /**
     * Posted last, behind any work already queued, so the flag acts as a marker that the queue has
     * drained up to this point.
     */
    private void sendTerminateTask() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                setTerminateFlag(true);
            }
        });
    }

    /**
     * Polls every 5 ms, with count = timeout / 5. A timeout of 500 gives 100 checks, about half a
     * second plus the time spent checking. A timeout under 5 gives no checks at all. After an
     * interrupt it logs and keeps polling.
     */
    private void waitForThreadTerminate(int timeout) {
        boolean flag;
        int count = timeout / 5;
        for (int i = 0; i < count; i++) {
            flag = getTerminateFlag();
            if (flag) {
                YLog.info(this, "[call] MediaVideoImp.waitForThreadTerminate getflag true");
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                YLog.info(this, "[call] MediaVideoImp.waitForThreadTerminate error: %s", e.getMessage());
            }
        }
    }

    private void initMediaInterface() {
        initMediaInterface(null);
    }

    /**
     * A non-null argument replaces the default callback made in the constructor; null keeps the
     * default. The session itself is built later, on the worker thread.
     */
    private void initMediaInterface(IChannelSessionCallback channelSessionCallback) {
        if (null != channelSessionCallback) {
            mChannelSessionCallback = channelSessionCallback;
        }
        submitTask(new initMediaInterfaceRun());
    }

    /**
     * Runs on the worker thread. The headset receiver is unregistered before uninitialize so its
     * broadcasts stop reaching the session. The two fields are then set to null, so any task that
     * runs later only logs.
     */
    private void deinitMediaInterface() { // deinit all video init by ChannelSession
        submitTask(new Runnable() {
            @Override
            public void run() {
                YLog.info(this, "[call] MediaInterface to uninitialize");
                unRegisterHeadsetPlugReceiver();
                mMediaInterface.uninitialize();
                mChannelSession = null;
                mMediaInterface = null;
            }
        });
    }

    /**
     * The session is obtained with the worker Handler passed in, and it gets whatever callback
     * mChannelSessionCallback holds when this Runnable runs, not when it was posted.
     */
    private class initMediaInterfaceRun implements Runnable {
        @Override
        public void run() {
            YLog.info(this, "[call] MediaInterface to initialize");
            mMediaInterface = new MediaInterface();
            mMediaInterface.initialize(mProtoMgr.getAppContext(), mProtoMgr.getLogFilePath());
            mChannelSession = mMediaInterface.getChannelSession(mThreadHandler);
            mChannelSession.setChannelSessionCallback(mChannelSessionCallback);
        }
    }

    // post to the MediaVideoImp thread
    private void submitTask(Runnable runnable) {
        synchronized (this) {
            if (mThreadHandler != null) {
                mThreadHandler.post(runnable);
            } else {
                YLog.info(this, "[call] bug in func MediaVideoImp.submitTask, mThreadHandler is null");
            }
        }
    }

    /**
     * Used only for the Wi-Fi poll. removeCallbacks matches by Runnable identity, which is why
     * that task is kept in a single field and reposts itself.
     */
    private void submitDelayTask(Runnable runnable, int delayMillis) {
        synchronized (this) {
            if (mThreadHandler != null) {
                mThreadHandler.postDelayed(runnable, delayMillis);
            } else {
                YLog.info(this, "[call] bug in func MediaVideoImp.submitDelayTask, mThreadHandler is null");
            }
        }
    }

    private void removeDelayTask(Runnable runnable) {
        synchronized (this) {
            if (mThreadHandler != null) {
                mThreadHandler.removeCallbacks(runnable);
            } else {
                YLog.info(this, "[call] bug in func MediaVideoImp.removeDelayTask, mThreadHandler is null");
            }
        }
    }

    @Override
    public void addMsgHandler(Handler msgHandler) {
        synchronized (this) {
            if ((msgHandler != null) && !mMsgHandlers.contains(msgHandler)) {
                mMsgHandlers.add(msgHandler);
                YLog.info(this, "[call] MediaVideoImp.addMsgHandler %d", mMsgHandlers.size());
            }
        }
    }

    @Override
    public void removeMsgHandler(Handler msgHandler) {
        synchronized (this) {
            if ((msgHandler != null) && mMsgHandlers.contains(msgHandler)) {
                mMsgHandlers.remove(msgHandler);
                YLog.info(this, "[call] MediaVideoImp.removeMsgHandler %d", mMsgHandlers.size());
            }
        }
    }

    /**
     * Each Handler gets its own Message with the same what and the same obj reference, so
     * receivers share the payload object. With no Handlers it logs and sends nothing. Holding the
     * lock here only covers the enqueue, because Handler.sendMessage does not run the handler.
     */
    public void sendMessage(int msgid, Object para) {
        synchronized (this) {
            if (mMsgHandlers.isEmpty()) {
                YLog.info(this, "[call] MediaVideoImp.sendMessage error");
            }

            Message msg = null;
            for (Handler handler : mMsgHandlers) {
                msg = handler.obtainMessage();
                msg.what = msgid;
                msg.obj = para;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Remembers the channel under the lock, subscribes to the media service types, then posts the
     * crash flag config and prepare. Both go through submitTask, so the worker applies the config
     * before prepare runs.
     */
    public void onJoinRes(int sid, int subsid) {
        synchronized (this) {
            mIsJoinChannel = true;
            mSid = sid;
            mSubsid = subsid;
        }
        YLog.info(this, "[call] MediaVideoImp.onJoinRes uid %d sid:%d subsid:%d", LoginData.getInstance().getUid(), sid, subsid);
        subscribeMediaSvcType();

        setCommonConfig(MediaVideoMsg.CommonConfigKey.CCK_ANDROID_HARD_DECODE_CRASH, (Hw264Config.IsPrevCrashed() ? 1 : 0));
        LoginData usr = LoginData.getInstance();
        int networkType = getNetWorkType();
        prepare(usr.getUid(), sid, subsid, usr.getCookie(), mWanIp, mIsp, networkType);
    }

    public void subscribeMediaSvcType() {
        // The same two values are unsubscribed in unsubscribeMediaSvcType, and the two arrays must
        // stay equal.
        int[] svcTypes = new int[]{48, 49};
        SvcRequest.SvcSubscribeReq svcreq = new SvcRequest.SvcSubscribeReq(svcTypes);
        mProtoMgr.getSvc().sendRequest(svcreq);
        YLog.info(this, "[call] MediaVideoImp.subscribeMediaSvcType subcribe svcType 48,49");
    }

    public void unsubscribeMediaSvcType() {
        int[] svcTypes = new int[]{48, 49};
        SvcRequest.SvcCancelSubscribeReq svcreq = new SvcRequest.SvcCancelSubscribeReq(svcTypes);
        mProtoMgr.getSvc().sendRequest(svcreq);
        YLog.info(this, "[call] MediaVideoImp.unsubscribeMediaSvcType subcribe svcType 48,49");
    }


    @Override
    public void onSignal2MediaEvent(int mType, int eType, byte[] data) {
        YLog.info(this, "[call] MediaVideoImp.onSignal2MediaEvent mType: %d, eType:%d", mType, eType);

        if (mType == 0) {
            switch (eType) {
                case LoginEvent.evtType.EVENT_LOGIN_RES: {
                    onLoginRes(data);
                }
                break;

                case LoginEvent.evtType.ETLOGIN_AUTH2_LOGINRES: {
                    onLoginAuth2Res(data);
                }
                break;

                case LoginEvent.evtType.ETLOGIN_WAN_IPINFO: {
                    onLoginWanIpInfo(data);
                }
                break;
                case LoginEvent.evtType.ETLOGIN_SPECAP_TYPE:
                    onServiceType(data);
                    break;
                default: {
                    // do nothing
                }
                break;
            }
        } else if (mType == 1) {
            switch (eType) {
                case 39: {
                    onChangeFolderRes(data);
                }
                break;
                case 10001: {
                    onJoinChannelRes(data);
                }
                break;
                case 10014: {
                    onTuoRen(data);
                }
                break;
                case 10031: {
                    onGetRawProtoInfo(data);
                }
                break;

                default: {
                    // do nothing
                }
                break;
            }
        } else if (mType == 4) {
            switch (eType) {
                case 4: {
                    onServiceLinkState(data);
                }
                break;

                default: {
                    // do nothing
                }
                break;
            }
        }
    }

    /**
     * Only a result of 200 moves the media session; the event's sid is passed as the subchannel,
     * with 0 as the parent.
     */
    public void onChangeFolderRes(byte[] data) {
        SessEvent.ETChangeFolderRes evt = new SessEvent.ETChangeFolderRes();
        evt.unmarshall(data);

        if (evt.mRes == 200) {
            channgeSubchannel(evt.mSid, 0);
        }
    }

    /**
     * Switches without checking any result, using the event's pid as the subchannel and 0 as the
     * parent.
     */
    public void onTuoRen(byte[] data) {
        SessEvent.ETSessTuoRen evt = new SessEvent.ETSessTuoRen();
        evt.unmarshall(data);
        channgeSubchannel(evt.pid, 0);
    }

    /**
     * A failed join is ignored, so mIsJoinChannel and the stored channel ids stay as they were.
     */
    public void onJoinChannelRes(byte[] data) {
        SessEvent.ETSessJoinRes evt = new SessEvent.ETSessJoinRes();
        evt.unmarshall(data);
        if (evt.mSuccess) {
            onJoinRes(evt.mRootSid, evt.mSubSid);
        }
    }

    public void onGetRawProtoInfo(byte[] data) {
        SessEvent.ETSessProtoPacket rawProto = new SessEvent.ETSessProtoPacket();
        rawProto.unmarshall(data);
        onSessProtoPacket(rawProto);
    }

    public void onLoginWanIpInfo(byte[] data) {
        LoginEvent.ETWanIPInfoEvent event = new LoginEvent.ETWanIPInfoEvent();
        event.unmarshall(data);
        onLoginWanIp(event.mWanip, event.mIsp);
    }

    /**
     * Records the login outcome in the stat wrapper under the lock. Only a success tells the
     * session that the proto link is up, passing along the IP reported in the event.
     */
    public void onLoginRes(byte[] data) {
        LoginEvent.LoginResEvent event = new LoginEvent.LoginResEvent();
        event.unmarshall(data);
        YLog.info(this, "[call] onLoginRes rescode %d wanIp %d", event.rescode, event.myIp);

        if (event.rescode == LoginEvent.LoginResEvent.RES_SUCCESS) {
            synchronized (this) {
                mStatWrap.onApLogin(true);
            }
            onProtoLinkConnected(event.myIp);
        } else {
            synchronized (this) {
                mStatWrap.onApLogin(false);
            }
        }
    }

    /**
     * Same flow as onLoginRes for the second auth response, with success decided by
     * event.isSuccess.
     */
    public void onLoginAuth2Res(byte[] data) {
        LoginEvent.ETLoginAuth2Res event = new LoginEvent.ETLoginAuth2Res();
        event.unmarshal(data);
        YLog.info(this, "[call] onLoginAuth2Res srvRescode %d udbResCode %d wanIp %d", event._srvResCode, event._udbResCode, event._myIp);

        if (event.isSuccess()) {
            synchronized (this) {
                mStatWrap.onApLogin(true);
            }
            onProtoLinkConnected(event._myIp);
        } else {
            synchronized (this) {
                mStatWrap.onApLogin(false);
            }
        }
    }

    public void onServiceType(byte[] data) {
        LoginEvent.ETSpecApType event = new LoginEvent.ETSpecApType();
        event.unmarshal(data);
        onServiceType(event.type);
    }

    /**
     * Any state other than connected is only logged and is not forwarded to the session.
     */
    public void onServiceLinkState(byte[] data) {
        SvcEvent.ETSvcChannelState evt = new SvcEvent.ETSvcChannelState();
        evt.unmarshall(data);

        if (evt.state == 2) {  // svc proto link is connected
            onServiceLinkConnected();
        } else {
            YLog.info(this, "[call] onServiceLinkState %d", evt.state);
        }
    }

    /**
     * The IP is captured as a final value, so the worker uses the value from this call even if
     * more events arrive before it runs.
     */
    public void onProtoLinkConnected(final int wanIp) {
        YLog.info(this, "[call] MediaVideoImp.onProtoLinkConnected wanIp %d", wanIp);
        submitTask(new Runnable() { // @ non-UI thread
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.onProtoLinkConnected(wanIp);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.onProtoLinkConnected mChannelSession is null");
                }
            }
        });
    }

    public void onServiceLinkConnected() {
        YLog.info(this, "[call] MediaVideoImp.onServiceLinkConnected");
        submitTask(new Runnable() { // @ non-UI thread
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.onServiceLinkConnected();
                } else {
                    YLog.info(this, "[call] MediaVideoImp.onServiceLinkConnected mChannelSession is null");
                }
            }
        });
    }

    public void onSessProtoPacket(final SessEvent.ETSessProtoPacket rawProto) {
        // The log splits uri into its high part and low byte; for example uri 0x1234 logs 18 and
        // 52. The same packet object is handed to the worker, so it is read there later, not
        // copied.
        YLog.info(this, "[call] MediaVideoImp.onSessProtoPacket uri:%d %d", rawProto.uri >> 8, rawProto.uri & 0xff);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.signal2Media(rawProto.uri, rawProto.proto);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.onSessProtoPacket mChannelSession is null");
                }
            }
        });
    }


    /**
     * The cached values are set at once on the caller's thread, so a later onJoinRes or joinMedia
     * passes them to prepare even if this posted update has not run yet.
     */
    public void onLoginWanIp(final int wanIp, final int isp) {
        YLog.info(this, "[call] MediaVideoImp.onLoginWanIp old wanIp %d old isp %d wanIp %d isp %d", mWanIp, mIsp, wanIp, isp);
        mWanIp = wanIp;
        mIsp = isp;
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.updateLbsWanIp(wanIp, isp);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.onLoginWanIp mChannelSession is null");
                }
            }
        });
    }

    /**
     * Records the channel like onJoinRes but does not prepare. The arguments are swapped on
     * purpose, because channgeSubchannel takes the subchannel first and the parent second.
     */
    public void onChangeSubchannel(final int sid, final int subsid) {
        synchronized (this) {
            mIsJoinChannel = true;
            mSid = sid;
            mSubsid = subsid;
        }
        YLog.info(this, "[call] MediaVideoImp.onChangeSubchannel sid:%d subsid:%d", sid, subsid);
        channgeSubchannel(subsid, sid);
    }

    /**
     * The parameter mIsp hides the field, so the session gets the value passed in. The prepare
     * stat flag and the headset receiver are set whatever prepare returns, and both happen on the
     * worker thread.
     */
    public void prepare(final int uid, final int topSid, final int subSid, final byte[] cookie, final int wanIp, final int mIsp, final int networkType) {
        YLog.info(this, "[call] MediaVideoImp.prepare %d %d %d %d", uid, topSid, subSid, networkType);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.prepare(uid, topSid, subSid, cookie, wanIp, mIsp, networkType);
                    mStatWrap.setHasDoPrepare(true);
                    YLog.info(this, "[call] prepare result %b", ret);
                    registerHeadsetPlugReceiver();
                } else {
                    YLog.info(this, "[call] MediaVideoImp.prepare mChannelSession is null");
                }
            }
        });
    }

    /**
     * Also unregisters the headset receiver, but only when a session exists to unprepare.
     */
    public void unprepare() {
        YLog.info(this, "[call] MediaVideoImp.unprepare");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.Unprepare();
                    YLog.debug(this, "unprepare result %b", ret);
                    unRegisterHeadsetPlugReceiver();
                } else {
                    YLog.info(this, "[call] MediaVideoImp.unprepare mChannelSession is null");
                }
            }
        });
    }

    /**
     * Called only from the prepare task, and does nothing while a receiver is already registered.
     * Without a Handler argument, registerReceiver delivers onReceive on the main thread, so the
     * session is reached from there. A state of 0 turns the loudspeaker on, 1 turns it off, and
     * any other value or a missing extra changes nothing.
     */
    private void registerHeadsetPlugReceiver() {
        if (null == mHeadsetPlugReceiver) {
            mHeadsetPlugReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            if (null != mChannelSession) {
                                mChannelSession.setLoudspeakerStatus(true);
                            }
                        } else if (intent.getIntExtra("state", 0) == 1) {
                            if (null != mChannelSession) {
                                mChannelSession.setLoudspeakerStatus(false);
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            Context cxt = mProtoMgr.getAppContext();
            cxt.registerReceiver(mHeadsetPlugReceiver, intentFilter);
        }
    }

    /**
     * Called from unprepare and from deinitMediaInterface. It does nothing if no receiver is registered.
     */
    private void unRegisterHeadsetPlugReceiver() {
        if (null != mHeadsetPlugReceiver) {
            Context cxt = mProtoMgr.getAppContext();
            cxt.unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }
    }

    @Override
    public void switchVoice(final boolean enable) {
        YLog.info(this, "[call] MediaVideoImp.switchVoice %b", enable);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.switchChannelVoice(enable);
                    YLog.debug(this, "switch channel voice result %b", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.switchVoice mChannelSession is null");
                }
            }

        });
    }

    /**
     * The argument order is subchannel then parent; onChangeSubchannel and the folder and move
     * events all call it this way.
     */
    public void channgeSubchannel(final int subSid, final int parentSid) {
        YLog.info(this, "[call] MediaVideoImp.channgeSubchannel %d %d", subSid, parentSid);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.switchSubChannel(subSid, parentSid);
                    YLog.debug(this, "channge subchannel result %b", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.channgeSubchannel mChannelSession is null");
                }
            }

        });
    }

    @Override
    public void openMic() {
        YLog.info(this, "[call] MediaVideoImp.openMic");
        // Reports Open when openMicphone succeeds and Close when it fails, so listeners get the
        // state the mic should be in after the call.
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.openMicphone();
                    YLog.debug(this, "openMicphone result %b", ret);
                    int micState = (ret ? MediaVideoMsg.MicStateInfo.Open : MediaVideoMsg.MicStateInfo.Close);
                    sendMessage(MediaVideoMsg.MsgType.onMicStateInfoNotify, new MediaVideoMsg.MicStateInfo(micState));
                } else {
                    YLog.info(this, "[call] MediaVideoImp.openMic mChannelSession is null");
                }
            }

        });
    }

    @Override
    public void closeMic() {
        YLog.info(this, "[call] MediaVideoImp.closeMic");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    // Here success reports Close and failure reports Open, on the view that a
                    // failed close leaves the mic open.
                    boolean ret = mChannelSession.closeMicphone();
                    YLog.debug(this, "closeMicphone result %b", ret);
                    int micState = (ret ? MediaVideoMsg.MicStateInfo.Close : MediaVideoMsg.MicStateInfo.Open);
                    sendMessage(MediaVideoMsg.MsgType.onMicStateInfoNotify, new MediaVideoMsg.MicStateInfo(micState));
                } else {
                    YLog.info(this, "[call] MediaVideoImp.closeMic mChannelSession is null");
                }
            }

        });
    }

    @Override
    public void queryMicState() {
        // Unlike open and close, it reads the state without changing it, then notifies every
        // registered Handler.
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.isMicphoneOpened();
                    // Message 203 with state 1 when the mic is open, 2 when closed.
                    int micState = (ret ? MediaVideoMsg.MicStateInfo.Open : MediaVideoMsg.MicStateInfo.Close);
                    sendMessage(MediaVideoMsg.MsgType.onMicStateInfoNotify, new MediaVideoMsg.MicStateInfo(micState));
                } else {
                    YLog.info(this, "[call] MediaVideoImp.queryMicState mChannelSession is null");
                }
            }

        });
    }

    @Override
    public void setAudioMode(boolean isModeNormal) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.setAudioMode.");
            return;
        }

        // Runs on the caller's thread, changes only the system audio mode and speakerphone, and
        // does not touch the channel session.
        AudioManager audiomanager = (AudioManager) mProtoMgr.getAppContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        // both cases stay in in-call mode; only the speakerphone differs
        if (isModeNormal) {
            audiomanager.setMode(AudioManager.MODE_IN_CALL);
            audiomanager.setSpeakerphoneOn(true);
        } else {
            audiomanager.setMode(AudioManager.MODE_IN_CALL);
            audiomanager.setSpeakerphoneOn(false);
        }
    }

    //for camera filters
    @Override
    public void setGPUImageFilter(GPUImageFilter filter) {
        // Runs on the caller's thread, not the worker thread. It returns early if the libraries
        // are not loaded or the session is not built yet.
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.addVideoView.");
            return;
        }
        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.addVideoView failed, mChannelSession is null");
            return;
        }
        mChannelSession.setGPUImageFilter(filter);
    }

    @Override
    public void switchGpuRender(boolean isGpm) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.addVideoView.");
            return;
        }

        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.addVideoView failed, mChannelSession is null");
            return;
        }

        mChannelSession.switchGpuRender(isGpm);
    }

    @Override
    public void addVideoView(YVideoView videoView) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.addVideoView.");
            return;
        }

        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.addVideoView failed, mChannelSession is null");
            return;
        }

        boolean ret = mChannelSession.addVideoView(videoView);
        YLog.info(this, "[call] MediaVideoImp.addVideoView result %b", ret);
    }

    @Override
    public void removeVideoView(YVideoView videoView) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.removeVideoView.");
            return;
        }

        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.removeVideoView failed, mChannelSession is null");
            return;
        }

        boolean ret = mChannelSession.removeVideoView(videoView);
        YLog.info(this, "[call] MediaVideoImp.removeVideoView result %b", ret);
    }

    @Override
    public void addSpVideoView(YSpVideoView view) {
        // GL views are added through their render frame buffer and surface views through
        // addVideoView; any other view type is ignored. The cast depends on getViewType matching
        // the concrete class.
        if (YSpVideoView.ViewType.GLView == view.getViewType()) {
            YGLVideoView glView = (YGLVideoView) view;
            RenderFrameBuffer rfb = glView.getRenderFrameBuffer();
            addRenderFrameBuffer(rfb);
        } else if (YSpVideoView.ViewType.SFView == view.getViewType()) {
            YVideoView yvView = (YVideoView) view;
            addVideoView(yvView);
        }
    }

    @Override
    public void removeSpVideoView(YSpVideoView view) {
        if (YSpVideoView.ViewType.GLView == view.getViewType()) {
            YGLVideoView glView = (YGLVideoView) view;
            RenderFrameBuffer rfb = glView.getRenderFrameBuffer();
            removeRenderFrameBuffer(rfb);
        } else if (YSpVideoView.ViewType.SFView == view.getViewType()) {
            YVideoView yvView = (YVideoView) view;
            removeVideoView(yvView);
        }
    }

    @Override
    public void startVideo(final long userGroupId, final long streamId) {
        // The log shows only the low 32 bits of the group id and the high 32 bits of the stream
        // id; for example a stream id of 0x0000000500000007 logs 5.
        YLog.info(this, "[call] MediaVideoImp.startVideo %d %d", (int) userGroupId, (int) (streamId >> 32));
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.openVideoStream(userGroupId, streamId);
                    YLog.debug(this, "startVideo streamid: %d result %b", streamId, ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.startVideo mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void stopVideo(final long userGroupId, final long streamId) {
        YLog.info(this, "[call] MediaVideoImp.stopVideo %d %d", (int) userGroupId, (int) (streamId >> 32));
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.closeVideoStream(userGroupId, streamId);
                    YLog.debug(this, "closeVideoStream result %b", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.stopVideo mChannelSession is null");
                }
            }
        });
    }


    @Override
    public void changeCodeRate(final int codeRate, final int appid) {
        YLog.info(this, "[call] MediaVideoImp.changeCodeRate:%d appid:%d", codeRate, appid);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.changeCodeRate(codeRate, appid);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.changeCodeRate mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void onAppBackground(final boolean toBackground) {
        YLog.info(this, "[call] MediaVideoImp.onAppBackground %d", toBackground);
        submitTask(new Runnable() {
            @Override
            public void run() {
                // Both the interface and the session must exist. An UnsatisfiedLinkError from the
                // native background or foreground handler is passed to the session's error hook,
                // while other errors reach the worker thread uncaught.
                if ((null == mMediaInterface) || (null == mChannelSession)) {
                    YLog.info(this, "[call] MediaVideoImp.onAppBackground mMediaInterface is null");
                } else {
                    try {
                        if (toBackground) {
                            mMediaInterface.handleAppBackgroundEvent();
                        } else {
                            mMediaInterface.handleAppForegroundEvent();
                        }
                    } catch (java.lang.UnsatisfiedLinkError e) {
                        mChannelSession.onCatchError("MediaVideoImp.onAppBackground", e);
                    }
                }
            }
        });
    }

    @Override
    public void startVideoServerRecord(final int appId, final String programId) {
        YLog.info(this, "[call] MediaVideoImp.startVideoServerRecord appid:%d programId %s", appId, programId);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.startVideoServerRecord(appId, programId);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.startVideoServerRecord mChannelSession is null");
                }
            }
        });

    }

    @Override
    public void stopVideoServerRecord(final int appId) {
        YLog.info(this, "[call] MediaVideoImp.stopVideoServerRecord appid:%d", appId);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.stopVideoServerRecord(appId);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.stopVideoServerRecord mChannelSession is null");
                }
            }
        });

    }

    private int mCodeType = 0;
    /**
     * Channel ids and the joined flag are written under the lock by onJoinRes and
     * onChangeSubchannel, read by joinMedia, and reset by init and deInit.
     */
    private int mSid = 0;
    private int mSubsid = 0;
    private boolean mIsJoinChannel = false;

    @Override
    public void joinMedia() {
        YLog.info(this, "[call] MediaVideoImp.joinMedia");
        synchronized (this) {
            if (!mIsJoinChannel) {
                YLog.info(this, "[call] MediaVideoImp.joinMedia not in channel");
                return;
            }
        }

        if (mChannelSession != null) {
            if (mChannelSession.isPrepared()) {
                YLog.info(this, "[call] MediaVideoImp.joinMedia is Prepared");
                return;
            }
        } else {
            return;
        }

        LoginData usr = LoginData.getInstance();
        subscribeMediaSvcType();
        setCommonConfig(MediaVideoMsg.CommonConfigKey.CCK_ANDROID_HARD_DECODE_CRASH, (Hw264Config.IsPrevCrashed() ? 1 : 0));
        int networkType = getNetWorkType();
        prepare(usr.getUid(), mSid, mSubsid, usr.getCookie(), mWanIp, mIsp, networkType);
    }

    @Override
    public void leave() {
        YLog.info(this, "[call] MediaVideoImp.leave");
        unsubscribeMediaSvcType();
        unprepare();
    }

    @Override
    public void setVideoLiveCallback(IVideoLiveCallback videoLiveCallback) {
        // Runs at once on the caller's thread; a callback set before the session exists is only
        // logged and is lost.
        if (mChannelSession != null) {
            mChannelSession.setVideoLiveCallback(videoLiveCallback);
        } else {
            YLog.info(this, "[call] MediaVideoImp.setVideoLiveCallback mChannelSession is null");
        }
    }

    @Override
    public void videoLivePrepare(final int liveQuality) {
        YLog.info(this, "[call] MediaVideoImp.videoLivePrepare %d", liveQuality);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    // Passes BaseApp.gContext, not the proto manager's app context used elsewhere
                    // in this class.
                    boolean ret = mChannelSession.videoLivePrepare(BaseApp.gContext, liveQuality);
                    YLog.debug(this, "videoLivePrepare result %b, quality %d", ret, liveQuality);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.videoLivePrepare mChannelSession is null");
                }
            }
        });

    }

    @Override
    public void videoLivePrepareCustom(final int _videoWidth, final int _videoHeight,
                                       final int _frameRate, final int _bitrate, final int _encodePreset) {
        YLog.info(this, "[call] MediaVideoImp.videoLivePrepare Cuctom w-h %d %d fps %d bitRate %d encode %d",
                _videoWidth, _videoHeight, _frameRate, _bitrate, _encodePreset);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.videoLivePrepareCustom(BaseApp.gContext, _videoWidth, _videoHeight,
                            _frameRate, _bitrate, _encodePreset);
                    YLog.debug(this, "videoLivePrepare result %b, quality Custom", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.videoLivePrepare mChannelSession is null");
                }
            }
        });
    }


    @Override
    public void videoLiveClose() {
        YLog.info(this, "[call] MediaVideoImp.videoLiveClose");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.videoLiveClose();
                    YLog.info(this, "videoLiveClose result %b", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.videoLiveClose mChannelSession is null");
                }
            }
        });
    }

    @Override
    public boolean switchCamera(final int cameraType) {
        YLog.info(this, "[call] MediaVideoImp.switchCamera %d", cameraType);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.switchCamera(cameraType);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.switchCamera mChannelSession is null");
                }
            }

        });
        return false;
    }

    @Override
    public boolean setCameraTorchMode(final int torchMode) {
        // Synchronous, so the returned value is the session's own result. It is false when the
        // libraries are missing or there is no session.
        boolean result = false;
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.setCameraTouchMode.");
            return result;
        }
        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.setCameraTouchMode failed, mChannelSession is null");
            return result;
        }
        result = mChannelSession.setCameraTorchMode(torchMode);
        return result;
    }

    @Override
    public boolean setVideoWaterMark(final byte[] data, int width, int height) {
        // Returns the session's result at once; the data array goes to the session as it is.
        boolean result = false;
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.setVideoWaterMark.");
            return result;
        }
        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.setVideoWaterMark failed, mChannelSession is null");
            return result;
        }
        result = mChannelSession.setVideoWaterMark(data, width, height);
        return result;
    }

    @Override
    public boolean setVideoWaterMarkWithOrigin(final byte[] data, int width, int height,
                                               int offsetX, int offsetY, Constant.WaterMarkOrigin origin) {
        boolean result = false;
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.setVideoWaterMark.");
            return result;
        }
        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.setVideoWaterMark failed, mChannelSession is null");
            return result;
        }
        result = mChannelSession.setVideoWaterMarkWithOrigin(data, width, height, offsetX, offsetY, origin);
        return result;
    }

    @Override
    public void videoLiveStart(final int appId) {
        YLog.info(this, "[call] MediaVideoImp.videoLiveStart app %d", appId);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.videoLiveStart(appId);
                    YLog.info(this, "MediaVideoImp.videoLiveStart result %b, app %d", ret, appId);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.videoLiveStart mChannelSession is null");
                }
            }
        });

    }

    @Override
    public void videoLiveStop(final int appId) {
        YLog.info(this, "[call] MediaVideoImp.videoLiveStop");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.videoLiveStop(appId);
                    YLog.info(this, "videoLiveStop result %b", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.videoLiveStop mChannelSession is null");
                }
            }
        });

    }

    @Override
    public void setFlvParam(final int appId, final int uid, final int publishId, final int flvId, final String url, final int codeRate, final int proxyType) {
        YLog.info(this, "[call] MediaVideoImp.setFlvParam");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    boolean ret = mChannelSession.setFlvParam(appId, uid, publishId, flvId, url, codeRate, proxyType);
                    YLog.info(this, "setFlvParam result %b", ret);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setFlvParam mChannelSession is null");
                }
            }

        });

    }

    @Override
    public void addRenderFrameBuffer(RenderFrameBuffer buf) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.addRenderFrameBuffer.");
            return;
        }
        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.addRenderFrameBuffer failed, mChannelSession is null");
            return;
        }
        mChannelSession.addRenderFrameBuffer(buf);
        YLog.info(this, "[call] MediaVideoImp.addRenderFrameBuffer mChannelSession is null");
    }

    @Override
    public void removeRenderFrameBuffer(RenderFrameBuffer buf) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.removeRenderFrameBuffer.");
            return;
        }
        if (mChannelSession == null) {
            YLog.error(this, "[call] MediaVideoImp.removeRenderFrameBuffer failed, mChannelSession is null");
            return;
        }

        mChannelSession.removeRenderFrameBuffer(buf);
        YLog.info(this, "[call] MediaVideoImp.removeRenderFrameBuffer mChannelSession is null");
    }

    @Override
    public void startRecorderAudio(String fileName) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.startRecorderAudio1.");
            return;
        }
        if (null == fileName) {
            YLog.info(this, "[call] MediaVideoImp.startRecorderAudio error because fileName is null ");
            return;
        }
        YLog.info(this, "[call] MediaVideoImp.startRecorderAudio fileName: " + fileName);
        // Each call creates a new FileRecorder and stores it in mRecorder. The overload with a
        // listener differs only in passing cb instead of null.
        mRecorder = new FileRecorder();
        mRecorder.startRecordToFile(0, fileName, null);
        YLog.info(this, "[call] MediaVideoImp.startRecorderAudio ok");
    }

    @Override
    public void startRecorderAudio(String fileName, FileRecorder.IRecordLocalFileListener cb) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.startRecorderAudio2.");
            return;
        }
        if (null == fileName) {
            YLog.info(this, "[call] MediaVideoImp.startRecorderAudio error because fileName is null ");
            return;
        }
        YLog.info(this, "[call] MediaVideoImp.startRecorderAudio fileName: " + fileName);
        mRecorder = new FileRecorder();
        mRecorder.startRecordToFile(0, fileName, cb);
        YLog.info(this, "[call] MediaVideoImp.startRecorderAudio ok");
    }

    @Override
    public void stopRecorderAudio(String fileName) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.stopRecorderAudio.");
            return;
        }
        if (null == fileName) {
            YLog.info(this, "[call] MediaVideoImp.stopRecorderAudio error because fileName is null ");
            return;
        }

        if (null == mRecorder) {
            YLog.info(this, "[call] MediaVideoImp.stopRecorderAudio error because mRecorder is null ");
            return;
        }
        YLog.info(this, "[call] MediaVideoImp.stopRecorderAudio fileName: " + fileName);
        mRecorder.stopRecordToFile(fileName);
        mRecorder = null;
        YLog.info(this, "[call] MediaVideoImp.stopRecorderAudio ok");
    }

    @Override
    public void stopPlayAudio() {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.stopPlayAudio.");
            return;
        }
        if (null == mPlayer) {
            YLog.info(this, "[call] MediaVideoImp.startPlayAudio error because mPlayer is null ");
            return;
        }
        YLog.info(this, "[call] MediaVideoImp.stopPlayAudio ");
        mPlayer.stopPlayback();
        YLog.info(this, "[call] MediaVideoImp.stopPlayAudio ok");
    }

    @Override
    public void startPlayAudio(String fileName) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.startPlayAudio.");
            return;
        }
        if (null == fileName) {
            YLog.info(this, "[call] MediaVideoImp.startPlayAudio error because fileName is null ");
            return;
        }
        YLog.info(this, "[call] MediaVideoImp.startPlayAudio fileName: " + fileName);
        if (null != mPlayer) {
            mPlayer.stopPlayback();
        }
        mPlayer = new FilePlayer(0L);
        mPlayer.startPlayback(fileName);
        mPlayer.setChannelSessionCallback(mChannelSessionCallback);
        YLog.info(this, "[call] MediaVideoImp.startPlayAudio ok");
    }

    @Override
    public void startPlayAudio(String fileName, IChannelSessionCallback callback) {
        if (!mIsLoadLib) {
            YLog.error(this, "[call] library failed, MediaVideoImp.startPlayAudio.");
            return;
        }
        if (null == fileName) {
            YLog.info(this, "[call] MediaVideoImp.startPlayAudio error because fileName is null ");
            return;
        }
        YLog.info(this, "[call] MediaVideoImp.startPlayAudio fileName: " + fileName);
        if (null != mPlayer) {
            mPlayer.stopPlayback();
        }
        mPlayer = new FilePlayer(0L);
        mPlayer.startPlayback(fileName);
        mPlayer.setChannelSessionCallback(callback);
        YLog.info(this, "[call] MediaVideoImp.startPlayAudio ok");
    }

    @Override
    public void setVideoConfig(final int appId, final int configKey, final int configVal) {
        YLog.info(this, "[call] MediaVideoImp.setVideoConfig %d %d %d", appId, configKey, configVal);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.setVideoConfig(appId, configKey, configVal);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setVideoConfig mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void setAudioConfig(final int configKey, final int configVal) {
        YLog.info(this, "[call] MediaVideoImp.setAudioConfig %d %d", configKey, configVal);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.setAudioConfig(configKey, configVal);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setAudioConfig mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void setCommonConfig(final int configKey, final int configVal) {
        YLog.info(this, "[call] MediaVideoImp.setCommonConfig %d %d", configKey, configVal);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.setCommonConfig(configKey, configVal);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setCommonConfig mChannelSession is null");
                }
            }
        });
    }

    @Override
    public int getCommonConfig(final int configKey) {
        int value = -1;
        if (!mIsLoadLib) {
            YLog.error(this, "library failed, MediaVideoImp.getCommonConfig.");
            return value;
        }
        if (mChannelSession != null) {
            value = mChannelSession.getCommonConfig(configKey);
        } else {
            YLog.info(this, "[call] MediaVideoImp.getCommonConfig mChannelSession is null");
        }
        return value;
    }


    @Override
    public void onNetworkStateChange(final int netState) {
        YLog.info(this, "[call] MediaVideoImp.onNetworkStateChange %d", netState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.onNetworkStateChange(netState);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.onNetworkStateChange mChannelSession is null");
                }
            }
        });

    }

    /**
     * Reached from the service type login event through the byte-array overload above.
     */
    public void onServiceType(final int type) {
        YLog.info(this, "[call] MediaVideoImp.onServiceType %d", type);
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.onServiceType(type);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.onServiceType mChannelSession is null");
                }
            }

        });

    }

    @Override
    public void notifyPlayStatus(final long groupId, final long streamId, final int status) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.notifyPlayStatus(groupId, streamId, status);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.notifyPlayStatus mChannelSession is null");
                }
            }

        });
    }

    @Override
    public void setChannelSessionCallback(final IChannelSessionCallback channelSessionCallback) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.setChannelSessionCallback(channelSessionCallback);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setChannelSessionCallback mChannelSession is null");
                }
            }

        });
    }

    /**
     * The mobile value set at the start is always overwritten. No active network, or one that is
     * not available, maps to disconnect. Mobile and Wi-Fi map to their own values, and any other
     * type, such as Ethernet, maps to unknown.
     */
    public int getNetWorkType() {
        int nType = MediaVideoMsg.NetState.SYSNET_MOBILE;
        ConnectivityManager connectivity = (ConnectivityManager) mProtoMgr.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isAvailable()) {
            nType = MediaVideoMsg.NetState.SYSNET_DISCONNECT;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            nType = MediaVideoMsg.NetState.SYSNET_MOBILE;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            nType = MediaVideoMsg.NetState.SYSNET_WIFI;
        } else {
            // unknown network
            nType = MediaVideoMsg.NetState.SYSNET_UNKNOWN;
        }
        return nType;
    }

    /**
     * Returns null when there is no context, no WifiManager, or an exception is thrown while
     * reading, so callers must check for null.
     */
    public WifiInfo getWifiInfo() {
        WifiInfo info = null;
        try {
            Context cxt = mProtoMgr.getAppContext();
            if (cxt != null) {
                WifiManager wifiMgr = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null)
                    info = wifiMgr.getConnectionInfo();
            }
        } catch (Exception e) {
            YLog.info(this, "[call] getWifiInfo exception %s", e == null ? "null" : e.getMessage());
        }
        return info;
    }

    /**
     * Tracks one call at a time with mInCall. The first ringing or off-hook state saves the
     * channel voice, mic and loudspeaker states and mutes them. Off-hook after ringing changes
     * nothing, since mInCall is already true. Idle restores them only if a call was tracked.
     */
    private class MediaPhoneStateListener extends PhoneStateListener {
        private boolean mInCall = false;
        private boolean mChannelVoiceEnabledBeforeRinging;
        private boolean mChannelMicOpened;
        private boolean mIsHandFree = false;

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {

            // The telephony callback is moved to the worker thread so it is ordered with every
            // other session call and reads mChannelSession on the thread that writes it.
            submitTask(new Runnable() {
                @Override
                public void run() {
                    YLog.info(this, "[call] MediaVideoImp.phonestate: %d, incomingNumber=%s, isLoadLib %b",
                            state, incomingNumber, mIsLoadLib);

                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE: {
                            if (mInCall) {
                                if (mChannelSession != null) {
                                    mChannelSession.switchChannelVoice(mChannelVoiceEnabledBeforeRinging);
                                    YLog.info(this, "[call] MediaVideoImp.switchChannelVoice, recover channelAudioOn:%B", mChannelVoiceEnabledBeforeRinging);

                                    mInCall = false;
                                    // Voice is restored at once, but the mic and hands-free mode
                                    // are restored 2000 ms later on the proxy's main handler. Both
                                    // saved flags are cleared after use, so a second idle has
                                    // nothing to restore.
                                    ChannelSessionProxy.getInstance().getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (mChannelMicOpened)
                                                ChannelSessionProxy.getInstance().onOpenMicProxy();
                                            mChannelMicOpened = false;

                                            if (mIsHandFree)
                                                ChannelSessionProxy.getInstance().onSetAudioModeProxy(mIsHandFree);
                                            mIsHandFree = false;
                                        }
                                    }, 2000);
                                }
                            }
                            break;
                        }

                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK: {
                            if (!mInCall) {
                                if (mChannelSession != null) {
                                    // The voice state is saved before muting, so idle can put back
                                    // exactly what was there; the mic and loudspeaker states are
                                    // saved the same way before the proxy turns them off.
                                    mChannelVoiceEnabledBeforeRinging = mChannelSession.isChannelVoiceEnabled();
                                    mChannelSession.switchChannelVoice(false);
                                    mInCall = true;

                                    mChannelMicOpened = mChannelSession.isMicphoneOpened();
                                    ChannelSessionProxy.getInstance().onCloseMicProxy();

                                    mIsHandFree = mChannelSession.getLoudspeakerStatus();
                                    ChannelSessionProxy.getInstance().onSetAudioModeProxy(false);
                                    YLog.info(this, "[call] MediaVideoImp.switchChannelVoice, channelAudioOn:%B,mute the voice", mChannelVoiceEnabledBeforeRinging);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void startEncodedVideoLive(final int appid, final int encodeType) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    YLog.info(this, "[call] MediaVideoImp.startEncodedVideoLive %d, %d", appid, encodeType);
                    // The constant 2 is passed as the session's third argument on every call.
                    mChannelSession.encodedVideoLiveStart(appid, encodeType, 2);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.startEncodedVideoLive mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void stopEncodedVideoLive(final int appid) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    YLog.info(this, "[call] MediaVideoImp.stopEncodedVideoLive %d", appid);
                    mChannelSession.encodedVideoLiveStop(appid);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.stopEncodedVideoLive mChannelSession is null");
                }
            }
        });

    }

    @Override
    public void pushEncodedVideoData(final FrameNode node) {
        // No log when the session is missing: the frame is dropped. The node is captured by
        // reference, so changes the caller makes before the task runs are what gets pushed.
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.pushEncodedVideoData(node);
                }
            }
        });
    }


    @Override
    public void startEncodedAudioLive(final int channels, final int sampleRate) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    YLog.info(this, "[call] MediaVideoImp startEncodedAudioLive %d,%d ", channels, sampleRate);
                    mChannelSession.encodedAudioLiveStart(channels, sampleRate);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.startEncodedAudioLive mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void stopEncodedAudioLive() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    YLog.info(this, "[call] MediaVideoImp.stopEncodedAudioLive");
                    mChannelSession.encodedAudioLiveStop();
                } else {
                    YLog.info(this, "[call] MediaVideoImp.stopEncodedAudioLive mChannelSession is null");
                }
            }
        });

    }

    @Override
    public void pushEncodedAudioData(final byte[] data, final int iDataLen, final int iRawCodecId, final int timeStamp) {
        // The byte array is captured, not copied, so the caller must not reuse it until the worker
        // has pushed it.
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.pushEncodedAudioData(data, iDataLen, iRawCodecId, timeStamp);
                }
            }
        });
    }

    @Override
    public void pushPcmAudioData(final byte[] data, final int pathNum, final int timeStamp, final int denoiseEnable) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.pushPcmAudioData(data, pathNum, timeStamp, denoiseEnable);
                }
            }
        });
    }

    @Override
    public void PushOuterAudioData(byte[] data, int enable, int sampleRate, int channel) {
        if (mChannelSession != null) {
            mChannelSession.PushOuterAudioData(data, enable, sampleRate, channel);
        }
    }

    @Override
    public int getTickCount() {
        // Calls the session directly, so it may only be used after init's posted task has created
        // mChannelSession. The same holds for the bitrate and fps getters below.
        return mChannelSession.getTickCount();
    }

    @Override
    public int getActuallyBitrate() {
        return mChannelSession.getActuallyBitrate();
    }

    @Override
    public int getActuallyFps() {
        return mChannelSession.getActuallyFps();
    }

    @Override
    public void setExtraMetaData(final Map<Byte, Integer> metaDatas) {
        // The size is read here on the caller's thread, so a null map throws before anything is
        // posted; the map itself is passed by reference.
        YLog.info(this, "[call] MediaVideoImp::setExtraMetaData %d ", metaDatas.size());
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.setExtraMetaData(metaDatas);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setExtraMetaData mChannelSession is null");
                }
            }
        });
    }

    @Override
    public void setExtraAnchorBroadcastData(final Map<Integer, Integer> intDatas,
                                            final Map<Integer, String> stringDatas) {
        // Null maps become empty maps, so the session always receives two non-null maps.
        final Map<Integer, Integer> myIntDatas = (intDatas == null ? new HashMap<Integer, Integer>() : intDatas);
        final Map<Integer, String> myStrDatas = (stringDatas == null ? new HashMap<Integer, String>() : stringDatas);

        YLog.info(this, "[call] MediaVideoImp::setExtraAnchorBroadcastData %d %d", myIntDatas.size(),
                myStrDatas.size());

        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mChannelSession != null) {
                    mChannelSession.setExtraAnchorBroadcastData(myIntDatas, myStrDatas);
                } else {
                    YLog.info(this, "[call] MediaVideoImp.setExtraAnchorBroadcastData mChannelSession is null");
                }
            }
        });
    }

    /**
     * Java runs field initializers before the constructor body, whatever their place in the file,
     * so this null is set first and the constructor then assigns the wrapper.
     */
    private CrashStatics.StatWrapper mStatWrap = null;

    /**
     * here Monitor WifiInfo
     */
    private final int mUpdateWifiInterval = 5000;
    /**
     * Reports the Wi-Fi signal strength and reposts itself every 5000 ms, even when there is no
     * session. A null WifiInfo stops the chain until init schedules it again, and removeDelayTask
     * cancels only the pending post.
     */
    private Runnable mUpdateWifiInfoTask = new Runnable() {

        @Override
        public void run() {
            WifiInfo wifiInfo = getWifiInfo();
            if (null != wifiInfo) {
                if (mChannelSession != null) {
                    mChannelSession.updateWifiInfo(wifiInfo.getRssi());
                } else {
                    YLog.info(this, "[call] mUpdateWifiInfoTask mChannelSession is null");
                }

                submitDelayTask(this, mUpdateWifiInterval);
            }
        }

    };

    // receiver for the system headset plug broadcast
    private BroadcastReceiver mHeadsetPlugReceiver = null;

}
