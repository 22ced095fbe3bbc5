/*
 * Holds a call's media server details (ids, a timestamp, an opaque cookie and two proxy address
 * lists) and carries them both in the wire protocol and across Android Parcels. The Parcel path
 * reuses the wire format: writeToParcel marshalls into a buffer sized by size() and writes its
 * length and bytes, and readFromParcel reads them back and unmarshalls them. size() must therefore
 * match exactly what marshall writes.
 */
package com.yy.sdk.proto.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PYYMediaServerInfo implements Parcelable, Marshallable {
    public int mSrcId;
    public int mPipUid;
    public int mTimestamp;
    public byte[] mCookie;
    public Vector<IpInfo> mMediaProxyInfo;
    public Vector<IpInfo> mVideoProxyInfo;

	@Override
	public String toString() {
        String result = "";
        result += "mSrcId:" + mSrcId;
        result += " mPipUid:" + mPipUid;
        result += " mTimestamp:" + mTimestamp;
        
        result += " mCookie.len:" + (mCookie == null ? 0 : mCookie.length);
        if (mCookie != null && mCookie.length > 0) {
        	// Java array toString gives the array type and identity hash, not the cookie bytes.
        	result += " mCookie:" + mCookie.toString();
        }
        
        result += " mMediaProxyInfo.len:" + (mMediaProxyInfo == null ? 0 : mMediaProxyInfo.size());
        if (mMediaProxyInfo != null) {
            for (IpInfo one : mMediaProxyInfo) {
            	result += one.toString();
            }
            result += "\n";
        }
        
        result += " mVideoProxyInfo.len:" + (mVideoProxyInfo == null ? 0 : mVideoProxyInfo.size());
        if (mVideoProxyInfo != null) {
            for (IpInfo one : mVideoProxyInfo) {
            	result += one.toString();
            }
            result += "\n";
        }
		
		return result;
	}

	@Override
	public int size() {
        // Three ints take 12 bytes and the cookie length 2 more; a 10-byte cookie gives 12 + 2 +
        // 10 = 24 before the two lists.
        int result = 0;
        result += 4;
        result += 4;
        result += 4;
        
        result += 2;
        if (mCookie != null) {
            result += mCookie.length;
        }
        
        result += IProtoHelper.calcMarshallSize(mMediaProxyInfo);
        result += IProtoHelper.calcMarshallSize(mVideoProxyInfo);

        return result;

	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSrcId);
		out.putInt(mPipUid);
		out.putInt(mTimestamp);
		
        // A null cookie is written as length 0, so it costs exactly the 2 bytes size() counts.
        if (mCookie == null) {
            out.putShort((short)0);
        } else {
            out.putShort((short)mCookie.length);
            out.put(mCookie, 0, mCookie.length);
        }
        
        out = IProtoHelper.marshall(out, mMediaProxyInfo, IpInfo.class);
        out = IProtoHelper.marshall(out, mVideoProxyInfo, IpInfo.class);
        
        return out;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mSrcId = in.getInt();
			mPipUid = in.getInt();
			mTimestamp = in.getInt();
			
			short cookie_len = in.getShort();
			// A short holds at most 32767, so in practice this rejects lengths whose top bit is
			// set.
			if (cookie_len < 0 || cookie_len > (1024 * 256)) {
				throw new InvalidProtocolData(1);
			}
			
			if (cookie_len > 0) {
				mCookie = new byte[cookie_len];
				in.get(mCookie);
			} else {
				// A zero length yields null, so both a null and an empty cookie come back as null.
				mCookie = null;
			}
			
			mMediaProxyInfo = IProtoHelper.unMarshall(in, mMediaProxyInfo, IpInfo.class);
			mVideoProxyInfo = IProtoHelper.unMarshall(in, mVideoProxyInfo, IpInfo.class);

		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e) {
			throw (e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Both sides use ByteBuffer.wrap with its default big-endian order, so the bytes written
		// here unmarshall the same way in readFromParcel.
		byte[] buf = new byte[size()];
		marshall(ByteBuffer.wrap(buf));
		
		dest.writeInt(buf.length);
		dest.writeByteArray(buf);
	}
	
    public static final Parcelable.Creator<PYYMediaServerInfo> CREATOR = new Parcelable.Creator<PYYMediaServerInfo>() {

        @Override
        public PYYMediaServerInfo createFromParcel(Parcel src) {
        	return new PYYMediaServerInfo(src);
        }

        @Override
        public PYYMediaServerInfo[] newArray(int size) {
            return new PYYMediaServerInfo[size];
        }
    };
	
	public void readFromParcel(Parcel src) {
		// The length written first sizes the array that readByteArray fills.
		int len = src.readInt();
		byte[] buf = new byte[len];
		src.readByteArray(buf);
		try {
			unmarshall(ByteBuffer.wrap(buf));
		} catch (InvalidProtocolData e) {
			// On bad data the error is only printed; fields read before the failure keep their new
			// values and the rest keep their old ones.
			e.printStackTrace();
		}
	}
	
	public PYYMediaServerInfo() {
		
	}
	
	/**
	 * Used by CREATOR to rebuild an instance from a Parcel.
	 */
	private PYYMediaServerInfo(Parcel src) {
		readFromParcel(src);
	}
}
