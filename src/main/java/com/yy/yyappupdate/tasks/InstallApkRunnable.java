/*
 * Runs the install stage on the worker thread: it checks the downloaded file's MD5 against the one
 * from the query, records the new version in preferences and starts the system installer. Failures
 * reach the callback on the main thread, with code 1 for a bad package and 2 for any exception
 * while starting the install; success gives no callback.
 */
package com.yy.yyappupdate.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.yy.yyappupdate.AppUpdateRequestFactory;
import com.yy.yyappupdate.callback.IInstallApkCallback;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.utility.MD5Util;
import com.yy.yyappupdate.utility.UpdateInfoUtil;
import com.yy.yyappupdate.utility.UpdatePreferences;

import java.io.File;

/**
 * 安装阶段的任务：校验下载好的安装包，记下目标版本号，再交给系统安装
 */
class InstallApkRunnable extends UpdateTaskBase {
    private final IInstallApkCallback mCallback;

    InstallApkRunnable(AppUpdateRequestFactory.UpdateRequest request,
                       TaskEngine.MainThreadNotifier notifier,
                       IInstallApkCallback callback) {
        super(request, notifier);
        mCallback = callback;
    }

    @Override
    public void run() {
        // The path is derived from the request, so this must run after the download stage has
        // written the file there.
        File apk = new File(UpdateInfoUtil.getUpdateFilePath(mRequest.mInfo, mRequest.mContext));
        // fileMd5 returns an empty string for a missing or unreadable file, which never matches a
        // non-empty MD5, so that case also fails with code 1. A null apkMd5 makes equalsIgnoreCase
        // return false.
        if (!MD5Util.fileMd5(apk).equalsIgnoreCase(mRequest.mInfo.apkMd5)) {
            ULog.e("[Install Apk] apk invalid! filePath:%s", apk.getPath());
            postFailed(1);
            return;
        }
        try {
            // 下次启动时与当前版本比较，相同即安装成功
            new UpdatePreferences(mRequest.mContext).beginEdit()
                    .putString("pref_target_ver", mRequest.mInfo.newVersion).endEdit();
            // The target version is already saved at this point, so it stays recorded even if
            // starting the installer throws below.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From API 24 a file uri may not leave the app: the installer gets a content uri of
            // the app's FileProvider with read permission.
            Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(mRequest.mContext,
                    mRequest.mContext.getPackageName() + ".fileprovider", apk) : Uri.fromFile(apk);
            // NEW_TASK is needed because the context need not be an activity; the read grant lets
            // the installer open the content uri.
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mRequest.mContext.startActivity(intent);
        } catch (Exception e) {
            ULog.e("[Install Apk] install error, exception:%s", e.toString());
            postFailed(2);
        }
    }

    private void postFailed(final int errCode) {
        notifyInMainThread(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed, and the failure is then only logged.
                if (mCallback != null) {
                    mCallback.onInstallFailed(errCode, null);
                }
            }
        });
    }
}
