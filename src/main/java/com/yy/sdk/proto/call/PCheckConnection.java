package com.yy.sdk.proto.call;

/**
 * Asks the peer whether the call is still connected; it answers with PCheckConnectionAck. Its wire
 * form is the call head alone.
 */
public class PCheckConnection extends PCallHead {
	public static final int mUri = 9416;
}
