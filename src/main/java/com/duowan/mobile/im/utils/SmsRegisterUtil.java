/*
 * Tracks one SMS registration flow in static fields guarded by the class lock. onStartRegister
 * records the timestamp and SP number and clears earlier acks. onQueryUserPassAck stores the
 * queried credentials and saves them as an account. onChangePasswordReq must come before
 * onChangePasswordAck, which updates that account's password using the stored name and password.
 * canSetPasswordDirectly and shouldWarnSetPassword decide from the stored acks, and a network
 * listener, registered once, drops a failed query ack on disconnect.
 */
package com.duowan.mobile.im.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.model.accountdb.AccountDBHelper;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.UserProtoParser.ChangePasswordAck;
import com.duowan.mobile.parser.UserProtoParser.QueryUserPassAck;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkMonitor;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SmsRegisterUtil {
    private static final String QUERY_SP_INFO = "QuerySPInfo";
    private static final String TIMESTAMP = "TimestampInMillis";
    private static AccountInfo sAccountInfo;
    private static QueryUserPassAck sQueryUserPassAck;
    private static ChangePasswordAck sChangePasswordAck;
    private static String sUsername;
    private static String sPassword;
    private static SmsRegisterCallback mCallback;
    private static NetworkMonitor.OnNetworkChange sNetworkListener;

    /**
     * Clears the per-flow state but leaves sPassword, mCallback and the network listener as they
     * are, so a password stored by onChangePasswordReq outlives a new registration or a logout.
     */
    private static void reset() {
        sUsername = null;
        sAccountInfo = null;
        sChangePasswordAck = null;
        sQueryUserPassAck = null;
    }

    public static synchronized void setCallback(SmsRegisterCallback cb) {
        mCallback = cb;
    }

    public static synchronized String getLastUsedSpNumber() {
        return sAccountInfo != null ? sAccountInfo.spNumber : null;
    }

    public static synchronized String getLastUsedTimestamp() {
        return sAccountInfo != null ? sAccountInfo.timpStamp : null;
    }

    public static synchronized boolean shouldWarnSetPassword() {
        return sQueryUserPassAck != null && sQueryUserPassAck.result == QueryUserPassAck.Result.SUCCESS &&
                canSetPasswordDirectly();
    }

    /**
     * Each call discards the earlier acks and username. The listener is added only on the first
     * call, because sNetworkListener stays non-null afterwards and is never removed here.
     */
    public static synchronized void onStartRegister(String mobile, String timeStamp, String spNumber) {
        reset();

        sAccountInfo = new AccountInfo();
        sAccountInfo.timpStamp = timeStamp;
        sAccountInfo.spNumber = spNumber;

        if (sNetworkListener == null) {
            sNetworkListener = new NetworkMonitor.OnNetworkChange() {
                @Override
                public void onDisconnected(int type) {
                    // Only a non-success ack is dropped, so a successful query survives a
                    // disconnect; clearing a failed one leaves canSetPasswordDirectly false, as
                    // before, until a new ack arrives.
                    if(sQueryUserPassAck != null && sQueryUserPassAck.result != QueryUserPassAck.Result.SUCCESS){
                        sQueryUserPassAck = null;
                    }
                }

                @Override
                public void onConnecting(int type) {

                }

                @Override
                public void onConnected(int type) {

                }
            };
            NetworkMonitor.instance().addListener(sNetworkListener);
        }
    }

    public static synchronized void onUserLogout() {
        reset();
    }

    /**
     * The ack replaces the stored one even when null, and the callback runs before the null check,
     * so it also receives null acks.
     */
    public static synchronized void onQueryUserPassAck(QueryUserPassAck ack) {
        sQueryUserPassAck = ack;

        if(mCallback != null) {
            mCallback.onQueryUserPass(ack);
        }

        if(ack == null) {
            return;
        }
        String pass = ack.password;
        YLog.debug(SmsRegisterUtil.class, "User password queried ack for user %s, hash %s",
                ack.name, StringUtils.getHashIfPassIsPlainText(pass));

        if(ack.result == QueryUserPassAck.Result.SUCCESS) {
            sUsername = ack.name;
            // The latch makes this call wait, still holding the class lock, until saveAccount
            // reports back through onDone, whatever err is, before printAccounts reads the
            // accounts. An interrupt is logged and the method carries on.
            final CountDownLatch latch = new CountDownLatch(1);
            AccountDBHelper.AccountInfo info = new AccountDBHelper.AccountInfo();
            info.passport = ack.name;
            info.username = ack.name;
            info.password = ack.password;
            AccountManager.getInstance().saveAccount(info, new OnSqlOpListener() {
                @Override
                public void onDone(int err) {
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                YLog.error(SmsRegisterUtil.class, "Interrupted when wait count down latch %s.", e);
            }
            printAccounts();
        } else {
            YLog.error(SmsRegisterUtil.class, "Failed to query user password.");
        }
    }

    public static synchronized void onChangePasswordReq(String password) {
        sPassword = password;

        YLog.debug(SmsRegisterUtil.class, "on change password, hash %s",
                StringUtils.getHashIfPassIsPlainText(password));
    }

    public static synchronized void onChangePasswordAck(ChangePasswordAck ack) {
        sChangePasswordAck  = ack;

        // The password update runs only when a successful query set sUsername and
        // onChangePasswordReq stored sPassword; otherwise the ack is just recorded, which still
        // changes canSetPasswordDirectly.
        if(!StringUtils.isNullOrEmpty(sUsername) && !StringUtils.isNullOrEmpty(sPassword) &&
                ack != null && ack.result == ChangePasswordAck.Result.SUCCESS) {
            final CountDownLatch latch = new CountDownLatch(1);
            AccountManager.getInstance().updateAccountPassword(sUsername, sPassword, new OnSqlOpListener() {
                @Override
                public void onDone(int err) {
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                YLog.error(SmsRegisterUtil.class, "Interrupted when wait count down latch %s.", e);
            }

            printAccounts();
        }

        if(ack != null) {
            YLog.verbose(SmsRegisterUtil.class, "ChangePasswordAck result %s", ack.result);
        }
    }

    /**
     * Example: if onStartRegister stored timeStamp "123", passing "123" gives the result of
     * canSetPasswordDirectly(), and any other value gives false.
     */
    public static synchronized boolean canSetPasswordDirectly(String timeStampInMill) {
        return sAccountInfo != null && StringUtils.equal(timeStampInMill, sAccountInfo.timpStamp) &&
                canSetPasswordDirectly();
    }

    /**
     * True when the user password query succeeded and no password change has succeeded since.
     */
    public static synchronized boolean canSetPasswordDirectly() {
        // Example: a change ack of INVALID_PASSWORD or SERVER_FAILURE still allows direct setting;
        // any other result, such as SUCCESS, blocks it until reset clears sChangePasswordAck.
        return (sChangePasswordAck == null ||
                sChangePasswordAck.result == ChangePasswordAck.Result.INVALID_PASSWORD ||
                sChangePasswordAck.result == ChangePasswordAck.Result.SERVER_FAILURE) &&
                sQueryUserPassAck != null && sQueryUserPassAck.result == QueryUserPassAck.Result.SUCCESS;
    }

    public static synchronized void putSpQueryTimeStamp(long timeInMillis) {
        YLog.verbose(SmsRegisterUtil.class, "Ignored sp number update time.");
        getSharedPref().edit()
                .putLong(TIMESTAMP, timeInMillis);
    }

    /**
     * Returns defaultVal when no timestamp is stored under the key.
     */
    public static synchronized long getSpQueryTimeStamp(long defaultVal) {
        return getSharedPref().getLong(TIMESTAMP, defaultVal);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the context comes from ServiceConfig, so it must be set
     * before the timestamp methods run.
     */
    private static SharedPreferences getSharedPref() {
        Context context = ServiceConfig.getInstance().context();
        return context.getSharedPreferences(QUERY_SP_INFO, 0);
    }

    /**
     * Only in debuggable builds, logs every stored account, or one line when there are none.
     */
    private static void printAccounts() {
        if (ServiceConfig.getInstance().isDebuggable()) {
            List<AccountDBHelper.AccountInfo> accounts = AccountManager.getInstance().getAccounts();
            if (FP.empty(accounts)) {
                YLog.debug(SmsRegisterUtil.class, "Empty accounts.");
                return;
            }

            for (AccountDBHelper.AccountInfo account : accounts) {
                YLog.debug(SmsRegisterUtil.class, "Account info %s", account);
            }
        }
    }

    /**
     * Values from onStartRegister; timpStamp is compared as a string in canSetPasswordDirectly.
     */
    private static class AccountInfo {
        String timpStamp;
        String spNumber;
    }

    public interface SmsRegisterCallback {
        void onQueryUserPass(QueryUserPassAck ack);
    }
}
