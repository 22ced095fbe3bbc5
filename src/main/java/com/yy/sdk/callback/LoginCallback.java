/*
 * Splits login events into listeners for the login result, kick-off, image-code and dkey
 * verification, and link state, so each screen implements only what it needs.
 */
package com.yy.sdk.callback;

import com.yy.sdk.TypeInfo;

/**
 * Login events of the SDK core, delivered through NotificationCenter.
 */
public interface LoginCallback {

    interface Login {
        void onLogin(String account, TypeInfo.LoginResult result);

        void onLoginBroken(String account, TypeInfo.LoginResult result);

        void onGuestLogin(TypeInfo.LoginResult result);
    }

    interface KickOff {
        void onKickOff(TypeInfo.KickOffReason reason, String info);
    }

    /**
     * Carries an id, raw image bytes and separate context bytes, plus info text.
     */
    interface ImageCodeVerify {
        void onImageCodeVerify(String id, byte[] data, byte[] context, String info);
    }

    /**
     * Success passes a type and failure a result code, each with a data string.
     */
    interface DKeyVerify {
        void onDkeyVerify(long type, String data);

        void onDkeyVerifyFailure(long res, String data);
    }

    interface CurLinkState {
        void onLinkStatusChanged(TypeInfo.LinkState linkState);
    }
}
