/*
 * Fixed-layout record of the remote party in a call: video size, versions, call reason, sequence
 * id, platform, network and call type. Height goes before width on both write and read, and the
 * trailing mUVersion is optional when reading.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PeerInfo implements Marshallable {
	/**
	 * 2 + 2 + 4 + 4 + 4 + 1 + 1 + 1 + 4 = 23 bytes, matching marshall field by field.
	 */
	final static int SIZE = 2 + 2 + 4 + 4 + 4 + 1 + 1 + 1 + 4;

	public short mWidth;
	public short mHeight;
	public int mVersion;
	public int mCallReason;
	public int mCallSeqid;
	public byte mPlatform;
	public byte mNet;
	public byte mCallType;
	public int mUVersion;

	@Override
	public String toString() {
		String info = "PeerInfo mWidth:" + mWidth + ", mHeight:" + mHeight
				+ ", mVersion:" + mVersion + ", mCallReason:" + mCallReason
				+ ", mCallSeqid:" + (0xFFFFFFFFL & mCallSeqid) + ", mPlatform:"
				+ mPlatform + ", mNet:" + mNet + ", mCallType:" + mCallType
				+ ", mUVersion:" + mUVersion;
		return info;
	}

	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putShort(mHeight);
		out.putShort(mWidth);
		out.putInt(mVersion);
		out.putInt(mCallReason);
		out.putInt(mCallSeqid);
		out.put(mPlatform);
		out.put(mNet);
		out.put(mCallType);
		out.putInt(mUVersion);
		return out;
	}

	/**
	 * A BufferUnderflowException is not caught here; PStartCallRes turns it into
	 * InvalidProtocolData.
	 */
	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		mHeight = in.getShort();
		mWidth = in.getShort();
		mVersion = in.getInt();
		mCallReason = in.getInt();
		mCallSeqid = in.getInt();
		mPlatform = in.get();
		mNet = in.get();
		mCallType = in.get();
		// A message without the last int leaves mUVersion unchanged, 0 on a fresh object.
		if (in.hasRemaining()) {
			mUVersion = in.getInt();
		}
	}
}
