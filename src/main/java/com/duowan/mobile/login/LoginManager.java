/*
 * Ties the connection layer to the login task scheduler. start registers this object with YService
 * as both proto parser and proto handler, and stop removes both registrations. login and relogin
 * clear the kick-out flag and pass work to a LoginTaskScheduler, which calls back
 * getPolicyByRequest to choose a policy for each account type. Incoming bytes are decoded by a
 * LoginProtoParser, and onProto then acts on them: a login event stops or restarts the login, and
 * a state ack commits the state that changeLoginState sent, which mTempState holds until that ack
 * arrives.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.login.policy.AutoUserLoginPolicy;
import com.duowan.mobile.login.policy.GuestLoginPolicy;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.login.policy.UserLoginPolicy;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LoginManager implements LoginHelper, IProtoHandler, IProtoParser {
    
    private static final String TAG = "login";
    
    private final LoginProtoParser mParser = new LoginProtoParser();
    private final LoginTaskScheduler mScheduler;
    
    private final ConnectManager mConn;
    /**
     * Set to true only by a KICK_OUT login event and cleared by login and by any relogin that is
     * accepted, so isKickOut reports whether the last session ended with a kick-out.
     */
    private final AtomicBoolean mKickOut = new AtomicBoolean();
    /**
     * The state last sent by changeLoginState and not yet acknowledged. If two changes go out
     * before an ack, only the later one is kept.
     */
    private AtomicReference<BaseNativeParser.UserStateDetail> mTempState = new AtomicReference<BaseNativeParser.UserStateDetail>();
    
    static {
        // Loads the native library once, when the class is first used, before any instance can
        // send or parse protos.
        YService.loadLibrary("yylogin");
    }
    
    public LoginManager(ConnectManager conn) {
        mConn = conn;
        // The scheduler receives this object as its LoginHelper, so every login it starts gets its
        // policy from getPolicyByRequest below.
        mScheduler = new LoginTaskScheduler(this, conn.getDataChannel());
    }
    
    public void start() {
        YService.addProtoParser(this);
        YService.addProtoHandler(this);
    }
    
    public void stop() {
        YService.removeProtoParser(this);
        YService.removeProtoHandler(this);
    }
    
    public void login(LoginRequest lr) {
        // Cleared before scheduling, so a kick-out from the previous session is no longer reported
        // once a new login begins.
        mKickOut.set(false);
        
        mScheduler.login(lr);
    }
    
    public void stopLogin() {
        // The guard leaves an idle scheduler untouched, including its network listener
        // registration and run flag.
        if (mScheduler.isRunning()) {
            mScheduler.stopLogin();
        }
    }

    public void relogin() {
        // onProto marks the password invalid for every login event except SERVER_BROKEN, so
        // server-ended sessions are not silently restored by relogin.
        if (LoginInfo.getInstance().isPasswordValid()) {
            mKickOut.set(false);
            mScheduler.relogin();
        } else {
            YLog.info(TAG, "account is invalid, ignore relogin request");
        }
    }
    
    public AccountType getLoginType() {
        return mScheduler.getLoginType();
    }
    
    public boolean isRunning() {
        return mScheduler.isRunning();
    }
    
    public boolean isKickOut() {
        return mKickOut.get();
    }
    
    public void changeLoginState(BaseNativeParser.UserStateDetail state) {
        LoginRequest lr = (LoginRequest) mScheduler.getLoginRequest();
        // The change is sent only while online with a non-guest request. Otherwise it is dropped
        // and mTempState is left unchanged.
        if (mConn.isOnline() && lr != null && lr.getLoginType() != AccountType.Guest) {
            mTempState.set(state);
            mConn.writeProto(LoginProto.toSetMyStateReq(state));
        }
    }
    
    public void logout() {
        // The scheduler is cleaned first, so no login task is still running or resumable when the
        // logout request goes out and the connection is marked offline.
        mScheduler.clean();
        
        mConn.writeProto(LoginProto.toLogoutReq());
        mConn.setOnline(false);
        YService.getInstance().syncLogoutForModels();
    }
    
    @Override
    public IProto parseProto(byte[] data) {
        return mParser.doDataParser(data);
    }

    public boolean onLoginProto(IProto proto) {
        return mScheduler.onLoginProto(proto);
    }
    
    @Override
    public void onProto(IProto proto) {
        if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.LOGIN_EVENT) {
            // Any login event first stops the current login. SERVER_BROKEN then goes through
            // relogin, which still requires a valid password; every other event tears the session
            // down.
            mScheduler.stopLogin();
            LoginProtoParser.LoginEvent event = (LoginProtoParser.LoginEvent) proto;
            if (event.event == LoginProtoParser.LoginAckResult.SERVER_BROKEN) {
                relogin();
            } else {
                mScheduler.clean();
                mConn.logout();
                if (event.event == LoginProtoParser.LoginAckResult.KICK_OUT) {
                    mKickOut.set(true);
                }
                // With the password marked invalid, later relogin calls are ignored until it is
                // set valid again.
                LoginInfo.getInstance().setPasswordValid(false);
                YLog.info(TAG, "LoginEventHandler.onProto, event = %s", event.event);
                EventNotifyCenter.notifyEvent(ConnectManager.class, 7, event.event, event.kick_note);
            }
        } else if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.SET_MY_STATE_ACK) {
            LoginProtoParser.SetMyStateAck ack = (LoginProtoParser.SetMyStateAck) proto;
            LoginRequest lr = (LoginRequest) mScheduler.getLoginRequest();
            // The state reported by default is the request's current one, or null when there is no
            // request.
            BaseNativeParser.UserStateDetail loginState = lr != null ? lr.getLoginState() : null;
            // getAndSet consumes the pending state, so each ack applies at most one change,
            // whether or not it succeeded.
            BaseNativeParser.UserStateDetail pending = mTempState.getAndSet(null);
            // Example: the request is at STATE_ONLINE and changeLoginState(X) is sent. A SUCCESS
            // ack stores X in the request and in LoginInfo and reports X. Any other result
            // discards X and reports STATE_ONLINE.
            if (ack.result == LoginProtoParser.SetMyStateAck.Result.SUCCESS) {
                if (pending != null) {
                    loginState = pending;
                    if (lr != null) {
                        lr.setLoginState(loginState);
                    }
                    LoginInfo.getInstance().setLoginState(loginState);
                }
            }
            EventNotifyCenter.notifyEvent(ConnectManager.class, 9, loginState);
        }
    }
    
    @Override
    public ILoginPolicy getPolicyByRequest(BaseLoginRequest lr) {
        ILoginPolicy policy = null;
        AccountType type = lr.getLoginType();
        switch (type) {
            case Guest:
                policy = new GuestLoginPolicy();
                break;
            case User:
            case ThirdParty:
                policy = new UserLoginPolicy();
                break;
            case UserAuto:
            case ThirdPartyAuto:
                policy = new AutoUserLoginPolicy();
                break;
            default:
                break;
        }
        return policy;
    }
    
}
