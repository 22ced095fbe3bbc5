package com.yy.sdk.proto.sleep;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/** The keep-alive ping of sleep (push) mode; it has no body. */
public class PCS_IMSleepPing implements Marshallable {
    public static final int uri = 11799;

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
