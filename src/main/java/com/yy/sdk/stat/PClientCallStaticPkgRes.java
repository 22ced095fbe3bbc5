/*
 * Holds the stat ack as one int. marshall writes it, and unmarshall reads it or raises
 * InvalidProtocolData.
 */
package com.yy.sdk.stat;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** The server's acknowledgement (uri 512456) of the stat packet with this sequence. */
public class PClientCallStaticPkgRes implements Marshallable {
	public int mSequence;

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSequence);
		return out;
	}

	@Override
	public int size() {
		return 4;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			// A sender matches this mSequence against the seq of its queued HistoryItem.
			mSequence = in.getInt();
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}

	@Override
	public String toString() {
		return "PClientCallStaticPkgRes mSequence=" + mSequence;
	}
}
