package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/** The server's answer to PExchangeKey: the RC4 session key encrypted with the client's key. */
public class PExchangeKeyRes implements Marshallable {
    public byte[] encSessionKey;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, encSessionKey);
        return out;
    }

    @Override
    public int size() {
        return IProtoHelper.calcMarshallSize(encSessionKey);
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        byte[] key = IProtoHelper.unMarshall(in, encSessionKey);
        encSessionKey = key == null ? new byte[0] : key;
    }
}
