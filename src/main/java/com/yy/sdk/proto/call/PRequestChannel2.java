/*
 * Channel request carrying a list of PYYUserInfo entries. The wire order differs from the field
 * order: reqId, srcId, the short flag, the user list, then sid and appId. marshall and unmarshall
 * both follow this order, and size adds 18 fixed bytes (four ints and the flag) to the list's
 * encoded size.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PRequestChannel2 implements Marshallable {
	public static final int mUri = 4552;
	public int  mReqId;
	public int  mSrcId;
	public Vector<PYYUserInfo> mUinfos; 
	public int   mSid;
	public short  mFlag;
	public int mAppId;
	public String toString(){
		String res = "";
		res += "mReqId:" + mReqId;
		res += " mSrcId:" + mSrcId;
		res += " mFlag:" + mFlag;
		res += " mSid:" + mSid;
		res += " mAppId:" + mAppId;
		int len = (mUinfos==null?0:mUinfos.size());
		res += " mUinfos.len:" + len;
		if(len>0){
			// Only the first user entry is printed. The others are reflected only in the
			// mUinfos.len count.
			PYYUserInfo info = mUinfos.elementAt(0);
			res += " mUinfos[0] ==> mSrcId:" + info.mSrcId + " mIP:" + info.mIP + " mClientType:" + info.mClientType; 
		}
		return res;
	}
	
	@Override
	public int size() {
		int size = 18; //fixed size
		size += IProtoHelper.calcMarshallSize(mUinfos);
		return size;
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mReqId);
		buf.putInt(mSrcId);
		buf.putShort(mFlag);
		buf = IProtoHelper.marshall(buf, mUinfos,PYYUserInfo.class);
		buf.putInt(mSid);
		buf.putInt(mAppId);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mReqId = buf.getInt();
			mSrcId = buf.getInt();
			mFlag = buf.getShort();
			// mSid and mAppId come after the variable-length list, so they can only be read once
			// the helper has consumed it.
			mUinfos = IProtoHelper.unMarshall(buf, mUinfos,PYYUserInfo.class);
			mSid = buf.getInt();
			mAppId = buf.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}  catch (InvalidProtocolData e){
			throw e;
		}
	}
	

}
