package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value info for the peer during a call (key 0 the action, key 1 its value). Wire order:
 * mSrcUid, mSid, mSSrcId, mDSrcId, then the map (4-byte count, each a 4-byte key and a
 * 4-byte-prefixed string).
 */
public class PExChangeInfo extends PCallHead {
	public static final int mUri = 8136;
	public Map<Integer, String> mExChangeInfo = new HashMap<Integer, String>();

	@Override
	public int size() {
		int size = super.size() + 4;
		for (String v : mExChangeInfo.values()) {
			size += 4 + IProtoHelper.calcStringSize(v);
		}
		return size;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		super.marshall(buf);
		return IProtoHelper.marshall(buf, mExChangeInfo, String.class);
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		super.unmarshall(buf);
		try {
			mExChangeInfo = new HashMap<Integer, String>();
			IProtoHelper.unMarshall(buf, mExChangeInfo, Integer.class, String.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
