package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/** Takes the packets of the uris it is registered for; hasHead: the 10-byte header is still on. */
public interface UriDataHandler {
    void onData(int uri, ByteBuffer data, boolean hasHead);
}
