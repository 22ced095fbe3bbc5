package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A text message passed through to another user. Wire order: mSrcUid, mMsgId, then the text with
 * a 4-byte length.
 */
public class PTransparentMsg implements Marshallable {
	public static final int mUri = 10696;
	public int mSrcUid;
	public int mMsgId;
	public String mTransparentMsg;

	@Override
	public int size() { return 4 + 4 + IProtoHelper.calcStringSize(mTransparentMsg); }

	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcUid);
		buf.putInt(mMsgId);
		IProtoHelper.marshalString(buf, mTransparentMsg);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcUid = buf.getInt();
			mMsgId = buf.getInt();
			mTransparentMsg = IProtoHelper.unMarshallString(buf);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
