package com.yy.sdk.proto.call;

/**
 * The peer's ack of PStopCall. Its wire form is the call head alone.
 */
public class PStopCallAck extends PCallHead {
	public static final int mUri = 9160;
}
