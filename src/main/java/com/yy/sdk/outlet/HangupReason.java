/*
 * Lists the reasons that Call.hangup accepts for ending a call.
 */
package com.yy.sdk.outlet;

public enum HangupReason {
    NORMAL, CALL_ALREADY_HANDLED,
}
