/*
 * Writes the exponent, then the modulus, through IProtoHelper; size sums both marshalled sizes.
 */
package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/** Sends the client's RSA public key (exponent, then modulus) to ask for a session key. */
public class PExchangeKey implements Marshallable {
    /**
     * Not marshalled: it travels with the object only.
     */
    public int uri;
    public byte[] publicKeyE;
    public byte[] publicKeyN;

    public PExchangeKey() {
    }

    public PExchangeKey(int uri, byte[] e, byte[] n) {
        this.uri = uri;
        this.publicKeyE = e;
        this.publicKeyN = n;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, publicKeyE);
        IProtoHelper.marshall(out, publicKeyN);
        return out;
    }

    @Override
    public int size() {
        return IProtoHelper.calcMarshallSize(publicKeyE) + IProtoHelper.calcMarshallSize(publicKeyN);
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Read back in write order, so exponent and modulus keep their places.
        publicKeyE = IProtoHelper.unMarshall(in, publicKeyE);
        publicKeyN = IProtoHelper.unMarshall(in, publicKeyN);
    }
}
