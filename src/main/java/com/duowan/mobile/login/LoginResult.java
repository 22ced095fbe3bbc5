/*
 * Lists the outcomes that a login attempt can report, and isSevereError singles out six of them as
 * severe.
 */
package com.duowan.mobile.login;

public enum LoginResult {

                LOGIN_SUCCESS, 
                UNKNOWN_ERROR, 
                INVALID_REQ, 
                PASSWD_ERROR, 
                USER_NONEXIST, 
                USER_KICK, 
                USER_GLOBALBAN, 
                USER_FREEZE, 
                UDB_NOTENABLE, 
                SERVER_UNREACHABLE, 
                PROXY_OUT_OF_DATE, 
                RETRY_VERIFY, 
                RETRY_FREEZE, 
                GUEST_ACCOUNT_NOT_AVAILABLE, 
                SERVER_BROKEN, 
                GLOBAL_BANKICK, 
                KICK_OUT, 
                FREEZE_KICK,
                NETWORK_ERROR, 
                TIMEOUT, 
                CANCELED,
                IMAGE_CODE_REQ, 
                CHECK_DKEY_REQ;
    
    /**
     * Only the six cases listed return true; PASSWD_ERROR, KICK_OUT and the rest return false. A
     * null argument throws NullPointerException at the switch.
     */
    public static boolean isSevereError(LoginResult result) {
        boolean ret = false;
        switch (result) {
        case USER_GLOBALBAN:
        case USER_FREEZE:
        case RETRY_VERIFY:
        case RETRY_FREEZE:
        case GLOBAL_BANKICK:
        case FREEZE_KICK:
            ret = true;
            break;

        default:
            break;
        }
        return ret;
    }
    
}
