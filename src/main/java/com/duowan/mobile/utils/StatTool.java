/*
 * Times one login attempt and reports it to the HiidoSDK statistics service. beginReport records
 * the start time and a weak reference to the caller object and resets the connect counters;
 * onConnect adds up connection time across attempts; reportEnd, given the same caller object,
 * computes elapsed time and sends a success or failure event with durations and, in one form, uid
 * and user name. A report whose caller differs from the one given at begin is dropped, so begin
 * must precede end for each attempt.
 */
package com.duowan.mobile.utils;

import android.os.SystemClock;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.login.LoginResult;
import com.duowan.mobile.model.LoginInfo;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.StatisContent;
import com.yy.hiidostatis.inner.implementation.CommonFiller;

import java.lang.ref.WeakReference;

public class StatTool {
    private static final String LOG = "log";
    private static final String UID = "uid";
    private static final String USER_NAME = "userName";
    private static final String DURATION_TO_CONNECT = "durationToConnect";
    private static final String DURATION_TO_LOGIN = "durationToLogin";
    private static final String ACT_SUCCESS = "mbsdkLoggedIn";
    private static final String ACT_FAILED = "mbsdkLogInFailed";

    /**
     * Times come from SystemClock.elapsedRealtime, so durations ignore wall-clock changes and
     * include time in deep sleep.
     */
    private volatile long mStartLoginMillis;
    private volatile long mConnectTime;
    private volatile String mUserName;
    /**
     * Held weakly so the tracker does not keep the caller alive; once it is collected, get returns
     * null and a reportEnd with that caller is dropped as a mismatch.
     */
    private volatile WeakReference<Object> mContext;

    private int mConnectCount = 0;

    public void reportBegin(Object context /* page creator */) {
        beginReport(context, null, true);
    }

    public void reportBegin(Object context, String username) {
        beginReport(context, username, false);
    }

    /**
     * Resets all per-attempt state, so a second begin before end discards the first attempt's
     * timing.
     */
    public void beginReport(Object context, String username, boolean guest) {
        mStartLoginMillis = SystemClock.elapsedRealtime();
        mConnectTime = 0;
        mConnectCount = 0;
        mUserName = username;
        mContext = new WeakReference<Object>(context);
        YLog.info(this, "begin login report %s, is guest %B, %s", context , guest, this);
    }

    public void reportEnd(Object context, String userName, int uid, LoginResult result) {
        boolean success = (result == LoginResult.LOGIN_SUCCESS);

        // Compared by identity: only the exact object passed to beginReport produces a report.
        Object oldContext = mContext.get();
        if(oldContext != context) {
            YLog.warn(this, "Failed to statis for context (input %s != cached begin %s) mismatch, suc %b, %s",
                    context , oldContext, success, this);
            return;
        }

        if(uid == 0) {
            YLog.warn(this, "uid is 0 when report login.");
        }

        // A null name falls back to the one given at begin, which is null for the guest form.
        if(userName == null) userName = mUserName;

        long connectDuration = mConnectTime;
        long loginDuration = SystemClock.elapsedRealtime() - mStartLoginMillis;

        StatisContent content = new StatisContent();
        content.put(UID, uid);
        content.put(USER_NAME, userName);
        if(!success)
            content.put(LOG, result.toString());

        fillCommonAndCommit(success, connectDuration, loginDuration, content);

        YLog.debug(this, "login end , success %b, user %s, uid %d, connect duration %d, login duration %d",
                success, userName, uid, connectDuration, loginDuration);
    }

    public void reportEnd(Object pageCreator, LoginResult result) {
        Object oldContext = mContext.get();
        boolean success = (result == LoginResult.LOGIN_SUCCESS);

        if(oldContext != pageCreator) {
            YLog.warn(this, "Failed to statis for context (input %s != cached begin %s) mismatch, suc %b, %s",
                    pageCreator , oldContext, success, this);
            return;
        }

        long connectDuration = mConnectTime;
        long loginDuration = SystemClock.elapsedRealtime() - mStartLoginMillis;

        StatisContent content = new StatisContent();

        if(!success)
            content.put(LOG, result.toString());

        fillCommonAndCommit(success, connectDuration, loginDuration, content);

        YLog.debug(this, "login end, success %b, connect duration %d, login duration %d" , success,
                connectDuration, loginDuration);
    }


    private void fillCommonAndCommit(boolean success, long connectDuration, long loginDuration, StatisContent content) {
        content.put(DURATION_TO_CONNECT, Long.toString(connectDuration));
        // Login time goes in as an int and connect time as a decimal string, so 1234 ms of
        // connecting is sent as "1234".
        content.put(DURATION_TO_LOGIN, (int)loginDuration);
        CommonFiller.fillConcreteInfo(ServiceConfig.getInstance().context(), content);

        try {
            // The event is filed under LoginInfo's current uid, not the uid argument, which only
            // goes into the content; SDK exceptions are logged and swallowed.
            HiidoSDK.instance().reportCustomContent(LoginInfo.getInstance().getUid(),
                    success ? ACT_SUCCESS : ACT_FAILED, content.getContent());
        } catch(Exception e) {
            YLog.warn(this, "HiidoSDK report in statTool has error, %s", e);
        }
    }

    public void onConnect(boolean connected, long connectTime) {
        mConnectCount ++;
        // Durations add up across attempts: calls with 200, 300 and 500 ms report a
        // durationToConnect of 1000.
        mConnectTime += connectTime;

        YLog.debug(this, "on connect %b, duration %d, %s", connected, connectTime, this);

        // too many connect attempts or a negative duration is logged as abnormal
        if(mConnectCount >= 8 || connectTime < 0) {
            YLog.warn(this, "connect exception case : count %d, time %d, suc %b, %s.",
                    mConnectCount, connectTime, connected, this);
        }
    }
}
