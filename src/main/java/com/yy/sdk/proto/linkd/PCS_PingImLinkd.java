/*
 * Builds a ping (uri 791) whose whole body is a two-byte status word. unmarshall reads nothing,
 * and size is fixed at 2 to match marshall.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_PingImLinkd implements Marshallable {
    private static final short MASK_SCREEN_OFF = 1;
    public static final int uri = 791;
    /**
     * Starts at 0, which means screen on, until markIsScreenOn(false) sets bit 0.
     */
    private short status = 0;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putShort(this.status);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
    }

    @Override
    public int size() {
        return 2;
    }

    public short getStatus() {
        return this.status;
    }

    /**
     * Bit 0 of status means screen off. Only that bit changes.
     */
    public void markIsScreenOn(boolean screenOn) {
        if (screenOn) {
            this.status = (short) (this.status & ~MASK_SCREEN_OFF);
        } else {
            this.status = (short) (this.status | MASK_SCREEN_OFF);
        }
    }
}
