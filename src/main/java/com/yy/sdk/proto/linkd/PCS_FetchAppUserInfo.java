/*
 * Encodes and decodes a request (URI 513060) made of sender uid, a target name, app id and
 * sequence id, in that order. PCS_FetchAppUserInfoRes repeats the same leading fields.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_FetchAppUserInfo implements Marshallable {
    public static final int URI = 513060;
    public int appId;
    public int senderUid;
    public int seqId;
    public String toName;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.senderUid);
        IProtoHelper.marshall(out, this.toName);
        out.putInt(this.appId);
        out.putInt(this.seqId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.senderUid = in.getInt();
        this.toName = IProtoHelper.unMarshall(in, this.toName);
        this.appId = in.getInt();
        this.seqId = in.getInt();
    }

    @Override
    public int size() {
        // The 12 fixed bytes are senderUid, appId and seqId, plus the helper-reported size of
        // toName.
        return (IProtoHelper.calcMarshallSize(this.toName) + 8) + 4;
    }
}
