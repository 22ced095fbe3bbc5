package com.duowan.mobile.login.policy;

import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * Different login policy for login behavior difference between guest login, 
 * normal user login, relogin and auto login
 */
public abstract class ILoginPolicy {

    public interface OnProtoListener {
        void onProto(LoginResult result, ProtoOperation op);
    }

    public enum ProtoOperation {
        END,
        RETRY,
        WAIT,
    }

    /**
     * needReconnect holds only while the count is 0, so there is one reconnect between resets.
     */
    public static final int MAX_RECONNECT = 1;
    public static final long RECONNECT_DELAY = TimeUnit.SECONDS.toMillis(2);

    /**
     * A getMaxRetryCount value meaning no cap in canRetry.
     */
    protected static final int INFINITE = -1;
    protected AtomicInteger mReconnectCount = new AtomicInteger();
    protected AtomicInteger mRetryCount = new AtomicInteger();
    protected AtomicReference<OnProtoListener> mProtoListener = new AtomicReference<>();

    /**
     * @return Retry interval for each login
     */
    public long getReconnectDelay() {
        return RECONNECT_DELAY;
    }

    /**
     * @return Type of login
     */
    public abstract AccountType getLoginType();

    /**
     * Reset reconnect count to 0
     */
    public void resetReconnectCount() {
        mReconnectCount.set(0);
    }

    /**
     * Increase reconnect count
     */
    public void addReconnectCount() {
        // The value logged is the count after the increment.
        int count = mReconnectCount.incrementAndGet();
        YLog.debug(BaseLoginPolicy.TAG, "addReconnectCount, old count = %d", count);
    }

    /**
     * @return Can reconnect to login sever
     */
    public boolean needReconnect() {
        int count = mReconnectCount.get();
        YLog.debug(BaseLoginPolicy.TAG, "needReconnect, count = %d, max = %d", count, MAX_RECONNECT);
        // With MAX_RECONNECT 1: a count of 0 gives true, and a count of 1 or more gives false.
        return count < MAX_RECONNECT;
    }

    /**
     * Set listener to handle server response
     *
     * @param listener Listener for response
     */
    public void setProtoListener(OnProtoListener listener) {
        mProtoListener.set(listener);
    }

    /**
     * @return Next policy if fail
     */
    public abstract ILoginPolicy nextPolicy();

    /**
     * Write login proto to server
     */
    public abstract void writeLoginProto(BaseLoginRequest lr);

    /**
     * @return Handle the proto from server
     */
    public boolean onLoginProto(IProto proto) { return false; }

    /**
     * Report begin of login
     */
    public abstract void reportBegin();

    /**
     * Report end information of login
     *
     * @param result
     */
    public abstract void reportEnd(LoginResult result);

    protected abstract int getMaxRetryCount();
    protected abstract boolean isRetryAfterFail();
    /**
     * Does nothing when no listener is set. The listener is read once, so a concurrent
     * setProtoListener only affects later calls.
     */
    protected void reportProto(LoginResult result, ProtoOperation op) {
        OnProtoListener listener = mProtoListener.get();
        if (null != listener) {
            listener.onProto(result, op);
        }
    }

    /**
     * Reset retry count and related reconnect count to 0
     */
    public void resetRetryCount() {
        // The reconnect count is also cleared, so each fresh retry sequence starts with its
        // reconnect available.
        mRetryCount.set(0);
        resetReconnectCount();
    }

    /**
     * Increase retry count
     */
    public void addRetryCount() {
        int retry = mRetryCount.incrementAndGet();
        YLog.debug(BaseLoginPolicy.TAG, "addRetryCount, old retry = %d", retry);
    }

    /**
     * @return Can retry
     */
    public boolean canRetry() {
        // The checks run in order. If isRetryAfterFail is false, retry is refused whatever the
        // maximum. INFINITE allows unlimited retries. Otherwise retry must be below max: a max of
        // 0 never retries, and a max of 3 stops once 3 retries have been counted.
        boolean can = true;
        YLog.debug(BaseLoginPolicy.TAG, "canRetry begin");
        // do/while(false) lets each check leave early with break.
        do {
            if (!isRetryAfterFail()) {
                can = false;
                YLog.debug(BaseLoginPolicy.TAG, "canRetry, don't retry after fail");
                break;
            }

            int max = getMaxRetryCount();
            YLog.debug(BaseLoginPolicy.TAG, "canRetry, maxRetry = %d", max);
            if (INFINITE == max) {
                break;
            }

            max = getMaxRetryCount();
            int retry = mRetryCount.get();
            YLog.debug(BaseLoginPolicy.TAG, "canRetry, retry = %d, maxRetry = %d", retry, max);
            can = retry < max;
        } while (false);
        return can;
    }

    /**
     * Whether need to break previous link
     *
     * @return
     */
    public boolean needBreakPreviousLink() {
        // By default every policy breaks the previous link before logging in.
        return true;
    }

    /**
     * Break previous link before login
     */
    public abstract void onBreakPreviousLink();

    /**
     * Handle callback by TCP layer for connect to TCP server
     *
     * @param success
     * @param cost
     */
    public void onConnect(boolean success, long cost) { }

    /**
     * Begin to wait network for login
     */
    public void onWaitNetwork() { }

    /**
     * Login begin
     *
     * @param context
     */
    public void onLoginBegin(Object context) { }

    /**
     * Login end
     *
     * @param context
     * @param result
     */
    public void onLoginEnd(Object context, LoginResult result) { }
}
