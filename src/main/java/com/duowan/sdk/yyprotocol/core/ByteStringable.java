/*
 * Callback pair that writes an object into a ByteString and reads it back.
 */
package com.duowan.sdk.yyprotocol.core;

public interface ByteStringable {
	void toString(ByteString ss);
	void unString(ByteString ss);
}
