package com.yy.sdk.proto.call;

/**
 * The peer's ack of PExChangeInfo. Its wire form is the call head alone.
 */
public class PExChangeInfoAck extends PCallHead {
	public static final int mUri = 8392;
}
