/*
 * Holds the ack as two ints, seqId then resCode, which marshall writes and unmarshall reads in
 * that order. A buffer too short for either int raises InvalidProtocolData.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** Linkd's answer to the PCS_ForwardToUser with this seqId; resCode 0 means delivered. */
public class PCS_ForwardToUserAck implements Marshallable {
    public static final int URI = 512804;
    public int seqId;
    public int resCode;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(resCode);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            resCode = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public int size() {
        // This is always 8 bytes, one int each for seqId and resCode.
        return 8;
    }
}
