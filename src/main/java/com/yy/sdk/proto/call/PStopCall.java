package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Ends the call; mErrorReason is the end reason for the peer. Wire order: mSrcUid, mSid, mSSrcId,
 * mDSrcId, mErrorReason, 4 bytes each.
 */
public class PStopCall implements Marshallable {
	public static final int mUri = 6344;
	public int mSrcUid;
	public int mSid;
	public int mSSrcId;
	public int mDSrcId;
	public int mErrorReason;

	@Override
	public int size() { return 4 * 5; }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcUid);
		buf.putInt(mSid);
		buf.putInt(mSSrcId);
		buf.putInt(mDSrcId);
		buf.putInt(mErrorReason);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcUid = buf.getInt();
			mSid = buf.getInt();
			mSSrcId = buf.getInt();
			mDSrcId = buf.getInt();
			mErrorReason = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
