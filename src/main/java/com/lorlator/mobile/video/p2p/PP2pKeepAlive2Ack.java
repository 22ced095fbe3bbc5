/*
 * Serializes and parses an 18-byte little-endian keep-alive ack: a 10-byte header of length, uri
 * and a short, then the peer uid and a timestamp.
 */
package com.lorlator.mobile.video.p2p;

import com.lorlator.mobile.video.protocol.Marshallable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PP2pKeepAlive2Ack implements Marshallable {
    public static final int PKT_SIZE = 18;

    public int peerUid;
    public int timestamp;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // Only the limit is checked, against the full 18 bytes (4+4+2+4+4).
        if (out.limit() < PKT_SIZE) return null;

        out.order(ByteOrder.LITTLE_ENDIAN);

        out.putInt(PKT_SIZE);			// len
        out.putInt(5378306);	// uri
        out.putShort((short) 200);
        out.putInt(peerUid);
        out.putInt(timestamp);

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) {
        in.position(10); // skip header
        peerUid = in.getInt();
        timestamp = in.getInt();
    }

    @Override
    public int size() {
        return PKT_SIZE;
    }
}
