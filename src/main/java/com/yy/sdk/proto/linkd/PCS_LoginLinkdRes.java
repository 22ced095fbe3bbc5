package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** The linkd login result code (200 for success); a body too short to hold it reads as -1. */
public class PCS_LoginLinkdRes implements Marshallable {
    public static final int uri = 513047;
    public int res;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(res);
        return out;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
        try {
            res = in.getInt();
        } catch (BufferUnderflowException e) {
            res = -1;
        }
    }

    @Override
    public String toString() {
        return "PCS_LoginLinkdRes res=" + res;
    }
}
