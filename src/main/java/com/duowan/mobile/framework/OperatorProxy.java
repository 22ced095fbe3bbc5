/*
 * Describes one operator proxy: a type code fixed at construction, plus a proxy address and
 * credentials that can be replaced at any time through atomic references. Both start null until
 * setProxy and setAuthInfo are called.
 */
package com.duowan.mobile.framework;

import java.util.concurrent.atomic.AtomicReference;

public class OperatorProxy {
  
  public static class ProxyAddr {
    public final String addr;
    public final int port;
    
    public ProxyAddr(String ip, int port) {
      this.addr = ip;
      this.port = port;
    }
    
    @Override
    public String toString() {
      // For address h and port 80 this gives h; port:80.
      StringBuilder str = new StringBuilder(addr);
      str.append("; port:");
      str.append(port);
      return str.toString();
    }
  }
  
  private final AtomicReference<AuthInfo> mAuthInfo = new AtomicReference<AuthInfo>();
  private final AtomicReference<ProxyAddr> mProxy = new AtomicReference<ProxyAddr>();
  private final int mType;
  
  public OperatorProxy(int type) {
    mType = type;
  }
  
  public int getType() {
    return mType;
  }
  
  public void setAuthInfo(String user, String pwd) {
    // Credentials are always wrapped as UnicomAuthInfo, whatever the type code.
    mAuthInfo.set(new UnicomAuthInfo(user, pwd));
  }
  
  public AuthInfo getAuthInfo() {
    return mAuthInfo.get();
  }
  
  public void setProxy(String addr, int port) {
    mProxy.set(new ProxyAddr(addr, port));
  }
  
  public ProxyAddr getProxy() {
    return mProxy.get();
  }
}
