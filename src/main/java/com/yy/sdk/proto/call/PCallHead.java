package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The head that the call signalling messages between the two peers share. Wire order: mSrcUid,
 * mSid, mSSrcId, mDSrcId, 4 bytes each; a message with more fields puts them after it.
 */
public abstract class PCallHead implements Marshallable {
	public int mSrcUid;
	public int mSid;
	public int mSSrcId;
	public int mDSrcId;

	@Override
	public int size() { return 4 * 4; }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcUid);
		buf.putInt(mSid);
		buf.putInt(mSSrcId);
		buf.putInt(mDSrcId);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcUid = buf.getInt();
			mSid = buf.getInt();
			mSSrcId = buf.getInt();
			mDSrcId = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
