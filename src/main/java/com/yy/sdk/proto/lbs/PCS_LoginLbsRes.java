/*
 * Carries a login reply (URI 512513). Its fields are the result code, user id, uid, cookie,
 * timestamp, app id, client IP and a list of CImLinkdInfo entries. marshall, unmarshall and size
 * walk the fields in the same order. resCode travels as its int value and is turned back into a
 * constant through LoginResCode.fromInt.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.Vector;

public class PCS_LoginLbsRes implements Marshallable {
    public static int URI = 512513;
    public int appId;
    public int clientIp;
    public byte[] cookie;
    public Vector<CImLinkdInfo> linkds;
    public LoginResCode resCode;
    public int timestamp;
    public int uid;
    public String userId;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.resCode.intValue());
        IProtoHelper.marshall(out, this.userId);
        out.putInt(this.uid);
        IProtoHelper.marshall(out, this.cookie);
        out.putInt(this.timestamp);
        out.putInt(this.appId);
        out.putInt(this.clientIp);
        // The helper writes the list with CImLinkdInfo as the element type, so each entry uses
        // that class's own layout of IP bytes, group id and ports.
        IProtoHelper.marshall(out, this.linkds, CImLinkdInfo.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // There is no underflow guard in this method, so a short buffer raises
        // BufferUnderflowException rather than InvalidProtocolData.
        this.resCode = LoginResCode.fromInt(in.getInt());
        this.userId = IProtoHelper.unMarshall(in, this.userId);
        this.uid = in.getInt();
        this.cookie = IProtoHelper.unMarshall(in, this.cookie);
        this.timestamp = in.getInt();
        this.appId = in.getInt();
        this.clientIp = in.getInt();
        this.linkds = IProtoHelper.unMarshall(in, this.linkds, CImLinkdInfo.class);
    }

    @Override
    public int size() {
        // The 20 fixed bytes are resCode, uid, timestamp, appId and clientIp as 4-byte ints.
        // userId, cookie and linkds add their helper-reported sizes.
        return IProtoHelper.calcMarshallSize(this.linkds) + ((20 + IProtoHelper.calcMarshallSize(this.userId)) + IProtoHelper.calcMarshallSize(this.cookie));
    }

    @Override
    public String toString() {
        // The linkds list is left out of this text.
        return "PCS_LoginLbsRes resCode=" + this.resCode + ", userId=" + this.userId + ", uid=" + this.uid + ", cookie=" + this.cookie + ", timestamp=" + this.timestamp + ", appId=" + this.appId + ", clientIp=" + this.clientIp;
    }
}
