/*
 * Encodes and decodes a reply (URI 513316). It repeats the request's sender uid, target name, app
 * id and sequence id, then adds a short result code and an int version. Decoding accepts input
 * that ends after the result code.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_FetchAppUserInfoRes implements Marshallable {
    public static final int URI = 513316;
    public int appId;
    public short resCode;
    public int senderUid;
    public int seqId;
    public String toName;
    public int uVersion;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.senderUid);
        IProtoHelper.marshall(out, this.toName);
        out.putInt(this.appId);
        out.putInt(this.seqId);
        out.putShort(this.resCode);
        out.putInt(this.uVersion);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.senderUid = in.getInt();
        this.toName = IProtoHelper.unMarshall(in, this.toName);
        this.appId = in.getInt();
        this.seqId = in.getInt();
        this.resCode = in.getShort();
        // the version field is optional on the wire
        if (in.remaining() > 3) {
            this.uVersion = in.getInt();
        } else {
            this.uVersion = 0;
        }
    }

    @Override
    public int size() {
        // The 14 covers senderUid, appId, seqId and resCode. The extra 4 is always counted for
        // uVersion, because marshall always writes it.
        return (IProtoHelper.calcMarshallSize(this.toName) + 14) + 4;
    }
}
