package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** The receiver's ack of the PTransparentMsg with this id. */
public class PTransparentMsgAck implements Marshallable {
	public static final int mUri = 10952;
	public int mMsgId;

	@Override
	public int size() { return 4; }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mMsgId);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mMsgId = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
