/*
 * Carries media and video proxy addresses for a session: four ints, then two IpInfo lists encoded
 * by IProtoHelper. size adds the 16 bytes of ints to each list's encoded size, and marshall and
 * unmarshall walk the same order.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PReGetMediaServerRes implements Marshallable {

	public static final int mUri = 5832;
	public int mReqId;         //4
	public int mSrcId;         //4
	public int mSid;           //4
	public int mUid;           //4
	/**
	 * Both lists start empty rather than null, so toString and size work before any decode.
	 */
	public Vector<IpInfo> mMediaProxyInfo = new Vector<IpInfo>();
	public Vector<IpInfo> mVideoProxyInfo = new Vector<IpInfo>();
	
	public String toString(){
		String res = "";
		// No separator is written between the fields, so the output runs together, as in
		// "mReqId:1mSrcId:2".
		res += "mReqId:"+ (mReqId&0xffffffffL);
		res += "mSrcId:"+ (mSrcId&0xffffffffL);
		res += "mSid:"+ (mSid&0xffffffffL);
		res += "mUid:"+ (mUid&0xffffffffL);
		res += " mMediaProxyInfo size:" + mMediaProxyInfo.size();
		res += " mVideoProxyInfo size:" + mVideoProxyInfo.size();
		return res;
	}
	
	@Override
	public int size() {
		int size = 16;
		size += IProtoHelper.calcMarshallSize(mMediaProxyInfo);
		size += IProtoHelper.calcMarshallSize(mVideoProxyInfo);
		return size;
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mReqId);
		buf.putInt(mSrcId);
		buf.putInt(mSid);
		buf.putInt(mUid);
		buf = IProtoHelper.marshall(buf, mMediaProxyInfo,IpInfo.class);
		buf = IProtoHelper.marshall(buf, mVideoProxyInfo,IpInfo.class);
		return buf;
	}
	
	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mReqId = buf.getInt();
			mSrcId = buf.getInt();
			mSid = buf.getInt();
			mUid = buf.getInt();
			// The existing vector is passed to the helper, and the field is replaced by whatever
			// it returns.
			mMediaProxyInfo = IProtoHelper.unMarshall(buf, mMediaProxyInfo,IpInfo.class);
			mVideoProxyInfo = IProtoHelper.unMarshall(buf, mVideoProxyInfo,IpInfo.class);
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			throw new InvalidProtocolData(e);
		}
	}

}
