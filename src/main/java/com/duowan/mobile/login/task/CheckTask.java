/*
 * Validates a login request before any network work and picks the next state. A null policy or
 * request, or an empty username or password on an account type outside the exempt set, goes
 * straight to a ResultTask so the outcome is reported. Otherwise it resets the retry count,
 * reports the start, drops the previous link if the policy asks, and hands off to ConnectTask.
 */
package com.duowan.mobile.login.task;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.AccountType;
import com.duowan.mobile.login.BaseLoginRequest;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.EnumSet;

/**
 * 检查
 * 
 * 验证用户名和密码是否为空
 */
public class CheckTask extends ILoginTask {

    /**
     * Requests of these account types skip both credential checks, so they proceed to connecting
     * even with a blank username or password.
     */
    private static EnumSet<AccountType> mExceptTypes = EnumSet.of(AccountType.None, AccountType.Guest,
            AccountType.Other);

    public CheckTask(ILoginPolicy policy, BaseLoginRequest request) {
        super(policy, request);
    }

    @Override
    protected ILoginTask doRun(DataChannel conn) {
        YLog.info(TAG, "CheckTask.run begin, mPolicy = %s, mRequest = %s", mPolicy, mRequest);

        if (mPolicy == null || mRequest == null) {
            YLog.warn(TAG, "null policy or request, break");

        } else {
            mPolicy.resetRetryCount();

            // 若用户名为空，结束状态机
            if (!mExceptTypes.contains(mRequest.getLoginType())
                    && FP.empty(mRequest.getUsername())) {
                // The username check comes first, so a request with both fields empty reports
                // USER_NONEXIST rather than PASSWD_ERROR.
                mRequest.setResult(LoginResult.USER_NONEXIST);

            } else if (!mExceptTypes.contains(mRequest.getLoginType())
                    && FP.empty(mRequest.getPassword())) {
                mRequest.setResult(LoginResult.PASSWD_ERROR);

            } else {
                YLog.info(TAG, "CheckTask.run, try connect");
                mPolicy.reportBegin();

                // Disconnecting here matters because ConnectTask connects only when the channel is
                // not already connected; without it the old link would be reused.
                if (mPolicy.needBreakPreviousLink()) {
                    conn.disconnect();
                    mPolicy.onBreakPreviousLink();
                }

                return new ConnectTask(mPolicy, mRequest);
            }
        }

        YLog.info(TAG, "CheckTask.run, completed");
        return new ResultTask(mPolicy, mRequest);
    }

    @Override
    public Type getType() {
        return Type.Check;
    }
}
