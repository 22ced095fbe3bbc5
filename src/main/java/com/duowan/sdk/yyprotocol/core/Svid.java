/*
 * Integer service id constants shared by the protocol code.
 */
package com.duowan.sdk.yyprotocol.core;

public class Svid {
	public static final int SESSION_SVID = 2;
	public static final int SERVICE_SVID = 88;
	public static final int IMGENERALAPP_SVID = 59;
}
