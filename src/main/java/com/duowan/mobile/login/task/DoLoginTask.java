/*
 * Sends the login packet and blocks the task until the policy delivers a protocol response or the
 * wait times out. The task registers itself as the policy's proto listener. onProto stores the
 * result and chosen next task in mNextTask and wakes the sleeper, while mWait keeps the loop
 * sleeping when the response says to wait. After waiting, run clears the listener, turns a stop
 * into CANCELED, and tells the policy the login ended. It then returns the stored next task, or,
 * when none arrived, drops the connection and returns a RetryTask with LOGIN_FAIL.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * DO_LOGIN状态
 * 
 * 当前任务：
 *  1、发送登录包
 *  2、等待登录结果
 * 结束后：
 *  1、登录成功，上报登录结果
 *  2、登录失败，按协议结果重试或上报登录结果
 */
public class DoLoginTask extends ILoginTask implements ILoginPolicy.OnProtoListener {

    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    /**
     * Written by onProto and taken exactly once by getAndSet(null) in doRun; null there means no
     * final response arrived.
     */
    private AtomicReference<ILoginTask> mNextTask;
    /**
     * True only while the last response was WAIT; a final response or interrupt() clears it so the
     * wait loop ends.
     */
    private AtomicBoolean mWait;

    public DoLoginTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);

        mNextTask = new AtomicReference<ILoginTask>();
        mWait = new AtomicBoolean(false);
    }

    @Override
    protected ILoginTask doRun(DataChannel conn) {
        YLog.info(TAG, "DoLoginTask.run begin");

        ILoginTask ret = null;

        if (conn.isConnected()) {
            mPolicy.setProtoListener(this);

            mPolicy.onLoginBegin(this);

            // 发送登录包
            mPolicy.writeLoginProto(mRequest);
            // Preset so that if the wait ends with no response, the reported result is TIMEOUT; a
            // final onProto overwrites it.
            mRequest.setResult(LoginResult.TIMEOUT);

            // 等待登录回应包
            do {
                YLog.info(this, "DoLoginTask, wait for 20 secs");
                // The loop always sleeps at least once and repeats only while mWait is set and the
                // link is up, so each WAIT response buys another full 20 seconds.
                mSleep.waitFor(TIMEOUT);

            } while (mWait.get() && conn.isConnected());

            YLog.debug(TAG, "DoLoginTask, after request login, isConnected = %b", conn.isConnected());

            mPolicy.setProtoListener(null);

            // 登录结果
            LoginResult result = mRequest.getResult();
            if (!mRun.get()) {
                YLog.debug(TAG, "login is cancelled");
                result = LoginResult.CANCELED;
                mRequest.setResult(result);
            }
            YLog.debug(TAG, "DoLoginTask, isRunning = %b, result = %s", mRun.get(), result);
            mPolicy.onLoginEnd(this, result);

            // 上报登录结果
            if (!mRun.get()) {
                YLog.debug(TAG, "DoLoginTask, stopped, return ResultTask");
                ret = new ResultTask(mPolicy, mRequest);

            } else {
                // A null here covers a plain timeout, a dropped link, or a WAIT never followed by
                // a final answer; disconnecting makes the later ConnectTask open a fresh link.
                ILoginTask task = mNextTask.getAndSet(null);
                if (task == null) {
                    YLog.info(TAG, "DoLoginTask.run, timeout, retry");
                    conn.disconnect();
                    
                    task = new RetryTask(mPolicy, mRequest, RetryTask.LOGIN_FAIL);
                }

                YLog.info(TAG, "DoLoginTask.run completed, return %s", task);
                ret = task;
            }

        } else {
            YLog.info(TAG, "DoLoginTask.run, not connect, run RetryTask");
            ret = new RetryTask(mPolicy, mRequest, RetryTask.CONNECT_FAIL);
        }

        return ret;
    }

    @Override
    public Type getType() {
        return Type.DoLogin;
    }

    @Override
    public void onProto(LoginResult loginResult, ILoginPolicy.ProtoOperation op) {
        YLog.info(TAG, "DoLoginTask.onProto, result = %s, op = %s", loginResult, op);

        // A WAIT response leaves the result and next task untouched and only keeps the loop
        // sleeping.
        boolean wait = (op == ILoginPolicy.ProtoOperation.WAIT);

        if (!wait) {
            mRequest.setResult(loginResult);

            ILoginTask task = null;
            // Only a non-success combined with RETRY leads to RetryTask; every other final
            // response, including success, goes to ResultTask.
            if (loginResult != LoginResult.LOGIN_SUCCESS && op == ILoginPolicy.ProtoOperation.RETRY) {
                task = new RetryTask(mPolicy, mRequest, RetryTask.LOGIN_FAIL);

            } else {
                task = new ResultTask(mPolicy, mRequest);
            }
            // Stored before mWait is updated and the sleeper woken, so the woken run thread finds
            // the next task already set.
            mNextTask.set(task);
        }

        mWait.set(wait);

        mSleep.wake();
    }

    @Override
    public void interrupt() {
        // Cleared before waking, otherwise a pending WAIT would send the loop straight back to
        // sleep.
        mWait.set(false);
        super.interrupt();
    }

    public boolean isWaitProtoOperation() {
        return mWait.get();
    }
}
