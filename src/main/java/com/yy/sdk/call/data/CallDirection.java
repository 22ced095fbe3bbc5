package com.yy.sdk.call.data;

/** Who placed the call: this user (OUTGOING) or the peer (INCOMING). */
public enum CallDirection {
    INCOMING, OUTGOING
}
