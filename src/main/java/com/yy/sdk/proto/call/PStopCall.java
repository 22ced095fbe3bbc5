package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Ends the call; mErrorReason is the end reason for the peer. Wire order: mSrcUid, mSid, mSSrcId,
 * mDSrcId, mErrorReason, 4 bytes each.
 */
public class PStopCall extends PCallHead {
	public static final int mUri = 6344;
	public int mErrorReason;

	@Override
	public int size() { return super.size() + 4; }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		super.marshall(buf);
		buf.putInt(mErrorReason);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		super.unmarshall(buf);
		try {
			mErrorReason = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
