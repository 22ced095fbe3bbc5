package com.yy.sdk.groupchat;

/** The states of a group chat session, from joining to its end. */
public enum State {
    UNKNOWN, INITIATING, CONNECTING, ESTABLISHED, RECONNECTING, TERMINATED
}
