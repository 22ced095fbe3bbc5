/*
 * Holds the client's connection-check answer as a single int. marshall writes it and size reports
 * 4.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** The client's answer to the server's connection check: its uid. */
public class PSC_PingResCheckConn implements Marshallable {
    public static final int uri = 128535;
    public int m_uid;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(m_uid);
        return out;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // A body shorter than 4 bytes raises InvalidProtocolData.
            m_uid = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
