package com.yy.sdk.proto.call;

/**
 * The caller confirms the call after the callee's alerting. Its wire form is the call head alone.
 */
public class PStartCallConfirm extends PCallHead {
	public static final int mUri = 8648;
}
