package com.yy.sdk.call.data;

/** The states of a call as the app sees it, from placing or ringing to its end. */
public enum CallState {
    UNKNOWN, INITIATING, RINGING, ALERTING, CONNECTING, ESTABLISHED, RECONNECTING, TERMINATED
}
