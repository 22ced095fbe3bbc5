/*
 * Wraps an already-encoded inner packet (uri 68119). SetPacket stores the inner uri and bytes, and
 * SetWrapOption sets the key list, svid, retry count, router number and task id. The flag helpers
 * edit a bit set of PLUGIN and TCP/UDP reconnect bits. marshall writes the inner uri, a 4-byte
 * length and the raw bytes, then the keys and options. unmarshall reads the same layout and checks
 * the length first. SetPacket must run before marshall or size, since both read the length of
 * mPacketData.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PCS_WrapRequest implements Marshallable {
    public static final int PLUGIN_FLAG = 4;
    public static final int TCP_RECONN_FLAG = 1;
    public static final int UDP_RECONN_FLAG = 2;
    public static final int uri = 68119;
    public byte[] mPacketData;
    public byte mRetryCount = 0;
    public byte mRouterNumber = 0;
    public int mSvid;
    public int mUri;
    public Vector<Integer> mVecKey = new Vector<>();
    public int mTaskId = 0;
    public int mFlags = 0;

    public void SetPacket(int uri, byte[] btData) {
        this.mUri = uri;
        this.mPacketData = btData;
    }

    public void SetWrapOption(Vector<Integer> vecKey, int svid, int uRetryCount, int uRouterNumber, int uTaskId) {
        // The caller's vector is stored by reference, so later changes to it appear in the next
        // marshall.
        this.mVecKey = vecKey;
        this.mSvid = svid;
        // Counts are narrowed to one byte: 300 becomes 44, and 200 is held as -56 but goes on the
        // wire as the byte 0xC8.
        this.mRetryCount = (byte) uRetryCount;
        this.mRouterNumber = (byte) uRouterNumber;
        this.mTaskId = uTaskId;
    }

    public void SetFlags(int uFlags) {
        this.mFlags = uFlags;
    }

    public void EnableFlag(int uFlag) {
        this.mFlags |= uFlag;
    }

    void DisableFlag(int uFlag) {
        // uFlag ^ -1 flips every bit, so only the bits in uFlag are cleared. For example,
        // DisableFlag(TCP_RECONN_FLAG) turns flags 7 into 6.
        this.mFlags &= uFlag ^ -1;
    }

    public boolean IsSet(int uFlag) {
        // Returns true only when every bit of uFlag is set. With flags 1, IsSet(3) is false, and
        // IsSet(0) is always true.
        return (this.mFlags & uFlag) == uFlag;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.mUri);
        // The inner bytes are length-prefixed here with a plain 4-byte count, not through the
        // helper.
        out.putInt(this.mPacketData.length);
        out.put(this.mPacketData);
        out = IProtoHelper.marshall(out, this.mVecKey, Integer.class);
        out.putInt(this.mSvid);
        out.put(this.mRetryCount);
        out.put(this.mRouterNumber);
        out.putInt(this.mTaskId);
        out.putInt(this.mFlags);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.mUri = in.getInt();
            int length = in.getInt();
            // A negative length, or one larger than the remaining bytes, is rejected before any
            // array is allocated. It is raised as underflow so it leaves through the same
            // InvalidProtocolData path.
            if (length < 0 || length > in.remaining()) {
                throw new BufferUnderflowException();
            }
            this.mPacketData = new byte[length];
            in.get(this.mPacketData, 0, length);
            this.mVecKey = IProtoHelper.unMarshall(in, this.mVecKey, Integer.class);
            this.mSvid = in.getInt();
            this.mRetryCount = in.get();
            this.mRouterNumber = in.get();
            this.mTaskId = in.getInt();
            this.mFlags = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        } catch (InvalidProtocolData e2) {
            throw e2;
        }
    }

    @Override
    public int size() {
        // The 22 fixed bytes are inner uri, length prefix, svid, task id and flags at 4 each, plus
        // the two one-byte counts. The payload length and the key list's helper size are added on
        // top.
        return IProtoHelper.calcMarshallSize(this.mVecKey) + (this.mPacketData.length + 22);
    }
}
