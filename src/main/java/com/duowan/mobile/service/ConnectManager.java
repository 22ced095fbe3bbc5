/*
 * Ties a single DataChannel, a LoginManager and the connect-protocol parser into one process-wide
 * connection controller. start() registers it with YService as both proto parser and handler,
 * starts login and account management, and then picks either an automatic user login from stored
 * LoginInfo or a guest login. stop() reverses this. Channel events (network up, link broken)
 * trigger relogin or disconnect. Outgoing requests built by ConnectProtoNative or LoginProto all
 * leave through writeProto on the channel. Incoming transmit-data notifications fan out to
 * listeners registered per TransmitType. The mStarted flag gates start, stop and the event
 * callbacks.
 */
package com.duowan.mobile.service;

import android.util.Log;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.connection.ProxyProtoProcessor;
import com.duowan.mobile.connection.YYConnector;
import com.duowan.mobile.framework.LoginConfig;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.LoginManager;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ITransmitDataListener;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectManager implements DataChannel.EventListener, IProtoHandler, IProtoParser {

    /**
     * Created eagerly with the class; getInstance is package-private, so only classes in this
     * package reach it directly.
     */
    private static final ConnectManager sInstance = new ConnectManager();
    static ConnectManager getInstance() { return sInstance; }

    private ConnectManager() {}

    /**
     * The channel reports its events back to this object, and its proto processor is also built
     * around this object.
     */
    private final DataChannel mChannel = new DataChannel(this, new YYConnector(), new ProxyProtoProcessor(this));
    private final LoginManager mLogin = new LoginManager(this);
    private final ConnectProtoParser mConnectParser = new ConnectProtoParser();
    /**
     * Stays false until start() wins the compare-and-set; channel callbacks do nothing while it is
     * false.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean();

    /**
     * The wrapper's equality looks only at the listener, so adding the same listener again under
     * another type leaves the set unchanged and the first type stays in effect.
     */
    public void addTransDataListener(ConnectProtoParser.TransmitType type, ITransmitDataListener listener) {
        mTransSet.add(new TransListenerWrap(type, listener));
    }

    /**
     * Delivers the notification to each registered listener whose type equals notify.type,
     * compared with ==.
     */
    public void onTransData(ConnectProtoParser.TransmitDataNotify notify) {
        for (TransListenerWrap wrap : mTransSet) {
            if (wrap.type == notify.type)
                wrap.listener.onTransmitDataRecved(notify);
        }
    }

    /**
     * A wrapper with a null type still matches the stored one, because equals and hashCode ignore
     * the type.
     */
    public void removeTransDataListener(ITransmitDataListener listener) {
        mTransSet.remove(new TransListenerWrap(null, listener));
    }

    /**
     * The reply comes back through onProto as GET_TICKET_ACK and is posted as event 11.
     */
    public void getUserTicket(int uid, int appId) {
        final byte[] proto = ConnectProtoNative.toGetTicketReq(uid, appId);
        writeProto(proto);
    }

    public void updatePushIdEvent(String pushId, ConnectProtoParser.PushIdType type) {
        writeProto(ConnectProtoNative.toUpdatePushIdEvent(pushId, type));
    }

    public DataChannel getDataChannel() { return mChannel; }
    public boolean onLoginProto(IProto proto) { return mLogin.onLoginProto(proto); }

    public void start() {
        YLog.debug("login", "ConnectManager.start, mStarted = %b", mStarted.get());
        // Repeated start() calls are no-ops until stop() resets the flag.
        if (mStarted.compareAndSet(false, true)) {
            YService.addProtoParser(this);
            YService.addProtoHandler(this);

            mLogin.start();
            AccountManager.getInstance().start();
            // A failure to set the log path is only logged and does not stop the rest of start().
            try {
                ConnectProtoNative.initLogPath(ServiceConfig.getInstance().getLogPathConfig().getUELogPath(BasicFileUtils.getRootDir()));
            } catch (Exception e) {
                YLog.error(this, "ConnectManager.start fail, %s", e);
            }

            LoginConfig cfg = ServiceConfig.getInstance().getLoginConfig();
            LoginInfo loginInfo = LoginInfo.getInstance();
            // When auto login applies but the stored password is invalid, nothing is sent, and the
            // guest branch is not tried either. Guest login happens only if this is a guest
            // session or auto login is off, and guest is enabled.
            if (!isGuestLogin() && cfg.isAutoLoginEnabled()) {
                if (loginInfo.isPasswordValid()) {
                    final LoginRequest lr = new LoginRequest(AccountType.UserAuto, loginInfo.getUsername(), loginInfo.getPassword());
                    lr.setLoginState(loginInfo.getLoginState());
                    lr.setOpenId(loginInfo.getOpenId());
                    Log.i("logintrace", "ConnectManager.start user login, name = " + lr.getUsername());
                    mLogin.login(lr);
                } else {
                    YLog.info(this, "ConnectManager.start, password of %s is invalid", loginInfo.getUsername());
                }
            } else if (cfg.isGuestEnabled()) {
                Log.i("logintrace", "ConnectManager.start guest login");
                mLogin.login(LoginRequest.GUEST_REQ);
            }
        }
    }

    public void stop() {
        // Logs out while the channel is still open, then closes it and unregisters from YService
        // before stopping the login and account managers.
        if (mStarted.compareAndSet(true, false)) {
            mLogin.logout();
            mChannel.close();
            YService.removeProtoHandler(this);
            YService.removeProtoParser(this);
            mLogin.stop();
            AccountManager.getInstance().stop();
        }
    }

    //part of DataChannel.EventListener
    @Override public void onNetworkConnected() {
        // Reconnects by relogin only after start() and only if the channel is not already online.
        if (mStarted.get() && !mChannel.isOnline()) {
            mLogin.relogin();
        }
    }

    //---- part of DataChannel.EventListener ----
    @Override public void onBroken() {
        if (mStarted.get()) {
            // Event 8 is posted on every break while started, before choosing the recovery path.
            // With no network the channel is disconnected; otherwise a relogin is started.
            EventNotifyCenter.notifyEvent(ConnectManager.class, 8);
            if (!NetworkUtils.isNetworkAvailable()) {
                YLog.warn(this, "DataChannel broken, network is unavailable, disconnect");
                disconnect();
            } else {
                YLog.warn(this, "DataChannel broken, network is available, try relogin");
                mLogin.relogin();
            }
        }
    }

    @Override public void onDisconnect() {
    }

    @Override public void onConnect(boolean updateState) {
    }

    public boolean connect() {
        // Cancels any login in progress before opening the channel.
        mLogin.stopLogin();
        return mChannel.connect();
    }

    public void disconnect() {
        mLogin.stopLogin();
        // onDisconnect is empty here and is called only when the channel was actually connected.
        if (mChannel.isConnected()) {
            mChannel.disconnect();
            onDisconnect();
        }
    }

    public void changeLoginState(BaseNativeParser.UserStateDetail state) {
        mLogin.changeLoginState(state);
    }

    public void notifyOnlineStatus(BaseNativeParser.UserStateDetail state) {
        byte[] proto = LoginProto.toNotifyOnlineStatusReq(state);
        writeProto(proto);
    }

    public void sendImageCodeAck(String key, String code, String ftoken) {
        byte[] proto = LoginProto.toImageCodeAck(key, code, ftoken);
        writeProto(proto);
    }

    public void sendDKey(int appid, int seq) {
        byte[] proto = LoginProto.toCheckDkeyAck(appid, seq);
        writeProto(proto);
    }

    public InetSocketAddress getCurrentAddr() {
        return mChannel.getRemoteAddress();
    }

    /**
     * Sends a heartbeat only when connected and the time since the last read has reached the
     * channel's interval. For example, with an interval of 30000 ms and the last read 31000 ms
     * ago, a request is written and true is returned. The result reflects that a write was
     * attempted, not whether writeProto succeeded.
     */
    public boolean checkHeartBeat(long lastReadTime) {
        boolean sent = false;
        final long now = System.currentTimeMillis();
        final long diff = now - lastReadTime;
        YLog.verbose(this, "Checking heart beat, elapsed: %d", diff);
        if (mChannel.isConnected() && (diff >= mChannel.getHeartBeatInterval())) {
            YLog.debug(this, "Sending heart beat");
            writeProto(ConnectProtoNative.toHeartBeatReq());
            sent = true;
        }
        return sent;
    }

    public void login(LoginRequest req) {
        // A null request is ignored, and a guest request is rejected with a warning when guest
        // login is disabled.
        if (req != null) {
            final AccountType type = req.getLoginType();
            if (type == AccountType.Guest && !ServiceConfig.getInstance().getLoginConfig().isGuestEnabled()) {
                YLog.warn(this, "Guest is disabled but receive a request for guest login");
            } else {
                mLogin.login(req);
            }
        }
    }

    public void relogin() {
        mLogin.relogin();
    }

    /**
     * Uses AccountType.User rather than UserAuto and the stored credentials. It disconnects first,
     * which also stops any running login, before starting the new one.
     */
    public void forceRelogin() {
        final LoginInfo loginInfo = LoginInfo.getInstance();
        final LoginRequest lr = new LoginRequest(AccountType.User, loginInfo.getUsername(), loginInfo.getPassword());
        lr.setLoginState(loginInfo.getLoginState());
        lr.setOpenId(loginInfo.getOpenId());
        disconnect();
        mLogin.login(lr);
    }

    public void logout() {
        mLogin.logout();
        // Event 12 is posted after the login manager has logged out.
        EventNotifyCenter.notifyEvent(ConnectManager.class, 12);
    }

    public void stopLogin() {
        mLogin.stopLogin();
    }

    public boolean isKickOut() {
        return mLogin.isKickOut();
    }

    /**
     * Unlike start(), this ignores whether the current session is a guest one.
     */
    public boolean canAutoLogin() {
        LoginConfig cfg = ServiceConfig.getInstance().getLoginConfig();
        return cfg.isAutoLoginEnabled() && LoginInfo.getInstance().isPasswordValid();
    }


    public boolean isLoginRunning() {
        return mLogin.isRunning();
    }

    public boolean isConnected() {
        return mChannel.isConnected();
    }

    public boolean isConnecting() {
        return mChannel.isConnecting();
    }

    public boolean isOnline() {
        return mChannel.isOnline();
    }

    public void setOnline(boolean online) {
        mChannel.setOnline(online);
    }

    public boolean writeTransProto(ConnectProtoParser.TransmitType transType, byte[] data) {
        return writeTransProto(transType.value(), data);
    }

    public boolean writeTransProto(ConnectProtoParser.TransmitType transType, byte[] data, int session) {
        return writeTransProto(transType.value(), data, session);
    }

    public boolean writeTransProto(int transType, byte[] data) {
        // The overloads without a session pass session 0.
        final byte[] transProto = ConnectProtoNative.toTransmitDataSend(transType, data, 0);
        return mChannel.writeProto(transProto);
    }

    public boolean writeTransProto(int transType, byte[] data, int session) {
        final byte[] transProto = ConnectProtoNative.toTransmitDataSend(transType, data, session);
        return mChannel.writeProto(transProto);
    }

    public boolean writeProto(byte[] data) { return mChannel.writeProto(data); }

    public boolean writeProto(byte[] data, String uri) { return mChannel.writeProto(data, uri); }

    /**
     * Type None counts as guest only when the account manager holds zero accounts. Guest is true,
     * and every other type is false.
     */
    public boolean isGuestLogin() {
        boolean result = true;
        AccountType type = mLogin.getLoginType();
        switch (type) {
            case None:
                // no login yet: treated as guest only when no account is stored
                result = AccountManager.getInstance().getTotalCount() == 0;
                break;
            case Guest:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Guest uids fall in two inclusive ranges: 2140000000 up to Integer.MAX_VALUE, and 2125499900
     * to 2126499900.
     */
    public final static int GUEST_UID_MAX = Integer.MAX_VALUE;
    public final static int GUEST_UID_MIN = 2140000000;

    public final static int GUEST_UID_MAX2 = 2126499900;
    public final static int GUEST_UID_MIN2 = 2125499900;

    /**
     * Example: 2126499900 and 2140000000 are guest uids, while 2125499899 and 2139999999 are not.
     */
    public static boolean isGuestUid(int uid) {
        return (uid >= GUEST_UID_MIN && uid <= GUEST_UID_MAX) ||
                (uid >= GUEST_UID_MIN2 && uid <= GUEST_UID_MAX2);
    }


    /**
     * Pairs a listener with the transmit type it wants. Equality is listener identity only, and
     * hashCode uses the listener's hash, so identical listeners always hash alike.
     */
    private static class TransListenerWrap {
        public final ConnectProtoParser.TransmitType type;
        public final ITransmitDataListener listener;
        public TransListenerWrap(ConnectProtoParser.TransmitType type, ITransmitDataListener listener) {
            this.type = type;
            this.listener = listener;
        }
        @Override public boolean equals(final Object obj) {
            boolean b = false;
            if (obj != null && obj instanceof TransListenerWrap) {
                TransListenerWrap wrap = (TransListenerWrap) obj;
                b = listener == wrap.listener;
            }
            return b;
        }
        @Override public int hashCode() {
            return (listener != null) ? listener.hashCode() : 0;
        }
    }

    //---- part of IProtoParser ----
    @Override public IProto parseProto(byte[] data) {
        return mConnectParser.doDataParser(data);
    }

    //---- part of IProtoHandler ----
    @Override public void onProto(IProto proto) {
        // Only the ticket acknowledgement is handled here; all other protos passed to this handler
        // are ignored.
        if (proto.getUri() == ConnectProtoParser.YYConnectProto.Type.GET_TICKET_ACK) {
            EventNotifyCenter.notifyEvent(ConnectManager.class, 11, proto);
        }
    }

    /**
     * Copy-on-write, so onTransData iterates over a snapshot while listeners are added or removed
     * from other threads without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<TransListenerWrap> mTransSet = new CopyOnWriteArraySet<TransListenerWrap>();
}
