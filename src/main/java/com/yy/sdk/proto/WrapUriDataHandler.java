package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/** Takes the bodies that came wrapped in a PCS_WrapRequest, by their inner uri. */
public interface WrapUriDataHandler {
    void onWrappedData(int uri, ByteBuffer data);
}
