/*
 * Receive-only reply to a leave request. unmarshall reads a short result code and four ints, 18
 * bytes in total, while size and marshall throw UnsupportedOperationException. A buffer shorter
 * than 18 bytes becomes InvalidProtocolData.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PLeaveChannelRes implements Marshallable {
	static final int mUri  = 1736; 
	public short  mResCode; // 2 bytes
	public int  mReqid;   // 4 bytes
	public int  mSrcId;  // 4 bytes
	public int  mUid;    // 4 bytes
	public int  mSid;    // 4 bytes

	public String toString(){
		String res = "";
		res += "mResCode:" + mResCode;
		res += " mReqId:" + mReqid;
		res += " mSrcId:" + mSrcId;
		res += " mUid:"   + mUid;
		res += " mSid:"   + mSid;
		return res;
	}
	
	@Override
	public int size() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ByteBuffer  marshall(ByteBuffer buf) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void  unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mResCode = buf.getShort();
			mReqid = buf.getInt();
			mSrcId = buf.getInt();
			mUid = buf.getInt();
			mSid = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

}
