package com.yy.sdk.proto.contacts;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The names of the queried users by uid. Wire order: seqId, then the map (4-byte count, each a
 * 4-byte uid and the name bytes with a 2-byte length).
 */
public class PCS_GetAppUserInfoByUidRes implements Marshallable {
	public static final int URI = 514589;
	public int seqId;
	public Map<Integer, byte[]> userNames = new HashMap<Integer, byte[]>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(seqId);
		return IProtoHelper.marshall(out, userNames, byte[].class);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			seqId = in.getInt();
			userNames = new HashMap<Integer, byte[]>();
			IProtoHelper.unMarshall(in, userNames, Integer.class, byte[].class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public int size() {
		return 4 + IProtoHelper.calcMarshallSize(userNames);
	}
}
