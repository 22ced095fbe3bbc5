/*
 * Decodes the channel-join reply (URI 11464) in one direction only. marshall and size throw
 * UnsupportedOperationException. unmarshall reads the result code, request and source ids, sid,
 * uid, a cookie and two timestamps. It then reads the game string and two lists of IpInfo entries,
 * media first and video second. The order of the reads is the wire layout, so it cannot be
 * rearranged.
 */
package com.yy.sdk.proto.group;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PJoinChannelStringRes implements Marshallable {
    public static final int URI = 11464;
    public byte[] cookie;
    public byte[] gameString;
    public Vector<IpInfo> mediaProxyInfo;
    public int reqid;
    public short resCode;
    public int sid;
    public int sidTimestamp;
    public int srcid;
    public int timestamp;
    public int uid;
    public Vector<IpInfo> videoProxyInfo;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // Encoding is not supported, so any path that tries to send this object fails here.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.resCode = in.getShort();
            this.reqid = in.getInt();
            this.srcid = in.getInt();
            this.sid = in.getInt();
            this.uid = in.getInt();
            this.cookie = IProtoHelper.unMarshall(in, this.cookie);
            this.timestamp = in.getInt();
            this.sidTimestamp = in.getInt();
            this.gameString = IProtoHelper.unMarshall(in, this.gameString);
            // The helper decodes each list with IpInfo as the element type, so each entry follows
            // IpInfo's own layout.
            this.mediaProxyInfo = IProtoHelper.unMarshall(in, this.mediaProxyInfo, IpInfo.class);
            this.videoProxyInfo = IProtoHelper.unMarshall(in, this.videoProxyInfo, IpInfo.class);
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            // Underflow raised by any of the reads above is rethrown as the checked
            // InvalidProtocolData.
            throw new InvalidProtocolData(e);
        }
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }
}
