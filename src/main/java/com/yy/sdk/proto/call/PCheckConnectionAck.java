package com.yy.sdk.proto.call;

/**
 * The peer's answer to PCheckConnection. Its wire form is the call head alone.
 */
public class PCheckConnectionAck extends PCallHead {
	public static final int mUri = 9672;
}
