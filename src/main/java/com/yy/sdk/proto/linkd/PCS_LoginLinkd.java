package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/**
 * Stage two of the linkd login: after PCS_PrepareLoginLinkd is accepted, the client logs in on
 * the same connection. The prepare step carried the credentials, so it has no body.
 */
public class PCS_LoginLinkd implements Marshallable {
    public static final int uri = 512791;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        return out;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
    }
}
