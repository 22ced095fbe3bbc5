package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Asks the peer whether the call is still connected; it answers with PCheckConnectionAck. Wire
 * order: mSrcUid, mSid, mSSrcId, mDSrcId, 4 bytes each.
 */
public class PCheckConnection implements Marshallable {
	public static final int mUri = 9416;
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
