/*
 * Encodes and decodes a login request (URI 512257). It carries the app id and secret, the auth
 * type as an int code, user id, token, device id, SDK version and user flag. A trailing uid is
 * added only when the auth type is COOKIE. marshall, unmarshall and size all branch on authType
 * the same way, so authType must be set before marshall or size, and all three must change
 * together.
 */
package com.yy.sdk.proto.lbs;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PCS_LoginLbs implements Marshallable {
    public static int URI = 512257;
    public String appId;
    public String appSecret;
    public LoginLbsAuthType authType;
    public String deviceId;
    public int sdkVersion;
    public byte[] token;
    public int uid;
    public int userFlag;
    public String userId;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.appSecret);
        // authType is written as its int code, so a null authType fails here with
        // NullPointerException.
        out.putInt(this.authType.intValue());
        IProtoHelper.marshall(out, this.userId);
        IProtoHelper.marshall(out, this.token);
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.sdkVersion);
        out.putInt(this.userFlag);
        // uid goes on the wire only for COOKIE; every other auth type ends after userFlag.
        if (this.authType == LoginLbsAuthType.COOKIE) {
            out.putInt(this.uid);
        }
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.appId = IProtoHelper.unMarshall(in, this.appId);
        this.appSecret = IProtoHelper.unMarshall(in, this.appSecret);
        // The auth type must be decoded before the optional uid can be read. An unknown code makes
        // fromInt throw IllegalArgumentException, which is not converted to InvalidProtocolData.
        this.authType = LoginLbsAuthType.fromInt(in.getInt());
        this.userId = IProtoHelper.unMarshall(in, this.userId);
        this.token = IProtoHelper.unMarshall(in, this.token);
        this.deviceId = IProtoHelper.unMarshall(in, this.deviceId);
        this.sdkVersion = in.getInt();
        this.userFlag = in.getInt();
        if (this.authType == LoginLbsAuthType.COOKIE) {
            this.uid = in.getInt();
        }
    }

    @Override
    public int size() {
        // The 12 fixed bytes are authType, sdkVersion and userFlag. The five strings and arrays
        // add their helper-reported sizes, and COOKIE adds 4 more for uid.
        int size = IProtoHelper.calcMarshallSize(this.token) + ((((IProtoHelper.calcMarshallSize(this.appId) + 12) + IProtoHelper.calcMarshallSize(this.appSecret)) + IProtoHelper.calcMarshallSize(this.userId)) + IProtoHelper.calcMarshallSize(this.deviceId));
        return this.authType == LoginLbsAuthType.COOKIE ? size + 4 : size;
    }

    @Override
    public String toString() {
        return "PCS_LoginLbs appId=" + this.appId + ", appSecret=" + this.appSecret + ", authType=" + this.authType + ", userId=" + this.userId + ", token=" + this.token + ", deviceId=" + this.deviceId + ", sdkVersion=" + this.sdkVersion + ", userFlag=" + this.userFlag + ", uid=" + this.uid;
    }
}
