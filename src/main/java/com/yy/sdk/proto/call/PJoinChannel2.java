/*
 * Encodes and decodes a fixed 23-byte join request: three ints, a short flag, the IP, a one-byte
 * client type and the app id. Both directions use the same order. A decode that runs out of bytes
 * is reported as InvalidProtocolData.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PJoinChannel2 implements Marshallable {
	/**
	 * 23 bytes in total: 4 bytes each for mReqId, mSrcId, mSid and mIp, 2 for mFlag, 1 for
	 * mClientType and 4 for mAppId. This must change whenever marshall does.
	 */
	static final int SIZE = 4*4 + 2 + 1 + 4;
	public static final int mUri = 5064;
	public int  mReqId;       // 4 bytes
	public int  mSrcId;       // 4 bytes
	public int  mSid;         // 4 bytes
	public short mFlag;       // 2 bytes
	public int  mIp;          // 4 bytes
	public byte  mClientType;   // 1 bytes
	public int mAppId;
	
	public String toString(){
		String res = "";
		res += "mReqId:" + mReqId;
		res += " mSrcId:" + mSrcId;
		res += " mSid:" + mSid;
		res += " mFlag:" + mFlag;
		// The IP is printed through IpInfo.getIpString rather than as the raw int.
		res += " mIp:" + IpInfo.getIpString(mIp);
		res += " mClientType:" + mClientType;
		res += " mAppId:" + mAppId;
		return res;
	}
	
	@Override
	public int size() {
		return SIZE;
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mReqId);
		buf.putInt(mSrcId);
		buf.putInt(mSid);
		buf.putShort(mFlag);
		buf.putInt(mIp);
		buf.put(mClientType);
		buf.putInt(mAppId);
		return buf;
	}
	
	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mReqId = buf.getInt();
			mSrcId = buf.getInt();
			mSid = buf.getInt();
			mFlag = buf.getShort();
			mIp = buf.getInt();
			mClientType = buf.get();
			mAppId = buf.getInt();
		} catch(BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}
	
}
