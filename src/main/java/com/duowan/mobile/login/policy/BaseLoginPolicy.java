/*
 * Shared base for the guest, user and relogin policies: it sends login begin, end and connect
 * events through EventNotifyCenter, keeps a StatTool only while a login is in progress, and counts
 * connect attempts. reportBegin must run before the connect and login callbacks, or they find no
 * StatTool and skip statistics; after reportEnd those calls are skipped again. Results cross
 * between LoginResult and LoginProtoParser.LoginAckResult by enum position, in both directions.
 * Subclasses supply the message codes, write the request and read the server's reply.
 */
package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.StatTool;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseLoginPolicy extends ILoginPolicy {
    protected static final String TAG = "login";

    /**
     * Fetched once when the policy is built; subclasses write their login requests through this
     * connection.
     */
    protected final ConnectManager mConn = YService.getConnectManager();
    /**
     * Null outside a reportBegin/reportEnd pair, so every statistics call checks it first.
     */
    protected final AtomicReference<StatTool> mStatTool = new AtomicReference<>();

    /**
     * Counts connect callbacks since the last successful connect; two failures then a success
     * report counts 1, 2 and 3, then the counter is zeroed.
     */
    private final AtomicInteger mConnCount = new AtomicInteger();

    @Override
    public void reportBegin() {
        mStatTool.set(new StatTool());
        YLog.info(TAG, "login begin for %s", getLoginType());
        // The begin event carries no ack result, only the message code.
        EventNotifyCenter.notifyEvent(ConnectManager.class, getBeginMsg(), (LoginProtoParser.LoginAckResult) null);
    }

    @Override
    public void reportEnd(LoginResult result) {
        mStatTool.set(null);
        // Converted so listeners of the end event get the protocol enum; a null result becomes
        // INVALID_REQ.
        LoginProtoParser.LoginAckResult ret = convertLoginResult(result);
        YLog.info(TAG, "login end for %s, result = %s", getLoginType(), ret);
        EventNotifyCenter.notifyEvent(ConnectManager.class, getEndMsg(), ret);
    }

    @Override
    protected int getMaxRetryCount() {
        // INFINITE makes canRetry skip the count check once isRetryAfterFail allows retrying.
        return INFINITE;
    }

    /**
     * Converts the server result, then lets ILoginPolicy.reportProto pass it to the proto
     * listener, if one is set.
     */
    protected void reportProto(LoginProtoParser.LoginAckResult result, ProtoOperation op) {
        reportProto(convertLoginAckResult(result), op);
    }

    @Override
    public void onConnect(boolean connected, long connectTime) {
        int count = mConnCount.incrementAndGet();
        StatTool stats = mStatTool.get();
        if (stats != null) {
            stats.onConnect(connected, connectTime);
        }
        EventNotifyCenter.notifyEvent(ConnectManager.class, 
                14, getLoginType(), count, connected, connectTime);
        // Zeroed only after notifying, so the successful attempt still reports its own count.
        if (connected) {
            mConnCount.set(0);
        }
    }

    @Override
    public void onWaitNetwork() {
        EventNotifyCenter.notifyEvent(ConnectManager.class, 15);
    }

    @Override
    public void onBreakPreviousLink() {
        // The client is marked offline before the models log out.
        YService.getConnectManager().setOnline(false);
        YService.getInstance().syncLogoutForModels();
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) { }

    @Override
    public void onLoginBegin(Object context) {
        EventNotifyCenter.notifyEvent(ConnectManager.class, 
                16, context);
    }

    @Override
    public void onLoginEnd(Object context, LoginResult result) {
        EventNotifyCenter.notifyEvent(ConnectManager.class, 
                17, context);
    }

    /**
     * @return Code of the message sent before login
     */
    protected abstract int getBeginMsg();

    /**
     * @return Code of the message sent at the end of login, which will be notified with 
     * the login result
     */
    protected abstract int getEndMsg();

    /**
     * Maps by ordinal, so both enums must list matching constants in the same order: a
     * LoginAckResult at position 3 becomes the LoginResult at position 3. Null or a position past
     * the end yields INVALID_REQ.
     */
    private LoginResult convertLoginAckResult(LoginProtoParser.LoginAckResult result) {
        if (null != result) {
            LoginResult[] results = LoginResult.values();
            if (result.ordinal() < results.length) {
                return results[result.ordinal()];
            }

            YLog.warn(this, "LoginAckResult %s has no counterpart in LoginResult", result);
        }

        return LoginResult.INVALID_REQ;
    }

    /**
     * Mirror of convertLoginAckResult, with the same ordinal rule and the same INVALID_REQ
     * fallback.
     */
    private LoginProtoParser.LoginAckResult convertLoginResult(LoginResult result) {
        if (null != result) {
            LoginProtoParser.LoginAckResult[] results = LoginProtoParser.LoginAckResult.values();
            if (result.ordinal() < results.length) {
                return results[result.ordinal()];
            }

            YLog.warn(this, "LoginResult %s has no counterpart in LoginAckResult", result);
        }

        return LoginProtoParser.LoginAckResult.INVALID_REQ;
    }
}
