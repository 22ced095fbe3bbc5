package com.bratevik.login;

import com.bratevik.outlet.SDKParam;

/**
 * The account the protocol layer was last started with, kept for a lazy re-init.
 */
public class LoginAccountInfo {
    private static final LoginAccountInfo INSTANCE = new LoginAccountInfo();

    private SDKParam.LoginInfo mLoginInfo;

    public static LoginAccountInfo getInstance() {
        return INSTANCE;
    }

    public synchronized void setLoginInfo(SDKParam.LoginInfo info) {
        mLoginInfo = info;
    }

    public synchronized SDKParam.LoginInfo getLoginInfo() {
        return mLoginInfo;
    }
}
