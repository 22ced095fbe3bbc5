/*
 * Converts bytes to a message; ProtoParsers moves to the next parser on null.
 */
package com.duowan.mobile.protocol;

public interface IProtoParser {
    public IProto parseProto(byte[] data);
}
