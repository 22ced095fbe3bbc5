package com.yy.sdk.proto.contacts;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Asks the names of the users unknownUids; answered by PCS_GetAppUserInfoByUidRes with the same
 * seqId. Wire order: appId, uid, seqId, then the uid list (4-byte count, 4 bytes each).
 */
public class PCS_GetAppUserInfoByUid implements Marshallable {
	public static final int URI = 514333;
	public int appId;
	public int uid;
	public int seqId;
	public Vector<Integer> unknownUids = new Vector<Integer>();

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(appId);
		out.putInt(uid);
		out.putInt(seqId);
		return IProtoHelper.marshall(out, unknownUids, Integer.class);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			appId = in.getInt();
			uid = in.getInt();
			seqId = in.getInt();
			unknownUids = IProtoHelper.unMarshall(in, unknownUids, Integer.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public int size() {
		return 12 + IProtoHelper.calcMarshallSize(unknownUids);
	}
}
