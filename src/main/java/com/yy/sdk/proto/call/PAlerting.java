/*
 * Holds an alerting message of seven ints and copies it to and from a ByteBuffer in one fixed
 * order. size reports SIZE (28 bytes) so a buffer can be allocated before marshall.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PAlerting implements Marshallable {
	public static final int mUri = 7112;
	static final int SIZE = 4*7;
	public int mSrcUid;
	public int mSid;
	public int mSSrcId;
	public int mDSrcId;
	public int mVersion;
	public int mPlatform;
	public int mUVersion;
	
	@Override
	public int size() { return SIZE; }
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcUid);
		buf.putInt(mSid);
		buf.putInt(mSSrcId);
		buf.putInt(mDSrcId);
		buf.putInt(mVersion);
		buf.putInt(mPlatform);
		buf.putInt(mUVersion);
		return buf;
	}
	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcUid = buf.getInt();
			mSid = buf.getInt();
			mSSrcId = buf.getInt();
			mDSrcId = buf.getInt();
			mVersion = buf.getInt();
			mPlatform = buf.getInt();
			// mUVersion is optional. If the buffer ends after mPlatform, the field keeps its prior
			// value (0 on a new object). One to three leftover bytes still cause an underflow.
			if (buf.hasRemaining()) {
				mUVersion = buf.getInt();
			}
		} catch(BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}
}
