package com.duowan.sdk.yyprotocol.core;

/**
 * An unsigned 32-bit value of a packet header.
 */
public class Uint32 {
	private final int mValue;

	public Uint32(int value) {
		mValue = value;
	}

	public int toInt() {
		return mValue;
	}
}
