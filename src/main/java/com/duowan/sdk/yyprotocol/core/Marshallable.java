/*
 * Writes an object into a Pack and refills it from an Unpack.
 */
package com.duowan.sdk.yyprotocol.core;

public interface Marshallable {
	void marshall(Pack p);
	void unmarshall(Unpack unpack);
}
