package com.duowan.mobile.login.policy;

/**
 * Login by account and password without user action
 */
public class AutoUserLoginPolicy extends UserLoginPolicy {

    @Override
    protected boolean isRetryAfterFail() {
        return true;
    }

    @Override
    protected int getMaxRetryCount() {
        // Equals INFINITE, so canRetry never caps the retry count here.
        return -1;
    }
}
