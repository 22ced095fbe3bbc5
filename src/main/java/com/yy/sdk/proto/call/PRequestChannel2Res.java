/*
 * Reply to a channel request: four ints (request id, source id, session id, session timestamp),
 * then a list of PYYMediaServerInfo entries handled by IProtoHelper. size is those 16 bytes plus
 * the list's encoded size. unmarshall replaces mMsInfos with the helper's result.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PRequestChannel2Res implements Marshallable {

	public static final int mUri = 4808;
	public int  mReqId;
	public int  mSrcId;
	public int  mSid;
	public int	 mSidTimestamp;
	public Vector<PYYMediaServerInfo> mMsInfos;
	public String toString(){
		String res = "";
		res += "mReqId:" + (mReqId&0xffffffffL);
		res += " mSrcId:" + (mSrcId&0xffffffffL);
		res += " mSid:" + (mSid&0xffffffffL);
		res += " mSidTimestamp:" + mSidTimestamp;
		int infolen = (mMsInfos==null?0:mMsInfos.size());
		res += " mMsInfos.len:" + infolen;
		// Each server entry is printed on its own lines, preceded by its index.
		res += " \n";
		if(mMsInfos != null){
			for(int i =0;i<mMsInfos.size();i++){
				res += "i:" + i +"\n";
				res += mMsInfos.get(i).toString();
				res += " \n";
			}
		}
		return res;
	}
	
	@Override
	public int size() {
		int size = 16;
		size += IProtoHelper.calcMarshallSize(mMsInfos);
		return size;
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mReqId);
		buf.putInt(mSrcId);
		buf.putInt(mSid);
		buf.putInt(mSidTimestamp);
		buf = IProtoHelper.marshall(buf, mMsInfos,PYYMediaServerInfo.class);
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mReqId = buf.getInt();
			mSrcId = buf.getInt();
			mSid = buf.getInt();
			mSidTimestamp = buf.getInt();
			mMsInfos = IProtoHelper.unMarshall(buf, mMsInfos,PYYMediaServerInfo.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}  catch (InvalidProtocolData e){
			throw e;
		}
	
	}

}
