/*
 * Call-start message. It has a fixed header (source, target, version byte, session), a map of int
 * keys to strings, a timestamp, optional media server info, a flag, an other-info field, a group
 * id and optional peer info. Bit 0 of mVersion decides whether the media server info or a 4-byte
 * zero sits in its place, and size, marshall and unmarshall all test that bit the same way. On
 * decode, each field after mFlag is read only while bytes remain.
 */
package com.yy.sdk.proto.call;

import android.annotation.SuppressLint;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The lint suppression allows a Map with Integer keys where SparseArray would otherwise be
 * suggested.
 */
@SuppressLint("UseSparseArrays")
public class PStartCall implements Marshallable {
	public static final int mUri = 6088;

	public int   mSrcUid;
	public int   mTarUid;
	public byte  mVersion;
	public int   mSid;
	public Map<Integer, String> mAttenderInfo; 
	public int  mTimestamp;
	public PYYMediaServerInfo   mMsInfo;
	public short mFlag;
	public int mGid;
	public String mOtherInfo;
	public PeerInfo mPeerInfo;
	
	public String toString(){
		String res = "";
		res += "mSrcUid:" + mSrcUid;
		res += " mTarUid:" + mTarUid;
		res += " mVersion:" + mVersion;
		res += " mSid:" + mSid;
		
		res += " mAttenderInfo.len:" + (mAttenderInfo==null?0:mAttenderInfo.size());
		if(mMsInfo != null){
			res += "\n mMsInfo.info:" + mMsInfo.toString();
		}
		
		if(mOtherInfo != null){
			res += "\n mOtherInfo.info:" + mOtherInfo;
		}

		
		return res;
	}
	
	@Override
	public int size() {
		int size = 4+4+1+4+4; //fix size;
		size += 4; // for mAttenderInfo.size();
		if (mAttenderInfo != null && mAttenderInfo.size() > 0) {
			// Each entry costs 4 key bytes, 1 separator byte, a 2-byte length and the string's
			// bytes in the platform default charset. For example, {7:"ab"} adds 9.
			for (int key : mAttenderInfo.keySet()) {
				size += 4;
				size += 1;
				size += 2;
				size += mAttenderInfo.get(key).getBytes().length;
			}
		}
		// If bit 0 is set but mMsInfo is null, 4 bytes are counted, matching the zero int that
		// marshall writes in that case.
		if((mVersion&0x01) >0){
			size += (mMsInfo==null ? 4:mMsInfo.size());
		}else{
			size += 4;// send the media server ip version no media server info;
		}
		size += 2;
		size += 4; // gid
		size += 2; // other info len
		if(mPeerInfo != null){
			size += mPeerInfo.size();
		}
		return size;
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer buf) {
		buf.putInt(mSrcUid);
		buf.putInt(mTarUid);
		buf.put(mVersion);
		buf.putInt(mSid);
		if (mAttenderInfo != null && mAttenderInfo.size() > 0) {
			buf.putInt(mAttenderInfo.size());
			for (int key : mAttenderInfo.keySet()) {
				buf.putInt(key);
				// The '=' separator is written here, but on read it is skipped without being
				// checked.
				buf.put((byte) '=');
				byte[] value = mAttenderInfo.get(key).getBytes();
				buf.putShort((short) value.length);
				buf.put(value);
			}
		} else {
			buf.putInt(0);
		}
		buf.putInt(mTimestamp);
		if((mVersion&0x01) >0 && mMsInfo != null){
			buf = mMsInfo.marshall(buf);
		}else{
			buf.putInt(0);
		}
		buf.putShort(mFlag);
		
		/**
		 * opaque other_info<0..65535>;
		 */
		buf.putShort((short) 0);
		// The group id follows the empty other-info field, matching the order unmarshall reads
		// them.
		buf.putInt(mGid);
		
		if(mPeerInfo != null){
			buf = mPeerInfo.marshall(buf);
		}
		return buf;
	}

	@Override
	public void unmarshall(ByteBuffer buf) throws InvalidProtocolData {
		try {
			mSrcUid = buf.getInt();
			mTarUid = buf.getInt();
			mVersion = buf.get();
			mSid = buf.getInt();
			// Fresh containers are made on every decode. mPeerInfo is created up front, so it
			// exists even when the buffer ends before any peer data.
			mAttenderInfo = new HashMap<Integer, String>();
			mPeerInfo = new PeerInfo();
			int size =buf.getInt();
			// A count above 512 is rejected before the loop. A negative count simply runs the loop
			// zero times.
			if(size > 512){
				throw new InvalidProtocolData(1);
			}
			for (int i = 0; i < size; i++) {
				int key = buf.getInt();
				buf.get();
				short len = buf.getShort();
				// A negative string length is rejected before the array is allocated. Strings are
				// decoded with the platform default charset.
				if(len < 0){
					throw new InvalidProtocolData(1);
				}
				byte[] value = new byte[len];
				buf.get(value, 0, len);
				mAttenderInfo.put(key, new String(value));
			}
			mTimestamp = buf.getInt();
			if((mVersion&0x01) >0 ){
				mMsInfo = new PYYMediaServerInfo();
				mMsInfo.unmarshall(buf);
			}else{
				buf.getInt();
			}
			mFlag = buf.getShort();
			// If the buffer ends right after mFlag, mOtherInfo and mGid keep their previous
			// values, and mPeerInfo stays as freshly created.
			if(buf.remaining() >0){
				byte []infobytes = null;
				infobytes = IProtoHelper.unMarshall(buf, infobytes);
				if(infobytes != null){
					mOtherInfo = new String(infobytes);
				}else{
					mOtherInfo = null;
				}
			}
			if(buf.remaining() >0){
				mGid = buf.getInt();
			}

			// Peer info is decoded only when bytes remain after the group id.
			if(buf.remaining() > 0){
				mPeerInfo.unmarshall(buf);
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e){
			throw e;
		}
	}

}
