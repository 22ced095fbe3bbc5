package com.bratevik.misc;

import android.os.Looper;
import android.util.Log;

import com.yy.mobile.YYHandler;
import com.yy.mobile.YYHandlerMgr;
import com.bratevik.outlet.ILogin;
import com.bratevik.outlet.LoginEvent;
import com.bratevik.outlet.LoginRequest;

/**
 * Single shared helper that keeps the push token, the device id and the login state, and turns
 * login and logout changes into bind or unbind requests.
 */
public class YYPushHelper {
    private static YYPushHelper inst = null;
    private boolean isLoggedIn = false;
    private boolean appSetLogout = false;
    private ILogin myLogin;
    private byte[] deviceID;
    private byte[] token;
    
    public static YYPushHelper getInstance() {
        if (inst==null) {
            inst = new YYPushHelper();
        }
        return inst;
    }
    
    private YYPushHelper() {
        
    }
    
    /*
     * device id must be specified
     */
    public void init(byte[] deviceID) {
        this.deviceID = deviceID;
    }
    
    /*
     * the token is sent only after a successful login response
     * (a sent login request is not enough).
     */
    public void setLoginInfo(ILogin login, YYHandlerMgr handler) {
        this.myLogin = login;
        // The handler runs on the main looper, so isLoggedIn is set on the main thread whatever
        // thread delivers the login response.
        handler.add(new YYHandler(Looper.getMainLooper()) {
            @YYHandler.MessageHandler(message=10001)
            public void onLogin(LoginEvent.LoginResEvent et) {
                // Only rescode 200 counts as a login. A null event or any other code leaves the
                // state as it was.
                if (et!=null && et.rescode==200) {
                    isLoggedIn = true;
                    if (token!=null) {
                        sendToken(true);
                    }
                }
            }
        });
    }
    
    /*
     * stores the push token and binds it when logged in,
     * or unbinds it after the app has logged out
     */
    public void setToken(byte[] token) {
        this.token = token;
        if (token!=null) {
            if (isLoggedIn) {
                sendToken(true);
            } else if (appSetLogout){
                sendToken(false);
            }
        }
    }
    
    /*
     * binds the token without waiting for a login response
     */
    public void onLogin() {
        // Clearing the logout flag makes a later setToken bind instead of unbind.
        this.appSetLogout = false;
        this.isLoggedIn = true;
        if (token!=null) {
            sendToken(true);
        }
    }
    
    /*
     * unbinds the token; call after logging out
     */
    public void onLogout() {
        this.isLoggedIn = false;
        this.appSetLogout = true;
        if (token!=null) {
            sendToken(false);
        }
    }
    
    private void sendToken(boolean bind) {
        // Before setLoginInfo nothing is sent. The token stays stored and goes out on the next
        // login or setToken.
        if (myLogin==null)
            return;
        final LoginRequest.TransmitPushToken pushTokenReq = new LoginRequest.TransmitPushToken();
        pushTokenReq.btDeviceId = this.deviceID;
        pushTokenReq.btTokenId = this.token;
        if (bind) {
            // cmd 0 binds the token and cmd 1 unbinds it.
            pushTokenReq.cmd = 0;
        } else {
            pushTokenReq.cmd = 1;
        }
        myLogin.sendRequest(pushTokenReq);
        // The token is kept out of the log. The device id is logged as text decoded with the
        // platform default charset.
        Log.i(getClass().getName(), "token sent. token = <hidden>, deviceid = "+ 
                new String(this.deviceID) + ", cmd = "+(int) pushTokenReq.cmd);
    }
}
