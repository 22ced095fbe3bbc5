/*
 * Send-only leave request of four ints (reqid, source id, uid, sid), 16 bytes in total. Decoding
 * is not supported and throws UnsupportedOperationException.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PLeaveChannel implements Marshallable {
		
	public static final int mUri = 1480;
	static int SIZE = 16; // sizeof mReqid, mSrcId, mUid, mSid.
	public int  mReqid;
	public int  mSrcId;
	public int  mUid;
	public int  mSid;
	
	public String toString(){
		String res = "";
		res += "mReqId:" + mReqid;
		res += " mSrcId:" + mSrcId;
		res += " mUid:"   + mUid;
		res += " mSid:"   + mSid;
		return res;
	}
	
	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer  marshall(ByteBuffer buf) {
		buf.putInt(mReqid);
		buf.putInt(mSrcId);
		buf.putInt(mUid);
		buf.putInt(mSid);
		return buf;
	}
	
	@Override
	public void  unmarshall(ByteBuffer buf) {
		throw new UnsupportedOperationException();
	}

}
