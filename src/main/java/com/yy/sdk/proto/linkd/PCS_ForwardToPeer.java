/*
 * Turns a peer-forward packet into bytes and back. marshall writes five ints and then the payload,
 * and unmarshall reads the same layout, checking the length prefix before it reads the payload.
 * size returns the exact number of bytes marshall writes, so a caller can size the buffer first.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A packet (uri mUouri, bytes mPacketData) forwarded between peers by uid. Wire order: the
 * forward info (sender uid, target uid, seq id), mUouri, then mPacketData with a 4-byte length.
 */
public class PCS_ForwardToPeer implements Marshallable {
    public static final int URI = 0x924;

    public static class ForwardInfo {
        public int mSenderUid;
        public int mTarUid;
        public int mSeqId;
    }

    public ForwardInfo mForwardInfo = new ForwardInfo();
    public int mUouri;
    public byte[] mPacketData;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(mForwardInfo.mSenderUid);
        out.putInt(mForwardInfo.mTarUid);
        out.putInt(mForwardInfo.mSeqId);
        out.putInt(mUouri);
        // A null payload is written as length 0 with no bytes after it, so the body is still 20
        // bytes long.
        if (mPacketData == null) {
            out.putInt(0);
        } else {
            out.putInt(mPacketData.length);
            out.put(mPacketData);
        }
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // A new ForwardInfo replaces the old one, so a reference a caller took earlier keeps
            // its old values.
            mForwardInfo = new ForwardInfo();
            mForwardInfo.mSenderUid = in.getInt();
            mForwardInfo.mTarUid = in.getInt();
            mForwardInfo.mSeqId = in.getInt();
            mUouri = in.getInt();
            int length = in.getInt();
            // A negative length, or one larger than the bytes left, is rejected before any array
            // is allocated; the catch below turns it into InvalidProtocolData.
            if (length < 0 || length > in.remaining()) {
                throw new BufferUnderflowException();
            }
            // A length of 0 leaves the payload null, so an empty array that was sent comes back as
            // null.
            mPacketData = null;
            if (length > 0) {
                mPacketData = new byte[length];
                in.get(mPacketData);
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public int size() {
        // The 4 * 5 counts sender uid, target uid, seq id, mUouri and the length prefix; a 10-byte
        // payload gives 30.
        return 4 * 5 + (mPacketData == null ? 0 : mPacketData.length);
    }
}
