package com.yy.sdk.proto.call;

/**
 * The caller's ack of the callee's PStartCallRes. Its wire form is the call head alone.
 */
public class PContractAck extends PCallHead {
	public static final int mUri = 7368;
}
