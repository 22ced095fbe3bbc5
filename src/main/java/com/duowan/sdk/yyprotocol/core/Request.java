package com.duowan.sdk.yyprotocol.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A received packet: a little-endian header of length (4 bytes), uri (4) and result code (2),
 * then the body. YYProtocolHub reads the header with head() when the uri comes inside the data;
 * otherwise the whole data is the body.
 */
public class Request {
	private static final int HEADER_SIZE = 10;
	private final byte[] mData;
	private int mBodyOffset = 0;
	private Uint32 mUri;

	public Request(byte[] data) {
		mData = data;
	}

	public void head() {
		ByteBuffer buf = ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
		buf.getInt();
		mUri = new Uint32(buf.getInt());
		buf.getShort();
		mBodyOffset = HEADER_SIZE;
	}

	public Uint32 getUri() {
		return mUri;
	}

	public Unpack getPackData() {
		return new Unpack(mData, mBodyOffset, mData.length - mBodyOffset);
	}
}
