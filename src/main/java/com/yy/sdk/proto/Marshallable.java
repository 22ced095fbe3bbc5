package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * A protocol body: size() is the byte count marshall writes into a little-endian buffer, and
 * unmarshall reads the fields back in the same order.
 */
public interface Marshallable {
    ByteBuffer marshall(ByteBuffer out);

    int size();

    void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
