package com.yy.sdk.proto.call;

/**
 * The callee's ack of PStartCallConfirm. Its wire form is the call head alone.
 */
public class PStartCallConfirmAck extends PCallHead {
	public static final int mUri = 8904;
}
