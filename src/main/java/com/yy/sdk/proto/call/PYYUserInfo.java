package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One member of a channel request: its uid, address and client type. Wire order: mSrcId, mIP,
 * mClientType, 4 bytes each.
 */
public class PYYUserInfo implements Marshallable {
	public int mSrcId;
	public int mIP;
	public int mClientType;

	@Override
	public int size() { return 4 * 3; }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcId);
		buf.putInt(mIP);
		buf.putInt(mClientType);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcId = buf.getInt();
			mIP = buf.getInt();
			mClientType = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
