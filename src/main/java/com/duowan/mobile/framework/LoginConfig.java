package com.duowan.mobile.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Three independent login switches, for guest login, automatic login and saving the account. Each
 * is an atomic flag that starts false and can be set or read from any thread.
 */
public class LoginConfig {
  
  private AtomicBoolean mEnableGuest     = new AtomicBoolean(false);
  private AtomicBoolean mEnableAutoLogin = new AtomicBoolean(false);
  private AtomicBoolean mSaveAccount     = new AtomicBoolean(false);
  
  public void enableGuest(boolean bVal) {
    mEnableGuest.set(bVal);
  }
  
  public boolean isGuestEnabled() {
    return mEnableGuest.get();
  }
  
  public void enableAutoLogin(boolean bVal) {
    mEnableAutoLogin.set(bVal);
  }
  
  public boolean isAutoLoginEnabled() {
    return mEnableAutoLogin.get();
  }
  
  public void enableSaveAccount(boolean bVal) {
    mSaveAccount.set(bVal);
  }
  
  public boolean isSaveAccountEnabled() {
    return mSaveAccount.get();
  }
}
