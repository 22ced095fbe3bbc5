/*
 * Drives one link connection from channel open, through a two-stage login, to keep-alive pings and
 * teardown. connect() stores the cookie and result listener, registers this object for the login,
 * kick and ping-check URIs, arms a login timeout and opens the channel. The channel's onConnected
 * callback sends the prepare-login request; its success reply triggers the login request, and that
 * reply's success marks the link live. Incoming packets go to the handler registered for their
 * URI, otherwise to the manager. close() cancels timers and pings, clears handlers, and reports
 * either a disconnect to the monitor or a login failure to the listener, depending on whether
 * login had completed.
 */
package com.yy.sdk.linkd;

import android.content.Context;
import android.os.RemoteException;
import android.util.SparseArray;

import com.yy.sdk.config.SDKUserData;
import com.yy.sdk.network.AbstractChannel;
import com.yy.sdk.network.ILinkHandler;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.outlet.YYError;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.linkd.PCS_LoginLinkd;
import com.yy.sdk.proto.linkd.PCS_LoginLinkdRes;
import com.yy.sdk.proto.linkd.PCS_PingImLinkd;
import com.yy.sdk.proto.linkd.PCS_PrepareLoginLinkd;
import com.yy.sdk.proto.linkd.PCS_PrepareLoginLinkdRes;
import com.yy.sdk.proto.linkd.PSC_PingResCheckConn;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.sleep.KeepAliveUtil;
import com.yy.sdk.sleep.ScreenMonitor;
import com.yy.sdk.util.ClientVerUtil;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.DeviceId;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class LinkdConn implements ILinkHandler, UriDataHandler {
    private static final String TAG = "lorlator-linkd";
    /**
     * Ping period in milliseconds while the manager reports background; in foreground the period
     * is half of IP_READ_TIMEOUT instead.
     */
    private static final long LINKD_BG_PING_INTERVAL = 20000;
    /**
     * Set only by a successful login reply and cleared by login failure or close(); it stops the
     * ping task from rescheduling and decides whether close() reports a disconnect or a login
     * failure.
     */
    private boolean mIsConnected;
    private boolean mIsTcp;
    /**
     * prepareLogin only checks that this is non-empty; the request itself carries the cookie from
     * the manager's user data.
     */
    private byte[] mCookie;
    private LinkdManager mLinkdManager;
    private Context mContext;
    /**
     * Result listener for connect(); it is cleared once a success or failure callback returns
     * without RemoteException.
     */
    private IResultListener mConnectResultListener;
    private ConnectionMonitor mConnMonitor;
    private ScreenMonitor mScreenMonitor;
    private AbstractChannel mChannel;

    /**
     * Posted by connect() to fire after TCP_CONN_TIMEOUT plus twice IP_READ_TIMEOUT; it is removed
     * by login success, login failure and close().
     */
    private Runnable mLoginTimeoutTask = new Runnable(){
        @Override
        public void run() {
            Log.i(TAG, "login timeout");
            close(YYError.TIMEOUT);
        }
    };

    /**
     * Pings sent since the last packet of any kind arrived; onData resets it to zero.
     */
    private AtomicInteger mPingCount = new AtomicInteger();
    /**
     * With a limit of 4, counts 1 to 4 pass, and the fifth ping sent with no packet received in
     * between closes the link with E_NETWORK.
     */
    private int mPingCountLimit = 4;
    /**
     * Self-rescheduling task: each run sends a ping carrying the screen state, counts it, and
     * posts itself again. Once mIsConnected is false, it neither sends nor reschedules.
     */
    private Runnable mPingTask = new Runnable(){
        @Override
        public void run() {
            if (mIsConnected) {
                PCS_PingImLinkd ping = new PCS_PingImLinkd();
                boolean isScreenOn = mScreenMonitor.isScreenOn();
                ping.markIsScreenOn(isScreenOn);
                send(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_PingImLinkdReqURI, ping));
                Log.d(TAG, "sendPing, screenOn=" + isScreenOn);
                incPingCount();
                if (mLinkdManager.isForeground()) {
                    Daemon.handler().postDelayed(mPingTask, SDKTimeouts.IP_READ_TIMEOUT / 2);
                } else {
                    Daemon.handler().postDelayed(mPingTask, LINKD_BG_PING_INTERVAL);
                }
            }
        }
    };
    /**
     * Packet URI to handler. It is filled by connect() and startActivePing() and emptied by
     * close(); packets whose URI has no entry go to the manager.
     */
    private SparseArray<UriDataHandler> mUriHandlers = new SparseArray<UriDataHandler>();

    public interface ConnectionMonitor {
        public void onDisconnected(LinkdConn c, int reason);
    }

    /**
     * The manager serves as both the source of login state and the disconnect monitor. The TCP
     * channel is given the exchange-key response URI, while the UDP channel is given 0.
     */
    public LinkdConn(Context context, InetSocketAddress sockAddr, boolean isTcp,
                     LinkdManager linkdMgr, ScreenMonitor screenMonitor) {
        Log.v(TAG, "new LinkdClient("+sockAddr+", "+isTcp+")");
        mContext = context;
        mLinkdManager = linkdMgr;
        mConnMonitor = linkdMgr;
        mScreenMonitor = screenMonitor;
        mIsTcp = isTcp;
        if (isTcp) {
            mChannel = AbstractChannel.createTCPChannel(
                    sockAddr, null, IProtoHelper.PExchangeKeyResURI, this);
        } else {
            mChannel = AbstractChannel.createUDPChannel(sockAddr, 0, this);
        }
    }

    public boolean isTcp() {
        return mIsTcp;
    }

    /**
     * callback from the channel
     */
    @Override
    public void onConnected() {
        Log.v(TAG, "onConnected");
        // Login stage 1 starts as soon as the transport is up. False means nothing was sent,
        // because the cookie was empty or the send failed, and the link is closed as a network
        // error.
        if (!prepareLogin(mCookie)) {
            Log.e(TAG, "linkd conn login failed.");
            close(YYError.E_NETWORK);
        }
    }

    @Override
    public void onError() {
        Log.v(TAG, "onError");
        close(YYError.E_NETWORK);
    }

    @Override
    public void onData(ByteBuffer bb) {
        // Any incoming packet counts as proof of liveness, so the unanswered-ping counter is reset
        // before dispatch.
        mPingCount.set(0);
        int uri = IProtoHelper.peekUri(bb);
        Log.v(TAG, "onData uri=" + uri + ", len=" +bb.limit());
        UriDataHandler h = mUriHandlers.get(uri);
        if (h != null) {
            h.onData(uri, bb, true);
        } else {
            mLinkdManager.onData(uri, bb, true);
        }
    }

    private void notifyDisconnect(final int reason) {
        YYDebug.dumpStack(TAG, this);
        // The monitor is called on the Daemon handler rather than inline, and its null check
        // happens when the posted task runs.
        Daemon.handler().post(new Runnable(){
            @Override
            public void run() {
                if (mConnMonitor != null) {
                    mConnMonitor.onDisconnected(LinkdConn.this, reason);
                }
            }
        });
    }

    private void notifyLoginSucceed(final int res) {
        // The flag and timeout removal take effect at once on the calling thread; only the
        // listener callback is deferred to the Daemon handler.
        mIsConnected = true;
        stopLoginTimeoutCheck();
        Daemon.handler().post(new Runnable(){
            @Override
            public void run() {
                if (mConnectResultListener != null) {
                    try {
                        mConnectResultListener.onOpSuccess();
                        mConnectResultListener = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void notifyLoginFailed(final int res) {
        mIsConnected = false;
        stopLoginTimeoutCheck();
        Daemon.handler().post(new Runnable(){
            @Override
            public void run() {
                if (mConnectResultListener != null) {
                    try {
                        mConnectResultListener.onOpFailed(res);
                        mConnectResultListener = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public boolean connect(byte[] cookie, IResultListener l) {
        mCookie = cookie;
        mConnectResultListener = l;
        // Handlers are registered before the channel connects, so the first replies are routed
        // here instead of to the manager.
        regUriHandler(IProtoHelper.PCS_PrepareLoginLinkdResURI, this);
        regUriHandler(IProtoHelper.PCS_LoginLinkdResURI, this);
        regUriHandler(IProtoHelper.PCS_GlobalKickURI, this);
        regUriHandler(IProtoHelper.PSC_PingCheckConnURI, this);
        startLoginTimeoutCheck();
        // This returns only the channel's connect result; the login outcome arrives later through
        // the listener.
        return mChannel.connect();
    }

    private void startLoginTimeoutCheck() {
        Daemon.handler().postDelayed(mLoginTimeoutTask,
                SDKTimeouts.TCP_CONN_TIMEOUT + SDKTimeouts.IP_READ_TIMEOUT * 2);
    }

    private void stopLoginTimeoutCheck() {
        Daemon.handler().removeCallbacks(mLoginTimeoutTask);
    }

    private boolean prepareLogin(byte[] cookie) {
        boolean sent = false;
        // A null or empty cookie returns false without sending anything, so onConnected closes the
        // link.
        if (cookie != null && cookie.length > 0) {
            SDKUserData userData = mLinkdManager.getUserData();
            PCS_PrepareLoginLinkd prepareLogin = new PCS_PrepareLoginLinkd();
            prepareLogin.uid = userData.uid;
            prepareLogin.cookie = userData.cookie;
            prepareLogin.secret = userData.appSecret;
            prepareLogin.userName = userData.name;
            prepareLogin.deviceId = DeviceId.get(mContext);

            // The client version field is composed from the current network type, mapped to the
            // client's network-type codes.
            int netType = ClientVerUtil.utilNetTypeToClientNetType(Utils.getMyNetworkType(mContext));
            prepareLogin.userFlag = ClientVerUtil.composeClientVer(netType);
            // Status is 7 while the manager reports sleep mode and 0 otherwise.
            if (mLinkdManager.isInSleepMode()) {
                prepareLogin.status = 7;
            } else {
                prepareLogin.status = 0;
            }
            Log.d(TAG, prepareLogin.toString());
            sent = send(IProtoHelper.protoToByteBuffer(
                    IProtoHelper.PCS_PrepareLoginLinkdURI, prepareLogin));
        } else {
            Log.e(TAG, "cannot prepareLogin with empty login");
        }
        return sent;
    }

    /**
     * stage 2: send PCS_LoginLinkd
     */
    private boolean login() {
        Log.d(TAG, "logining send PCS_LoginLinkd");
        PCS_LoginLinkd login = new PCS_LoginLinkd();
        return send(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_LoginLinkdURI, login));
    }

    private void incPingCount() {
        if (mPingCount.incrementAndGet() > mPingCountLimit) {
            Log.i(TAG, "incPingCount mismatch");
            YYDebug.logfile(TAG, "close linkd conn as ping not balance.");
            close(YYError.E_NETWORK);
        }
    }

    public void startActivePing() {
        // Packets on the ping URI are consumed here instead of reaching the manager. onData(int,
        // ...) has no branch for this URI, so their only effect is resetting the ping counter. The
        // first ping is sent immediately.
        regUriHandler(IProtoHelper.PCS_PingImLinkdReqURI, this);
        Daemon.handler().post(mPingTask);
    }

    public void stopActivePing() {
        Daemon.handler().removeCallbacks(mPingTask);
    }

    public void startPushPing() {
        KeepAliveUtil.startKeepAlives(mContext);
    }

    public void stopPushPing() {
        KeepAliveUtil.stopKeepAlives(mContext);
    }

    public void replyPingResToImLinkd() {
        // Answers the server's connection-check packet with the user's uid.
        PSC_PingResCheckConn reply = new PSC_PingResCheckConn();
        reply.m_uid = mLinkdManager.getUserData().uid;
        send(IProtoHelper.protoToByteBuffer(
                IProtoHelper.PSC_PingResCheckConnURI, reply));
    }

    /* UriDataHandler */
    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        // Stage 1 reply: on success, login stage 2 is sent and this returns. A non-success code, a
        // failed send or unparsable data all fall through to report SERVER_REJECT to the listener.
        if (uri == IProtoHelper.PCS_PrepareLoginLinkdResURI) {
            if (hasHead) {
            	IProtoHelper.skipHeader(data);
            }
            PCS_PrepareLoginLinkdRes res = new PCS_PrepareLoginLinkdRes();
            try {
                res.unmarshall(data);
                Log.d(TAG, res.toString());
                if (res.res == LoginResCode.SUCCESS && login()) {
                    return;
                }
            } catch (InvalidProtocolData e) {
                e.printStackTrace();
            }
            notifyLoginFailed(YYError.SERVER_REJECT);
        } else if (uri == IProtoHelper.PCS_LoginLinkdResURI) {
            PCS_LoginLinkdRes res = new PCS_LoginLinkdRes();
            if (hasHead) {
            	IProtoHelper.skipHeader(data);
            }
            res.unmarshall(data);
            Log.d(TAG, res.toString());
            if (res.res == LoginResCode.SUCCESS.intValue()) {
                notifyLoginSucceed(YYError.RES_SUCCESS);
            } else {
                close(YYError.SERVER_REJECT);
            }
        } else if (uri == IProtoHelper.PCS_ImKickURI) {
            close(YYError.IM_KICK);
        } else if (uri == IProtoHelper.PCS_GlobalKickURI) {
            close(YYError.GLOBAL_KICK);
        } else if (uri == IProtoHelper.PSC_PingCheckConnURI) {
            replyPingResToImLinkd();
        }
    }

    /**
     * Timers and pings are cancelled before the channel closes, so none fires on a closed channel.
     * mIsConnected is read before it is cleared, so a live link reports a disconnect and a pending
     * one reports a login failure.
     */
    public void close(int reason) {
        stopActivePing();
        stopPushPing();
        stopLoginTimeoutCheck();
        mChannel.close();
        mUriHandlers.clear();
        if (mIsConnected) {
            notifyDisconnect(reason);
        } else {
            notifyLoginFailed(reason);
        }
        mIsConnected = false;
    }

    public boolean send(ByteBuffer data) {
        return mChannel.sendData(data);
    }

    private void regUriHandler(int uri, UriDataHandler h) {
        mUriHandlers.put(uri, h);
    }

    /**
     * In sleep mode, pinging is handed to the push keep-alive; otherwise the in-process ping task
     * runs. Each branch stops the other mechanism first.
     */
    public void switchMode() {
        boolean isPushMode = mLinkdManager.isInSleepMode();
        if (isPushMode) {
            stopActivePing();
            startPushPing();
        } else {
            stopPushPing();
            startActivePing();
        }
    }
}
