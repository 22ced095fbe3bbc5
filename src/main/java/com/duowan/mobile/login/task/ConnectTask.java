/*
 * Waits for the network, opens the data channel, and picks the next state. An already connected
 * channel goes straight to DoLoginTask. Otherwise it polls network availability in waits of up to
 * 60 seconds, for as long as the task runs and the policy allows retries. It then makes one
 * connect attempt and reports the outcome and elapsed time to the policy. A failed connect leads
 * to a RetryTask with CONNECT_FAIL, and a stop noticed after the wait or after connecting yields a
 * CANCELED ResultTask.
 */
package com.duowan.mobile.login.task;

import android.os.SystemClock;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.TimeUnit;

/**
 * CONNECT状态
 * 
 * 当前任务：
 *  1、等待网络可用后建立连接
 * 结束后：
 *  1、连接成功 -->> DoLoginTask
 *  2、连接失败 -->> RetryTask
 */
public class ConnectTask extends ILoginTask {

    private static final long NO_NETWORK_DELAY = TimeUnit.SECONDS.toMillis(60);

    public ConnectTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    protected ILoginTask doRun(DataChannel conn) {
        YLog.info(TAG, "ConnectTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);

        ILoginTask ret = null;

        boolean isSucc = conn.isConnected();
        if (!isSucc) {

            // 等待网络可用
            while (mRun.get() && !NetworkUtils.isNetworkAvailable() && mPolicy.canRetry()) {
                YLog.info(TAG, "ConnectTask, network unavailable, wait for network");
                mPolicy.onWaitNetwork();

                mSleep.waitFor(NO_NETWORK_DELAY);
            }

            if (!mRun.get()) {
                mRequest.setResult(LoginResult.CANCELED);
                return new ResultTask(mPolicy, mRequest);
            }

            long begin = SystemClock.elapsedRealtime();
            // The availability check short-circuits, so no connect is attempted when the wait loop
            // ended because retries ran out; that case becomes NETWORK_ERROR.
            isSucc = NetworkUtils.isNetworkAvailable() && conn.connect();
            if (isSucc) {
                mPolicy.resetReconnectCount();
                YLog.info(TAG, "ConnectTask.run, connected");

            } else {
                mRequest.setResult(LoginResult.NETWORK_ERROR);
                YLog.info(TAG, "ConnectTask.run, fail to connect, return RetryTask");
            }
            // elapsedRealtime counts time since boot, so changes to the wall clock do not distort
            // the reported connect duration.
            mPolicy.onConnect(isSucc, SystemClock.elapsedRealtime() - begin);
        }

        // Checked again because stop() may arrive while connect() is running; a link opened for a
        // cancelled login is dropped.
        if (!mRun.get()) {
            conn.disconnect();
            mRequest.setResult(LoginResult.CANCELED);
            ret = new ResultTask(mPolicy, mRequest);

        } else {
            ret = isSucc ? new DoLoginTask(mPolicy, mRequest) : new RetryTask(mPolicy, mRequest,
                    RetryTask.CONNECT_FAIL);
        }

        return ret;
    }

    @Override
    public Type getType() {
        return Type.Connect;
    }
}
