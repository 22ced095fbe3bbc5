/*
 * Login request that adds an online state and an optional open id to the base fields. The state
 * starts as STATE_ONLINE and is replaced when LoginManager receives a successful state ack.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.parser.BaseNativeParser;

public class LoginRequest extends BaseLoginRequest {

    /**
     * A single shared guest instance, so setLoginState or setOpenId on it affects every caller
     * that uses GUEST_REQ.
     */
    public static final LoginRequest GUEST_REQ = new LoginRequest(AccountType.Guest, null, null);
    
    private BaseNativeParser.UserStateDetail mState = BaseNativeParser.UserStateDetail.STATE_ONLINE;
    
    private String mOpenId;
    
    public LoginRequest(AccountType type, String user, String pass) {
        super(type, user, pass);
    }

    public void setLoginState(BaseNativeParser.UserStateDetail state) {
        mState = state;
    }
    
    public BaseNativeParser.UserStateDetail getLoginState() {
        return mState;
    }
    
    public void setOpenId(String openId) {
        mOpenId = openId;
    }
    
    public String getOpenId() {
        return mOpenId;
    }
    
}
