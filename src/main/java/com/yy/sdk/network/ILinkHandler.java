package com.yy.sdk.network;

import java.nio.ByteBuffer;

/** What a channel tells its owner: connected (key exchanged), failed or closed, a packet read. */
public interface ILinkHandler {
    void onConnected();

    void onError();

    void onData(ByteBuffer data);
}
