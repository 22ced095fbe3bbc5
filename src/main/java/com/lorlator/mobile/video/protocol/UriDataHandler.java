package com.lorlator.mobile.video.protocol;

import java.nio.ByteBuffer;

/**
 * Takes the packets of one uri; the flag tells whether the buffer still holds the packet header.
 */
public interface UriDataHandler {
    void onData(int uri, ByteBuffer data, boolean hasHead);
}
