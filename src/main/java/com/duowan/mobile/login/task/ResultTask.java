/*
 * Terminal state: resets the policy's retry count and reports the request's result through
 * reportEnd, or CANCELED when the request is null. A null policy makes it do nothing. It returns
 * itself and always reports not running, which marks the end of the chain.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.YLog;

/**
 * 登录结果上报、重置重试次数等状态
 */
public class ResultTask extends ILoginTask {

    public ResultTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    protected ILoginTask doRun(DataChannel conn) {

        if (mPolicy != null) {
            mPolicy.resetRetryCount();

            if (mRequest != null) {
                LoginResult result = getResult();
                YLog.debug(TAG, "ResultTask.run begin, mPolicy = %s, mRequest = %s, result = %s", mPolicy, mRequest, result);

                mPolicy.reportEnd(result);

            } else {
                YLog.debug(TAG, "ResultTask.run, invalid request");
                mPolicy.reportEnd(LoginResult.CANCELED);
            }
        }

        // Returning itself rather than a new state signals that the login sequence is finished.
        return this;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public Type getType() {
        return Type.Result;
    }
}
