/*
 * Decides after a failed connect or login whether to try again. An online channel overrides the
 * failure and is reported as LOGIN_SUCCESS. A CONNECT_FAIL uses the reconnect count while
 * needReconnect allows it; otherwise the reconnect count is reset and the retry count is used if
 * canRetry holds. A retry sleeps for the policy's reconnect delay and returns ConnectTask;
 * anything else ends in a ResultTask.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.YLog;

/**
 * 检查是否需要重试
 * 
 * 若需要重试：
 *  1、连接失败直接返回CONNECT状态，进行重连
 *  2、登录失败同样返回CONNECT状态，重新连接并登录
 *
 */
public class RetryTask extends ILoginTask {

    /**
     * Reason codes passed to the constructor; only CONNECT_FAIL is checked, so any other value
     * follows the login-failure path.
     */
    public static final int CONNECT_FAIL = 0;
    public static final int LOGIN_FAIL = 1;

    private final int mReason;

    public RetryTask(ILoginPolicy policy, BaseLoginRequest request, int reason) {
        super(policy, request);

        mReason = reason;
    }

    @Override
    protected ILoginTask doRun(DataChannel conn) {
        YLog.debug(TAG, "RetryTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);

        boolean retry = false;

        // Being online counts as success whatever the failure reason, and no retry counter is
        // touched.
        if (conn.isOnline()) {
            YLog.debug(TAG, "RetryTask, online, set succ");
            mRequest.setResult(LoginResult.LOGIN_SUCCESS);

        } else {

            // Login failures always skip this branch; connect failures reach the retry branch only
            // once needReconnect returns false.
            if (mReason == CONNECT_FAIL && mPolicy.needReconnect()) {
                YLog.debug(TAG, "RetryTask, connect fail, retry");
                retry = true;
                mPolicy.addReconnectCount();

            } else {
                mPolicy.resetReconnectCount();

                if (mPolicy.canRetry()) {
                    YLog.debug(TAG, "RetryTask, login fail, retry");
                    retry = true;
                    mPolicy.addRetryCount();

                } else {
                    YLog.debug(TAG, "RetryTask, fail, report result");
                }
            }

            if (retry) {
                return tryNextTime();
            }
        }

        return new ResultTask(mPolicy, mRequest);
    }

    @Override
    public Type getType() {
        return Type.Retry;
    }

    private ILoginTask tryNextTime() {
        // 等待重试
        mSleep.waitFor(mPolicy.getReconnectDelay());

        YLog.debug(TAG, "RetryTask.run, return ConnectTask");
        ILoginTask ret = null;
        if (mRun.get()) {
            ret = new ConnectTask(mPolicy, mRequest);
        } else {
            mRequest.setResult(LoginResult.CANCELED);
            ret = new ResultTask(mPolicy, mRequest);
        }
        return ret;
    }
}
