package com.yy.sdk.groupchat;

/** Told when the group chat session is joined, is reconnecting, or is dropped. */
public interface IGroupChatListener {
    void onSessionJoined();

    void onSessionReconnecting();

    void onSessionDropped();
}
