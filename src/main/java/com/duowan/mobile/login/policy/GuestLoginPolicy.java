/*
 * Logs in as a guest, identified by the device IMEI and network type, and keeps retrying.
 * writeLoginProto sends the request through the shared connection. onLoginProto accepts only the
 * guest ack: it stores the login info, then reports END for success or PROXY_OUT_OF_DATE and RETRY
 * for anything else. nextPolicy returns this same object, so its counters carry over between
 * attempts. The begin and end callbacks also feed the StatTool that exists during a login.
 */
package com.duowan.mobile.login.policy;

import android.content.Context;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginInfoHelper;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.parser.LoginProto;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.BasicUtils;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.StatTool;
import com.duowan.mobile.utils.YLog;

public class GuestLoginPolicy extends BaseLoginPolicy {

    @Override
    public AccountType getLoginType() {
        return AccountType.Guest;
    }

    @Override
    public int getBeginMsg() {
        return 2;
    }

    @Override
    public int getEndMsg() {
        return 3;
    }

    @Override
    protected boolean isRetryAfterFail() {
        return true;
    }

    @Override
    public ILoginPolicy nextPolicy() {
        // The same instance is reused rather than rebuilt, so retry and reconnect counts persist.
        return this;
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        Context appContext = ServiceConfig.getInstance().context();
        String imei = BasicUtils.getImei();
        String type = NetworkUtils.getNetworkType(appContext);
        // The request holds the IMEI, the current network type and the video flag from
        // ServiceConfig.
        byte[] proto = LoginProto.toGuestLoginReq(
                imei, type, ServiceConfig.getInstance().isVideoEnabled());
        mConn.writeProto(proto);
    }

    @Override
    public boolean onLoginProto(IProto proto) {
        boolean isSuccess = false;
        // Other URIs are left unhandled and return false.
        if (proto.getUri() == LoginProtoParser.YYLoginProto.Type.GUEST_LOGIN_ACK) {
            LoginProtoParser.GuestLoginAck ack = (LoginProtoParser.GuestLoginAck) proto;
            YLog.debug(this, "DoLoginTask.GuestLoginAckHandler.onProto");
            LoginInfoHelper.setLoginInfo(mConn, ack, LoginRequest.GUEST_REQ);
            ProtoOperation op = ProtoOperation.END;
            // stopLoginForGuest returns false for every input, so only these two results end the
            // login.
            isSuccess = ( (ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS) ||
                (ack.result == LoginProtoParser.LoginAckResult.PROXY_OUT_OF_DATE) || stopLoginForGuest(ack.result) );
            if (!isSuccess) {
                op = ProtoOperation.RETRY;
            }
            reportProto(ack.result, op);
            // The return value means the ack was consumed, not that login succeeded; every guest
            // ack returns true.
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void onLoginBegin(Object context) {
        super.onLoginBegin(context);
        StatTool stats = mStatTool.get();
        if (stats != null) {
            // Statistics are recorded only between reportBegin and reportEnd.
            stats.reportBegin(context);
        }
    }

    @Override
    public void onLoginEnd(Object context, LoginResult result) {
        super.onLoginEnd(context, result);
        StatTool stats = mStatTool.get();
        if (stats != null) {
            stats.reportEnd(context, result);
        }
    }

    /**
     * Every listed case falls through to default and returns false.
     */
    private boolean stopLoginForGuest(LoginProtoParser.LoginAckResult result) {
        // No guest login result stops the retries
        switch (result) {
            case GUEST_ACCOUNT_NOT_AVAILABLE:
            case UNKNOWN_ERROR:
            case INVALID_REQ:
            case UDB_NOTENABLE:
            case SERVER_UNREACHABLE:
            default:
                return false;
        }
    }
}
