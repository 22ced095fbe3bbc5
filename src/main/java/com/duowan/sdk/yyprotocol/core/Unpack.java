package com.duowan.sdk.yyprotocol.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The body of a received packet, read little-endian by a Marshallable's unmarshall.
 */
public class Unpack {
	private final ByteBuffer mBuffer;

	public Unpack(byte[] data, int offset, int length) {
		mBuffer = ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
	}
}
