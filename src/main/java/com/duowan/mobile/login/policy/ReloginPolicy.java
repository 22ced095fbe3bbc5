/*
 * Logs in again with the stored credentials after a user login; UserLoginPolicy.nextPolicy creates
 * it. Retries have no count limit but go on only while LoginInfo marks the password valid. Delays
 * between attempts grow with each retry and cycle back.
 */
package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginRequest;
import com.duowan.mobile.model.LoginInfo;

import java.util.concurrent.TimeUnit;

public class ReloginPolicy extends UserLoginPolicy {
    private static final double EXP_WEIGHT = 0.25;
    private static final int MAX_RELOGIN_RETRY = 5;
    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final long LONG_INTERVAL = TimeUnit.SECONDS.toMillis(60);

    private int mRetryTimes;

    @Override
    public long getReconnectDelay() {
        // Delay is 10000 ms times e^(0.25 × (n mod 5)): n=1 gives about 12840 ms, n=4 about 27182
        // ms, and n=5 drops back to 10000 ms. The 60 s cap is above the largest value, about 27 s.
        ++mRetryTimes;
        long interval = (long) (INTERVAL * Math.exp(EXP_WEIGHT
                * (mRetryTimes % MAX_RELOGIN_RETRY)));
        return Math.min(interval, LONG_INTERVAL);
    }

    @Override
    public AccountType getLoginType() {
        return AccountType.UserRelogin;
    }

    @Override
    public int getBeginMsg() {
        return 4;
    }

    @Override
    public int getEndMsg() {
        // Also zeroes the attempt counter, so the next relogin run starts its delays at n=1.
        mRetryTimes = 0;
        return 5;
    }

    @Override
    public boolean isRetryAfterFail() {
        // stopLoginForUser clears password validity, which ends these retries.
        return LoginInfo.getInstance().isPasswordValid();
    }

    @Override
    protected int getMaxRetryCount() {
        return INFINITE;
    }

    @Override
    public ILoginPolicy nextPolicy() {
        return this;
    }

    @Override
    public void writeLoginProto(BaseLoginRequest lr) {
        LoginInfo login = LoginInfo.getInstance();
        // Nothing is sent once the password is marked invalid.
        if (login.isPasswordValid()) {
            sendLoginProto((LoginRequest) lr);
        }
    }
}
