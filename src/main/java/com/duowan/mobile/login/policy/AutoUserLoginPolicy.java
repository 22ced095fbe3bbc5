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
        // canRetry never caps the retry count here.
        return INFINITE;
    }
}
