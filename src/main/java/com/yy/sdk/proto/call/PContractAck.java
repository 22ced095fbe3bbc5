package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The caller's ack of the callee's PStartCallRes. Wire order: mSrcUid, mSid, mSSrcId, mDSrcId, 4
 * bytes each.
 */
public class PContractAck implements Marshallable {
	public static final int mUri = 7368;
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
