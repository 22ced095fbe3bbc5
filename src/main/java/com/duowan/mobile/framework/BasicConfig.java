/*
 * Process-wide network and logging settings reached through one shared instance, including proxy
 * settings. Each setting sits in an atomic holder or a copy-on-write list, so it can be read and
 * written from any thread without a lock. The defaults are set where the fields are declared: the
 * log tag and folder name both start as TAG, debugging and concurrent connect start on, the socket
 * type starts as Nio, and proxy use starts off. The server address manager is built lazily from
 * the stored context, so setContext should run before the first getAddrMgr call.
 */
package com.duowan.mobile.framework;

import android.content.Context;

import com.duowan.mobile.connection.socket.SocketType;
import com.duowan.mobile.utils.FP;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class BasicConfig {

  public static final String TAG = "yyAppSDK";

  private static final BasicConfig sInstance = new BasicConfig();

  /**
   * Returns the single instance made when the class loads; the static log-tag and folder-name
   * accessors read and write its fields too.
   */
  public static BasicConfig instance() {
    return sInstance;
  }

  public static String getLogTag() {
    return sInstance.mLogTag.get();
  }

  public static void setLogTag(String v) {
    sInstance.mLogTag.set(v);
  }

  public static String getExternalFolderName() {
    return sInstance.mExtFolderName.get();
  }

  public static void setExternalFolderName(String v) {
    sInstance.mExtFolderName.set(v);
  }
  
  private final AtomicReference<Context> mContext = new AtomicReference<Context>();
  public void setContext(Context context) {
    mContext.set(context);
  }
  public Context context() {
    return mContext.get();
  }
  
  private final AtomicReference<String> mExtFolderName = new AtomicReference<String>(TAG);

  private final AtomicReference<String> mLogTag = new AtomicReference<String>(TAG);

  private final AtomicBoolean mDebuggable = new AtomicBoolean(true);

  public void setDebuggable(boolean v) {
    mDebuggable.set(v);
  }

  public boolean isDebuggable() {
    return mDebuggable.get();
  }

  private final AtomicReference<SocketType> mSocketType = new AtomicReference<SocketType>(SocketType.Nio);

  public void setSocketType(SocketType v) {
    mSocketType.set(v);
  }

  public SocketType getSocketType() {
    return mSocketType.get();
  }
  
  private final AtomicReference<ServerAddrManager> mAddrMgr = new AtomicReference<ServerAddrManager>();
  /**
   * Double-checked creation: the lock-free read serves later calls, and the second read inside the
   * lock keeps two racing threads from each building a manager. The manager gets whatever
   * context() holds at that moment, which is null if setContext has not run yet.
   */
  public ServerAddrManager getAddrMgr() {
    ServerAddrManager mgr = mAddrMgr.get();
    if (mgr != null) {
      return mgr;
    }

    synchronized (this) {
      mgr = mAddrMgr.get();
      if (mgr != null) return mgr;

      mgr = new ServerAddrManager(context());
      mAddrMgr.set(mgr);
      return mgr;
    }
  }
  
  private final AtomicBoolean mEnableProxy = new AtomicBoolean();
  /**
   * Copy-on-write, so iterating the list is unaffected by adds or clears made from other threads.
   */
  private final CopyOnWriteArrayList<OperatorProxy> mOperatorProxy = new CopyOnWriteArrayList<OperatorProxy>();
  public void addOperatorProxy(OperatorProxy proxy) {
    mOperatorProxy.add(proxy);
  }
  
  public void clearOperatorProxy() {
    mOperatorProxy.clear();
  }
  
  public boolean enableOperatorProxy(boolean val) {
    // Returns the previous setting, not the new one; for example, the first call with true returns
    // false because the flag starts off.
    return mEnableProxy.getAndSet(val);
  }
  
  public boolean isOperatorProxyEnabled() {
    return mEnableProxy.get();
  }
  
  public List<OperatorProxy> getOperatorProxy() {
    // Passes the list through FP.toList rather than returning the field itself.
    return FP.toList(mOperatorProxy);
  }
  
  private final AtomicBoolean mConcurrentConnect = new AtomicBoolean(true);
  public void enableConcurrentConnect(boolean val) {
    mConcurrentConnect.set(val);
  }
  
  public boolean isConcurrentConnect() {
    return mConcurrentConnect.get();
  }
}
