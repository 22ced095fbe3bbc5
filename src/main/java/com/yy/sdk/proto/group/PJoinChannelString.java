/*
 * Builds and reads a channel-join request (URI 11208). marshall writes the request id and source
 * id first. Next come the game string and the client MAC, both as helper-encoded byte arrays. Then
 * it writes the flag, IP, client type and app id. unmarshall reads the same fields back in exactly
 * that order. size adds the helper-reported sizes of the two arrays to the fixed fields.
 */
package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PJoinChannelString implements Marshallable {
    public static final int URI = 11208;
    public int mAppId;
    public byte[] mClientMac;
    public byte mClientType;
    public short mFlag;
    public byte[] mGameStr;
    public int mIp;
    public int mReqId;
    public int mSrcId;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mReqId);
        out.putInt(this.mSrcId);
        IProtoHelper.marshall(out, this.mGameStr);
        IProtoHelper.marshall(out, this.mClientMac);
        out.putShort(this.mFlag);
        out.putInt(this.mIp);
        out.put(this.mClientType);
        out.putInt(this.mAppId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mReqId = in.getInt();
            this.mSrcId = in.getInt();
            this.mGameStr = IProtoHelper.unMarshall(in, this.mGameStr);
            this.mClientMac = IProtoHelper.unMarshall(in, this.mClientMac);
            this.mFlag = in.getShort();
            this.mIp = in.getInt();
            this.mClientType = in.get();
            this.mAppId = in.getInt();
        } catch (BufferUnderflowException e) {
            // Running out of bytes surfaces as InvalidProtocolData. Any fields read before the
            // failure keep their new values.
            e.printStackTrace();
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public int size() {
        // The 15 covers request id, source id and IP at 4 bytes each, the 2-byte flag and the
        // 1-byte client type; the trailing 4 is the app id. Adding or moving a fixed field means
        // changing this sum together with marshall and unmarshall.
        return (IProtoHelper.calcMarshallSize(this.mClientMac) + (IProtoHelper.calcMarshallSize(this.mGameStr) + 15)) + 4;
    }
}
