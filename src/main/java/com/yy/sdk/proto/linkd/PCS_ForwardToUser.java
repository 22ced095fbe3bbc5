/*
 * Turns a user-forward packet into bytes and back. forwardInfo writes and reads its own part
 * first, then uOUri and the length-prefixed payload follow. unmarshall checks the length before it
 * reads, and size matches what marshall writes.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A packet (uri uOUri, bytes packetData) that linkd forwards to the user named in forwardInfo;
 * linkd answers the sender with PCS_ForwardToUserAck. Wire order: forwardInfo, uOUri, then
 * packetData with a 4-byte length.
 */
public class PCS_ForwardToUser implements Marshallable {
    public static final int URI = 512292;
    public CForwardInfo forwardInfo = new CForwardInfo();
    public int uOUri;
    public byte[] packetData;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out = forwardInfo.marshall(out);
        out.putInt(uOUri);
        // A null payload is written as a zero length, and unmarshall reads that back as null.
        if (packetData == null) {
            out.putInt(0);
        } else {
            out.putInt(packetData.length);
            out.put(packetData);
        }
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            forwardInfo = new CForwardInfo();
            forwardInfo.unmarshall(in);
            uOUri = in.getInt();
            int length = in.getInt();
            // A negative or oversized length counts as underflow, so no array is allocated for a
            // length the buffer cannot hold.
            if (length < 0 || length > in.remaining()) {
                throw new BufferUnderflowException();
            }
            packetData = null;
            if (length > 0) {
                packetData = new byte[length];
                in.get(packetData);
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public int size() {
        // The two 4s are uOUri and the length prefix; with a 12-byte forwardInfo and 8 payload
        // bytes the total is 28.
        return forwardInfo.size() + 4 + 4 + (packetData == null ? 0 : packetData.length);
    }
}
