/*
 * Encodes and decodes the join reply. It holds a short result code, four ints, a length-prefixed
 * cookie, two timestamps, and two IpInfo lists written by IProtoHelper. size adds the fixed part
 * to the cookie length and both list sizes so a buffer can be allocated before marshall. A null or
 * empty cookie is sent as length 0, and length 0 is read back as null.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PJoinChannelRes implements Marshallable {
	public static final int mUri = 1224;
	public short  mResCode;       // 2 bytes
	public int  mReqId;         // 4 bytes
	public int  mSrcId;        // 4 bytes
	public int  mSid;
	public int  mUid;          // 4 bytes
	public byte[] mCookie;      // 2 bytes len + bytes
	public int  mTimestamp;    //4 bytes
	public int  mSidTimestamp; //4 bytes
	public Vector<IpInfo> mMediaProxyInfo;
	public Vector<IpInfo> mVideoProxyInfo;
	
	public String toString(){
		String res = "";
		res += "mResCode:" + mResCode;
		res += " mReqid:" + mReqId;
		// Masking with 0xffffffffL prints ids as unsigned, so -1 shows as 4294967295.
		res += " mSrcId:" + (mSrcId&0xffffffffL);
		res += " mUid:" +   (mUid&0xffffffffL);
		res += " mCookie.len:" + (mCookie == null?0:mCookie.length);
		res += " mTimestamp:" + mTimestamp;
		res += " mSidTimestamp:" + mSidTimestamp;
		res += " mMediaProxyInfo.len:" + (mMediaProxyInfo==null?0:mMediaProxyInfo.size());
		if(mMediaProxyInfo != null){
			for(IpInfo one:mMediaProxyInfo){
				res += one.toString();
			}
		}
		res += "\n";
		res += " mVideoProxyInfo.len:" + (mVideoProxyInfo==null?0:mVideoProxyInfo.size());
		if(mVideoProxyInfo != null){
			for(IpInfo one:mVideoProxyInfo){
				res += one.toString();
			}
		}
		return res;
	}
	
	@Override
	public int size() {
		// 28 fixed bytes: 2 for the result code, 4 each for the four ids, 2 for the cookie length
		// prefix, and 4 each for the two timestamps.
		int size = 2+4+4+4+4+2+4+4;
		if(mCookie != null){
			size += mCookie.length;
		}
		size += IProtoHelper.calcMarshallSize(mMediaProxyInfo);
		size += IProtoHelper.calcMarshallSize(mVideoProxyInfo);
		return size;
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putShort(mResCode);
		buf.putInt(mReqId);
		buf.putInt(mSrcId);
		buf.putInt(mSid);
		buf.putInt(mUid);
		if(mCookie == null || mCookie.length == 0){
			buf.putShort((short)0);
		}else{
			buf.putShort((short)mCookie.length);
			buf.put(mCookie, 0, mCookie.length);
		}
		buf.putInt(mTimestamp);
		buf.putInt(mSidTimestamp);
		buf = IProtoHelper.marshall(buf, mMediaProxyInfo,IpInfo.class);
		buf = IProtoHelper.marshall(buf, mVideoProxyInfo,IpInfo.class);
		return buf;
	}
	
	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mResCode = buf.getShort();
			mReqId = buf.getInt();
			mSrcId = buf.getInt();
			mSid = buf.getInt();
			mUid = buf.getInt();
			short len = buf.getShort();
			// A negative length is rejected with InvalidProtocolData(1) before any array is
			// allocated.
			if(len <0 || len >1024*256){
				throw new InvalidProtocolData(1);
			}else if(len >0){
				mCookie = new byte[len];
				buf.get(mCookie, 0, len);
			}else{
				mCookie = null;
			}
			mTimestamp = buf.getInt();
			mSidTimestamp = buf.getInt();
			// Each returned vector replaces its field, so the two lists must be read in the order
			// marshall wrote them: media first, then video.
			mMediaProxyInfo = IProtoHelper.unMarshall(buf, mMediaProxyInfo,IpInfo.class);
			mVideoProxyInfo = IProtoHelper.unMarshall(buf, mVideoProxyInfo,IpInfo.class);
		}  catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e){
			throw e;
		}
	}
	

}
