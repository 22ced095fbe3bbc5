package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Asks again for the media servers of channel mSid (bit 0x20 of mFlag marks the sid as valid);
 * answered by PReGetMediaServerRes. Wire order: mReqId, mSrcId, mUid, mIp, mSid, mFlag (2 bytes).
 */
public class PReGetMediaServer implements Marshallable {
	public static final int mUri = 5576;
	public int mReqId;
	public int mSrcId;
	public int mUid;
	public int mIp;
	public int mSid;
	public short mFlag;

	@Override
	public int size() { return 4 * 5 + 2; }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mReqId);
		buf.putInt(mSrcId);
		buf.putInt(mUid);
		buf.putInt(mIp);
		buf.putInt(mSid);
		buf.putShort(mFlag);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mReqId = buf.getInt();
			mSrcId = buf.getInt();
			mUid = buf.getInt();
			mIp = buf.getInt();
			mSid = buf.getInt();
			mFlag = buf.getShort();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
