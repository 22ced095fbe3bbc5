package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value info for the peer during a call (key 0 the action, key 1 its value). Wire order:
 * mSrcUid, mSid, mSSrcId, mDSrcId, then the map (4-byte count, each a 4-byte key and a
 * 4-byte-prefixed string).
 */
public class PExChangeInfo implements Marshallable {
	public static final int mUri = 8136;
	public int mSrcUid;
	public int mSid;
	public int mSSrcId;
	public int mDSrcId;
	public Map<Integer, String> mExChangeInfo = new HashMap<Integer, String>();

	@Override
	public int size() {
		int size = 4 * 4 + 4;
		for (String v : mExChangeInfo.values()) {
			size += 4 + IProtoHelper.calcStringSize(v);
		}
		return size;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcUid);
		buf.putInt(mSid);
		buf.putInt(mSSrcId);
		buf.putInt(mDSrcId);
		return IProtoHelper.marshall(buf, mExChangeInfo, String.class);
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcUid = buf.getInt();
			mSid = buf.getInt();
			mSSrcId = buf.getInt();
			mDSrcId = buf.getInt();
			mExChangeInfo = new HashMap<Integer, String>();
			IProtoHelper.unMarshall(buf, mExChangeInfo, Integer.class, String.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
