/*
 * Encodes and decodes a prepare-login message (uri 512279). The helper handles the uid-following
 * cookie byte array, secret, user name and device id. These are followed by the user flag and a
 * short status. marshall and unmarshall keep this order, and size counts the same fields.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_PrepareLoginLinkd implements Marshallable {
    public static final int uri = 512279;
    public byte[] cookie;
    public String deviceId;
    public String secret;
    public short status;
    public int uid;
    public int userFlag;
    public String userName;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.uid);
        IProtoHelper.marshall(out, this.cookie);
        IProtoHelper.marshall(out, this.secret);
        IProtoHelper.marshall(out, this.userName);
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.userFlag);
        out.putShort(this.status);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.uid = in.getInt();
        this.cookie = IProtoHelper.unMarshall(in, this.cookie);
        this.secret = IProtoHelper.unMarshall(in, this.secret);
        this.userName = IProtoHelper.unMarshall(in, this.userName);
        this.deviceId = IProtoHelper.unMarshall(in, this.deviceId);
        this.userFlag = in.getInt();
        // There is no underflow guard in this method, so a short buffer raises
        // BufferUnderflowException rather than InvalidProtocolData.
        this.status = in.getShort();
    }

    @Override
    public int size() {
        // The 10 fixed bytes are uid and userFlag at 4 each and status at 2. The cookie and the
        // three strings add their helper-reported sizes.
        return IProtoHelper.calcMarshallSize(this.secret) + (IProtoHelper.calcMarshallSize(this.cookie) + 10) + IProtoHelper.calcMarshallSize(this.userName) + IProtoHelper.calcMarshallSize(this.deviceId);
    }

    @Override
    public String toString() {
        // cookie is a byte array, so string concatenation shows the array's identity, not its
        // bytes.
        return "PCS_PrepareLoginLinkd uid=" + this.uid + ", cookie=" + this.cookie + ", secret=" + this.secret + ", userName=" + this.userName + ", deviceId=" + this.deviceId + ", userFlag=" + this.userFlag + ", status=" + this.status;
    }
}
