package com.duowan.mobile.framework;

/**
 * Integer type codes for operator proxies: a WAP and a NET family, each with HTTP and TCP
 * variants.
 */
public interface OperatorProxyType {

  public static final int WAP_HTTP     = 100;
  public static final int WAP_TCP      = 101;
  
  public static final int NET_HTTP     = 200;
  public static final int NET_TCP      = 201;
}
