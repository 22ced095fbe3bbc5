/*
 * Holds the integer codes that SDK calls and callbacks report, in four groups: general results,
 * server response codes, connection status codes and call errors. Values overlap between groups;
 * for example, RES_FAILED and CODE_NETWORK_UNAVAILABLE are both 1, so a code can only be read
 * against the API that returned it.
 */
package com.yy.sdk.outlet;

public class YYError {
    
    public static final int NO_ERROR = 0;
    public static final int RES_SUCCESS = 200;
    public static final int INVALID_STATE = 9;
    public static final int INVALID_ARG = 8;
    public static final int INVALID_DATA = 15;
    public static final int NULL_DATA = 14;
    public static final int E_NETWORK = 11;
    public static final int TIMEOUT = 13;
    public static final int RES_FAILED = 1;
    public static final int SERVER_REJECT = 16;
    public static final int UNKNOWN = 12;
    public static final int CONNECT_FAIL = 10;
    public static final int IM_KICK = 17;
    public static final int GLOBAL_KICK = 18;
    public static final int CANCELLED = 19;
    public static final int E_INTERNAL = 20;
    public static final int INVALID_APPSECRET = 21;
    public static final int INVALID_COOKIE = 22;
    public static final int USER_AUTH_FAIL = 23;
    public static final int APP_BLACKLIST = 24;
    public static final int USER_BLACKLIST = 25;

    public static final int RES_VERSION_TOO_LOW = 505;
    public static final int RES_PIN_WRONG = 521;
    public static final int RES_PIN_EXISTS = 522;
    public static final int RES_PIN_NOEXIST = 524;
    public static final int RES_PIN_SEND_ERROR = 525;

    /**
     * These seven values reuse the numbers 1 to 7, which the general group above also uses.
     */
    public static final int CODE_NETWORK_UNAVAILABLE = 1;
    public static final int CODE_NETWORK_FAILED = 2;
    public static final int CODE_LINKD_DISCONNECTED = 3;
    public static final int CODE_LINKD_CONNECTED = 4;
    public static final int CODE_LINKD_CONNECTING = 5;
    public static final int CODE_PINCODE_ERROR = 6;
    public static final int CODE_LOGIN_FAILED = 7;

    /**
     * The error values here are negative, unlike every other group, while CALL_NO_ERR shares 0
     * with NO_ERROR; CallLet.startCall and answerCall return CALL_ERR_UNKNOWN when the call
     * manager cannot be reached.
     */
    public static final int CALL_ERR_UNKNOWN = -1;
    public static final int CALL_NO_ERR = 0;
    public static final int CALL_ERR_LINKD_DISCONNECTED = -2;
    public static final int CALL_ERR_SESSION_STATE = -3;

}
