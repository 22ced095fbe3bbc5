/*
 * Holds a user name and password, leaving subclasses to format them as HTTP and TCP proxy
 * credentials.
 */
package com.duowan.mobile.framework;

public abstract class AuthInfo {

  public final String name;
  public final String pass;
  
  public AuthInfo(String name, String pass) {
    this.name = name;
    this.pass = pass;
  }
  
  public abstract String[] getHttpProxyAuthInfo();
  
  public abstract String getTcpProxyAuthInfo();
}
