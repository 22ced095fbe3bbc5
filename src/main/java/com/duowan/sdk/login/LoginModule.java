/*
 * Wraps LoginModel for login, logout and verification, and turns its callbacks into E_Event_Biz
 * events for the rest of the app. The constructor names the module "yy.login" and registers it
 * with NotificationCenter as an observer. The callbacks arrive through the LoginCallback and
 * ImCallback interfaces. Successful callbacks record the login mode in Properties and report
 * statistics to HiidoSDK before sending the events.
 */
package com.duowan.sdk.login;

import android.net.Uri;

import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ImCallback;
import com.yy.sdk.callback.LoginCallback;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class LoginModule extends com.duowan.ark.module.Module implements LoginCallback.Login, LoginCallback.KickOff, LoginCallback.ImageCodeVerify,
        LoginCallback.DKeyVerify, ImCallback.ImLogin {

    public static enum LoginMode {
        LM_NoLogin, LM_GuestLogin, LM_UserLogin,
    }

    public LoginModule() {
        mName = E_Const_Biz.moduleName("yy.login");
        addLoginCallBack();
    }

    public boolean isOnline() {
        return LoginModel.isOnLine();
    }

    public boolean isUserLogined() {
        return LoginModel.isUserLogin() && LoginModel.isLogined();
    }

    public void userLogin(String name, String pwd) {
        L.error(this, " userLogin ");
        // The statistic is reported with uid 0.
        HiidoSDK.instance().reportTimesEvent(0L, "login-do", null);
        TypeInfo.LoginOption option = new TypeInfo.LoginOption();
        // Each login entry point asks to appear online after logging in.
        option.onlineStatus = TypeInfo.OnLineStatus.OnlineStatusOnline;
        LoginModel.login(name, pwd, option);
    }

    public void reUserLogin() {
        L.error(this, " reUserLogin ");
        LoginModel.autoLogin();
    }

    public void forceReUserLogin() {
        // Unlike logout(), this does not reset the portrait or send E_Logout, so ImStore keeps its
        // caches.
        LoginModel.logout();
        LoginModel.autoLogin();
    }

    public List<TypeInfo.AccountInfo> accountsHistory() {
        L.error(this, " getAccountList ");
        return LoginModel.accountsHistory();
    }

    public void loginByAccountHistory(String name) {
        L.error(this, " loginByAccountHistory ");
        TypeInfo.LoginOption option = new TypeInfo.LoginOption();
        option.onlineStatus = TypeInfo.OnLineStatus.OnlineStatusOnline;
        LoginModel.loginByAccountHistory(name, option);
    }

    public static void login3rdParty(String account, String pw, String token) {
        TypeInfo.LoginOption option = new TypeInfo.LoginOption();
        option.onlineStatus = TypeInfo.OnLineStatus.OnlineStatusOnline;
        LoginModel.login3rdParty(account, pw, token, option);
    }

    public void logout() {
        LoginModel.logout();
        // The portrait is reset before E_Logout so listeners see the cleared value. ImStore clears
        // its contacts and waiting messages on that event.
        Properties.portrait.set(Uri.EMPTY);
        sendEvent(E_Event_Biz.E_Logout);
    }

    /**
     * Logs in again when the network is online but no user is logged in.
     */
    public void triggerLoginIfNeeded() {
        if (isOnline() && !LoginModel.isUserLogin()) {
            reUserLogin();
        }
    }

    public void sendImageCode(String id, String code, String context) {
        // Encodes with the platform default charset, which is UTF-8 on Android, matching how
        // onImageCodeVerify decodes the code data.
        LoginModel.answerImageCodeVerify(id, code, context.getBytes());
    }

    public static void answerDkeyVerify(String cbData, String answer) {
        LoginModel.answerDkeyVerify(4L, cbData, answer);
    }

    private void addLoginCallBack() {
        NotificationCenter.INSTANCE.addObserver(this);
    }

    private void sendLoginEvent(TypeInfo.LoginResult result) {
        // On success, the login is reported with the uid as an int, and the statistic name shows
        // whether it was a user or an anonymous login. A failure passes the LoginResult as the
        // only event argument.
        if (result == TypeInfo.LoginResult.LoginResultSucceeded) {
            HiidoSDK.instance().reportLogin(Properties.uid.get().intValue());
            if (LoginModel.isUserLogin()) {
                HiidoSDK.instance().reportTimesEvent(Properties.uid.get().intValue(), "login-succeeded", null);
            } else {
                HiidoSDK.instance().reportTimesEvent(Properties.uid.get().intValue(), "login-anonymoussucceeded", null);
            }
            sendEvent(E_Event_Biz.E_LoginSuccessful);
        } else {
            sendEvent(E_Event_Biz.E_LoginFailed, new Object[]{result});
        }
    }

    @Override
    public void onLogin(String name, TypeInfo.LoginResult result) {
        if (result == TypeInfo.LoginResult.LoginResultSucceeded) {
            Properties.loginMode.set(LoginMode.LM_UserLogin);
        } else {
            // A failed user login trips the assertion, but sendLoginEvent still runs so listeners
            // get E_LoginFailed.
            Utils.dwAssert(false);
        }
        sendLoginEvent(result);
    }

    @Override
    public void onGuestLogin(TypeInfo.LoginResult result) {
        // Guest logins only update loginMode; no login event is sent.
        if (result == TypeInfo.LoginResult.LoginResultSucceeded) {
            Properties.loginMode.set(LoginMode.LM_GuestLogin);
        } else {
            Utils.dwAssert(false);
        }
    }

    @Override
    public void onLoginBroken(String name, TypeInfo.LoginResult result) {
    }

    @Override
    public void onSetOnLineStatus(boolean b) {
    }

    @Override
    public void onKickOff(TypeInfo.KickOffReason res, String reason) {
        // Only the numeric reason code is sent; the reason text is not passed on.
        sendEvent(E_Event_Biz.E_KickOut, new Object[]{Integer.valueOf(res.getValue())});
    }

    @Override
    public void onImageCodeVerify(String id, byte[] type, byte[] data, String url) {
        String context = "";
        try {
            // If decoding fails, the context stays empty and the request event is still sent.
            context = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.error(this, "encode utf-8 string failed");
        }
        sendEvent(E_Event_Biz.E_ImageCodeReq, new Object[]{id, type, context, url});
    }

    @Override
    public void onDkeyVerify(long type, String data) {
        // The verification type is not passed on; listeners receive only the data, the same as for
        // a failure.
        sendEvent(E_Event_Biz.E_DKeyReq, new Object[]{data});
    }

    @Override
    public void onDkeyVerifyFailure(long res, String data) {
        sendEvent(E_Event_Biz.E_DKeyReq, new Object[]{data});
    }

    /**
     * Sends E_ImOffline when the IM login fails with a connection or server error.
     */
    @Override
    public void onImLoginAck(TypeInfo.LoginResult result, long uid) {
        L.error(this, "#########LoginModule:onImLoginAck#########result is:" + result);
        // Every other result, including success, sends no event.
        if (result == TypeInfo.LoginResult.LoginResultLbsError
                || result == TypeInfo.LoginResult.LoginResultLinkdClosed
                || result == TypeInfo.LoginResult.LoginResultLoginLinkConnErr
                || result == TypeInfo.LoginResult.LoginResultServerError
                || result == TypeInfo.LoginResult.LoginResultTimeout
                || result == TypeInfo.LoginResult.LoginResultServerUnreachable) {
            sendEvent(E_Event_Biz.E_ImOffline);
        }
    }
}
