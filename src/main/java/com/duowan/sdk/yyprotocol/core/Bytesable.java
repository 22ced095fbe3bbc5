/*
 * Same contract as ByteStringable: write into and read back from a ByteString.
 */
package com.duowan.sdk.yyprotocol.core;

public interface Bytesable {
	void toString(ByteString bs);
	void unString(ByteString bs);
}
