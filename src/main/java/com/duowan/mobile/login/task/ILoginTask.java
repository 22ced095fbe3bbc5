/*
 * Base of the login state machine: each task performs one step in doRun and returns the task for
 * the next state. All tasks in a chain are built from the same policy and request, so counters and
 * the result carry from state to state. mRun starts true and is cleared by stop() or when run
 * returns. mSleep lets stop() and interrupt() cut a task's waits short.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.ThreadSleeper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ILoginTask {

    protected static final String TAG = "login";

    public static enum Type {
        Check, Connect, DoLogin, Retry, Result
    }

    protected final ThreadSleeper mSleep = new ThreadSleeper();
    protected final AtomicBoolean mRun = new AtomicBoolean(true);

    protected final ILoginPolicy mPolicy;

    protected final BaseLoginRequest mRequest;

    public ILoginTask(ILoginPolicy policy, BaseLoginRequest request) {
        mPolicy = policy;
        mRequest = request;
    }

    public BaseLoginRequest getRequest() {
        return mRequest;
    }

    public ILoginPolicy getPolicy() {
        return mPolicy;
    }

    /**
     * Only a ResultTask moves on to the policy's next policy; every other state keeps the current
     * one.
     */
    public ILoginPolicy nextPolicy() {
        return (mPolicy != null && getType() == Type.Result) ? mPolicy.nextPolicy() : mPolicy;
    }

    public LoginResult getResult() {
        // A null request yields INVALID_REQ instead of throwing.
        return mRequest != null ? mRequest.getResult() : LoginResult.INVALID_REQ;
    }

    public void interrupt() {
        mSleep.wake();
    }

    public boolean isRunning() {
        return mRun.get();
    }

    public void stop() {
        // mRun is cleared before waking so the woken wait loop sees the stop on its next check.
        mRun.set(false);
        interrupt();
    }

    public ILoginTask run(DataChannel conn) {
        ILoginTask ret = doRun(conn);
        // Cleared after the step, so isRunning is false once doRun returns, even when it returns
        // the same task.
        mRun.set(false);
        return ret;
    }

    /**
     * 运行任务
     * 
     * 根据结果返回下一任务
     * @return 可能为当前任务本身
     */
    protected abstract ILoginTask doRun(DataChannel conn);

    public abstract Type getType();
}
