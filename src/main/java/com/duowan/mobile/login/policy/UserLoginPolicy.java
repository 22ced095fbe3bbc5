/*
 * Logs in with the username and password the user gave. sendLoginProto stores the request and
 * writes it. onLoginProto then reads the login ack, or relays an image code or dkey check request
 * with a WAIT report. No retry is made here; on failure nextPolicy hands over to a fresh
 * ReloginPolicy. Results that stop the login mark the stored password invalid, which also stops
 * any later relogin.
 */
package com.duowan.mobile.login.policy;

import android.content.Context;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginInfoHelper;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StatTool;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicReference;

public class UserLoginPolicy extends BaseLoginPolicy {

    /**
     * Set by sendLoginProto; a login ack is processed only once this is set, and stats read its
     * username.
     */
    private AtomicReference<LoginRequest> mRequest = new AtomicReference<>();

    @Override
    public AccountType getLoginType() {
        return AccountType.User;
    }

    @Override
    public int getBeginMsg() {
        return 0;
    }

    @Override
    public int getEndMsg() {
        return 1;
    }

    @Override
    protected boolean isRetryAfterFail() {
        // With no retry after failure, canRetry returns false before it reads the count.
        return false;
    }

    @Override
    protected int getMaxRetryCount() {
        return 0;
    }

    @Override
    public ILoginPolicy nextPolicy() {
        // A new instance each time, so relogin starts with zeroed counters and delays.
        return new ReloginPolicy();
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        String userName = lr.getUsername();
        YLog.debug(this, "LoginManager.UserLoginTask begin, name = %s", userName);
        // lr must be a LoginRequest, or the cast throws.
        sendLoginProto((LoginRequest) lr);
    }

    protected void sendLoginProto(LoginRequest req) {
        // Stored before writing, so a fast ack already finds the request.
        mRequest.set(req);

        Context c = ServiceConfig.getInstance().context();
        byte[] proto = LoginProto.toLoginReq(
                req.getUsername(),
                req.getPassword(),
                BasicUtils.getImei(),
                NetworkUtils.getNetworkType(c),
                ServiceConfig.getInstance().isBuddyListIgnored(),
                ServiceConfig.getInstance().isVideoEnabled(),
                req.getLoginState().value(),
                req.getOpenId());
        mConn.writeProto(proto);

        YLog.debug(BaseLoginPolicy.TAG, "UserLoginPolicy.writeLoginProto, name = %s", req.getUsername());
    }

    @Override
    public boolean onLoginProto(IProto proto) {
        boolean handled = true;
        LoginRequest request = mRequest.get();
        // If no request is stored, a LOGIN_ACK falls through the other URI checks and ends up
        // unhandled.
        if ((proto.getUri() == LoginProtoParser.YYLoginProto.Type.LOGIN_ACK) && (request != null)) {
            LoginProtoParser.LoginAck ack = (LoginProtoParser.LoginAck) proto;
            YLog.info(BaseLoginPolicy.TAG, "UserLoginPolicy.onLoginProto");
            LoginInfoHelper.setLoginInfo(mConn, ack, request);
            ProtoOperation op = ProtoOperation.END;
            // END on success, PROXY_OUT_OF_DATE or a stopping result; RETRY for any other result.
            if (!((ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS) ||
                (ack.result == LoginProtoParser.LoginAckResult.PROXY_OUT_OF_DATE) ||
                stopLoginForUser(ack.result))) {
                op = ProtoOperation.RETRY;
            }
            reportProto(ack.result, op);
        }
        else if(proto.getUri() == LoginProtoParser.YYLoginProto.Type.IMAGE_CODE_REQ){
            YLog.info(BaseLoginPolicy.TAG, "UserLoginPolicy.onLoginProto, handle image code");
            LoginProtoParser.ImageCodeReq codeReq = (LoginProtoParser.ImageCodeReq) proto;
            // The login pauses with WAIT while the image code request goes out to event listeners.
            reportProto(LoginProtoParser.LoginAckResult.IMAGE_CODE_REQ, ProtoOperation.WAIT);
            EventNotifyCenter.notifyEvent(ConnectManager.class, 10, codeReq);
        }
        else if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.CHECK_DKEY_REQ){
            YLog.info(BaseLoginPolicy.TAG, "UserLoginPolicy.onLoginProto, check deky");
            LoginProtoParser.CheckDkeyReq checkReq = (LoginProtoParser.CheckDkeyReq) proto;
            // Same WAIT pattern for the dkey check, under a different event code.
            reportProto(LoginProtoParser.LoginAckResult.CHECK_DKEY_REQ, ProtoOperation.WAIT);
            EventNotifyCenter.notifyEvent(ConnectManager.class, 13, checkReq);
        } else {
            // An unknown URI returns false.
            handled = false;
        }
        return handled;
    }

    @Override
    public void onLoginBegin(Object context) {
        super.onLoginBegin(context);
        StatTool stats = mStatTool.get();
        if (stats != null) {
            stats.reportBegin(context);
        }
    }

    @Override
    public void onLoginEnd(Object context, LoginResult result) {
        super.onLoginEnd(context, result);
        StatTool stats = mStatTool.get();
        if (stats != null) {
            LoginRequest request = mRequest.get();
            // The username is null if no request was sent in this policy.
            stats.reportEnd(context,
                    request == null ? null : request.getUsername(),
                    LoginInfo.getInstance().getUid(),
                    result);
        }
    }

    /**
     * Each listed result marks the stored password invalid and returns true, so ReloginPolicy
     * stops retrying and sends nothing more; other results return false.
     */
    private boolean stopLoginForUser(LoginProtoParser.LoginAckResult result) {
        boolean stop = false;
        switch (result) {
            // These results mark the password invalid and stop the retries
            case INVALID_REQ:
            case PASSWD_ERROR:
            case USER_NONEXIST:
            case USER_KICK:
            case USER_GLOBALBAN:
            case USER_FREEZE:
            case RETRY_VERIFY:
            case RETRY_FREEZE:
                LoginInfo.getInstance().setPasswordValid(false);
                stop = true;
                break;

            default:
                break;
        }
        return stop;
    }
}
