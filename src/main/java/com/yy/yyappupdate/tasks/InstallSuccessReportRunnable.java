/*
 * Sends one install-success report built from the stored ids and keys, then clears the saved
 * target version. The report runs synchronously, so the preference is cleared only after the
 * request returns.
 */
package com.yy.yyappupdate.tasks;

import android.content.Context;

import com.yy.yyappupdate.utility.UpdatePreferences;

/**
 * 上次更新的目标版本已装上：上报安装成功，并清除保存的目标版本号，免得每次启动都上报
 */
class InstallSuccessReportRunnable implements Runnable {
    /** 安装成功的阶段状态码 */
    private static final int SCODE_INSTALL_SUCCESS = 1000;
    private final Context mContext;
    private final String mGuid;
    private final String mPid;
    private final String mSecretKey;
    private final String mCultureName;

    InstallSuccessReportRunnable(Context c, String guid, String pid, String secretKey, String cn) {
        mContext = c;
        mGuid = guid;
        mPid = pid;
        mSecretKey = secretKey;
        mCultureName = cn;
    }

    @Override
    public void run() {
        new UpdateResultReporter.Builder()
                .context(mContext)
                .stateCode(1)
                .sCode(SCODE_INSTALL_SUCCESS)
                .installed(mGuid, mPid, mSecretKey, mCultureName)
                .build()
                .report();
        // Putting null removes the key in SharedPreferences, undoing the write made by
        // InstallApkRunnable.
        new UpdatePreferences(mContext).beginEdit().putString("pref_target_ver", null).endEdit();
    }
}
