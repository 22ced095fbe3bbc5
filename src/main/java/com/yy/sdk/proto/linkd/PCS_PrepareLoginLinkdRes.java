/*
 * Encodes and decodes a fixed 8-byte message (uri 512535): a uid followed by the result code as
 * its LoginResCode int value.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_PrepareLoginLinkdRes implements Marshallable {
    private static final int SIZE = 8;
    public static final int uri = 512535;
    public LoginResCode res;
    public int uid;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.uid);
        // res must be set before marshall, because a null res fails on intValue.
        out.putInt(this.res.intValue());
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.uid = in.getInt();
        // The int is turned back into a constant through LoginResCode.fromInt, after the uid has
        // already been read.
        this.res = LoginResCode.fromInt(in.getInt());
    }

    @Override
    public int size() {
        return 8;
    }

    @Override
    public String toString() {
        return "PCS_PrepareLoginLinkdRes uid=" + this.uid + ", res=" + this.res;
    }
}
