package com.yy.sdk.outlet;

/** Network timeouts of the SDK, in milliseconds. */
public class SDKTimeouts {
    public static final int TCP_CONN_TIMEOUT = 10000;
    public static final int IP_READ_TIMEOUT = 15000;
}
