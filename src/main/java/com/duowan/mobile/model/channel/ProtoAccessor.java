/*
 * Sends encoded protocol messages as byte arrays, through either of two write paths.
 */
package com.duowan.mobile.model.channel;

public interface ProtoAccessor {
	public void writeProto(byte[] msg);
	public void writeTransProto(byte[] msg);
}
