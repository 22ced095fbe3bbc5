/*
 * Keeps the pending messages as a string vector. IProtoHelper does all the encoding: marshall,
 * calcMarshallSize and unMarshall all use its count-prefixed list format for String.
 */
package com.yy.sdk.proto.sleep;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.Vector;

/** The answer to PCS_IMSleepPing: the messages waiting for the sleeping client. */
public class PCS_IMSleepPingRes implements Marshallable {
    public static final int uri = 12055;
    public Vector<String> data = new Vector<String>();

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        return IProtoHelper.marshall(out, data, String.class);
    }

    @Override
    public int size() {
        return IProtoHelper.calcMarshallSize(data);
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // The result IProtoHelper returns replaces data, so data refers to whatever vector it
        // gives back.
        data = IProtoHelper.unMarshall(in, data, String.class);
    }
}
