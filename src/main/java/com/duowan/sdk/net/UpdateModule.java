/*
 * Checks for, downloads and installs application updates, and reports check results as
 * E_UpdateResult_Arrived events that carry an UpdateResult and a message. Release builds go
 * through the shared AppUpdateService: its query callback maps numeric result codes to
 * UpdateResult, and downloadApk drives a ProgressNotify notification before installApk runs.
 * Snapshot builds instead fetch a text file over HTTP that holds the latest build's download URL,
 * compare its SNAPSHOT build number with the local one, and later download that URL through
 * AutoDownLoadInstall. The isDownloading flag is shared by both paths: it blocks a second download
 * and turns a check made during a download into UPDATE_DOWNLOADING.
 */
package com.duowan.sdk.net;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.duowan.BizApp;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.AutoDownLoadInstall;
import com.duowan.ark.util.L;
import com.duowan.ark.util.VersionUtil;
import com.duowan.biz.R;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.util.HttpService;
import com.yy.sdk.SdkAppender;
import com.yy.yyappupdate.AppUpdateConfiguration;
import com.yy.yyappupdate.AppUpdateService;
import com.yy.yyappupdate.TaskController;
import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.callback.IInstallApkCallback;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;
import com.yy.yyappupdate.callback.response.DownloadApkResponse;
import com.yy.yyappupdate.callback.response.InstallApkResponse;
import com.yy.yyappupdate.callback.response.UpdateQueryResponse;

import java.io.File;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateModule extends com.duowan.ark.module.Module {
    /**
     * Static and shared by every instance; initAppUpdateConfiguration initialises it, and the
     * constructor calls that before any query is made.
     */
    public static final AppUpdateService appUpdateService = AppUpdateService.getInstance();
    public enum UpdateResult {UPDATE_AVAILABLE,UPDATE_NOT_AVAILABLE,UPDATE_NOT_AVAILABLE_FORCECHECK,UPDATE_CHECKERROR,UPDATE_DOWNLOADING};
    /**
     * Kept across queries: a result code that matches none of the handled cases leaves the
     * previous value in place and sends it again.
     */
    private UpdateResult updateResult;

    private ProgressNotify mProgressNotify = null;
    private String snapShotUpdateCheckUrl = "http://snapshot.example/latest.txt";
    private String snapShotUpdateDownloadUrl = null;
    /**
     * Stored by checkUpdate so the asynchronous callbacks can tell a forced check, reported as
     * UPDATE_NOT_AVAILABLE_FORCECHECK, from an ordinary one.
     */
    private boolean isForceCheck = false;
    /**
     * Set before a download starts and cleared on each completion or failure path handled below.
     */
    private boolean isDownloading = false;
    private AutoDownLoadInstall.DownLoadResult downLoadResult = null;

    public UpdateModule() {
        updateResult = UpdateResult.UPDATE_NOT_AVAILABLE;
        mName = E_Const_Biz.moduleName("yy.net.update");
        initAppUpdateConfiguration();
    }

    public static void initAppUpdateConfiguration() {
        AppUpdateConfiguration config = new AppUpdateConfiguration.Builder(BizApp.gContext).productId("YOUR_PRODUCT_ID").build();
        appUpdateService.init(config);
        // After a launch that follows a successful update, the contents of the log directory's
        // parent are deleted, while the log directory itself is skipped as the excluded file.
        if(appUpdateService.isUpdateSuccessFromLastLaunch()) {
            File logFile = new File(SdkAppender.getLogDir());
            deleteFile(logFile.getParentFile(), logFile);
        }
    }

    /**
     * Deletes file recursively, skipping exclude; a directory's children are deleted before the
     * directory itself, and the return value is the result of deleting file alone. A missing file
     * or the excluded one is logged and yields false.
     */
    public static boolean deleteFile(File file, File exclude) {
        boolean result = false;
        if(file.exists() && !file.equals(exclude)) {
            if(file.isFile()) {
                result = file.delete();
            }
            else {
                if(file.isDirectory()) {
                    File[] files = file.listFiles();
                    for(int i = 0; files != null && i < files.length; i++) {
                        if(deleteFile(files[i], exclude)) {
                            i--;
                        }
                    }
                }
                result = file.delete();
            }
        }
        else {
            L.error("UpdateModule","old log file no exist");
        }
        return result;
    }

    public void checkUpdate(Long uid, Long imid, boolean isForceCheck) {
        // Stored before the downloading check, so callbacks from this query see the caller's
        // choice.
        this.isForceCheck = isForceCheck;
        if (isDownloading) {
            sendEventMain(E_Event_Biz.E_UpdateResult_Arrived, UpdateResult.UPDATE_DOWNLOADING,"");
            return;
        }

        /* snapshot update query */
        if (VersionUtil.isSnapShot(BizApp.gContext)) {
            // Snapshot builds never reach AppUpdateService; their result arrives later from the
            // HTTP callback.
            querySnapShotUpdate();
            return;
        }

        if(!appUpdateService.appUpdateQuery(uid, imid, new IUpdateQueryCallback() {
            @Override
            public void onQueryResult(int resultCode, UpdateQueryResponse response) {
                switch(resultCode) {
                    case UpdateConstant.UPDATE_AVAILABLE: {
                        updateResult = UpdateResult.UPDATE_AVAILABLE;
                        break;
                    }
                    case UpdateConstant.UPDATE_NOT_AVAILABLE: {
                        // Example: code 204 with isForceCheck true yields
                        // UPDATE_NOT_AVAILABLE_FORCECHECK, and with false yields
                        // UPDATE_NOT_AVAILABLE.
                        updateResult = UpdateModule.this.isForceCheck? UpdateResult.UPDATE_NOT_AVAILABLE_FORCECHECK : UpdateResult.UPDATE_NOT_AVAILABLE;
                        break;
                    }
                    case UpdateConstant.PARSE_UPDATE_JSON_ERROR: {
                        updateResult = UpdateResult.UPDATE_CHECKERROR;
                        break;
                    }
                }
                String msg = response.getUpdateNote();
                if(msg != null) {
                    // The note carries literal backslash-n pairs, which become real line breaks; a
                    // missing note becomes an empty message.
                    msg = msg.replace("\\n", "\n");
                } else {
                    msg = "";
                }
                sendEventMain(E_Event_Biz.E_UpdateResult_Arrived, updateResult,msg);
            }

        })) {
            // A rejected query only logs; no event is sent, so listeners get no answer for this
            // check.
            Log.d("appUpdateQuery", "appForegroundUpdateQuery reject! request error!");
        }
    }

    // 忽略更新
    public void updateIgnore() {
        // Snapshot builds have no service-side update to cancel.
        if (!VersionUtil.isSnapShot(BizApp.gContext)) {
            appUpdateService.cancelUpdate();
        }
    }

    public void downloadUpdate(final Integer notifyId, final Integer res, final Integer title) {
        if (isDownloading) {
            return;
        }

        // Set before either path starts, so a repeated call during setup returns at the guard
        // above.
        isDownloading = true;
        if (VersionUtil.isSnapShot(BizApp.gContext)) {
            downloadSnapShotUpdate(notifyId, res, title);
        } else {
            // A new notification for each download: setRes shows the icon and title at once, and
            // start replaces its worker thread and shows the progress bar.
            mProgressNotify = new ProgressNotify(notifyId);
            mProgressNotify.setRes(res, title, R.string.file_downloading);
            mProgressNotify.start();

            TaskController controller = AppUpdateService.createTaskController();
            if(!appUpdateService.downloadApk(new IDownloadApkCallback() {
                @Override
                public void onDownloadUpdateConfigStatus(int statusCode, String apkUrl) {
                    // 配置未取得时消除进度提示
                    if (statusCode != UpdateConstant.DOWNLOAD_UPDATE_CONFIG_SUCCESS) {
                        // Any status other than DOWNLOAD_UPDATE_CONFIG_SUCCESS ends the attempt
                        // here, so the flag is cleared and the notification removed.
                        isDownloading = false;
                        mProgressNotify.cancle();
                    } else {
                        Log.d("DownloadUpdateConfigStatusCode", String.valueOf(statusCode));
                    }
                }
                @Override
                public void onDownloadApkProgress(long totalSize, long currentDownload) {
                    // Sizes are cast to int and passed as current and maximum; setValue turns them
                    // into a percentage.
                    mProgressNotify.setValue((int) currentDownload, (int) totalSize);
                }
                @Override
                public void onDownloadApkStatus(boolean success, int statusCode, DownloadApkResponse response) {
                    isDownloading = false;
                    mProgressNotify.cancle();
                    // An apk that is already on disk counts as a finished download and is
                    // installed straight away; other failures only log the status code.
                    if (success || statusCode == UpdateConstant.DOWNLOAD_APK_ALREADY_EXIST ) {
                        installApk();
                        return;
                    }
                    Log.d("DownloadApkStatusCode", String.valueOf(statusCode));
                }
            }, controller)) {
                // A refused request undoes the flag and the notification set up above.
                Log.e("downloadApk", "downloadApk reject! request error!");
                isDownloading = false;
                mProgressNotify.cancle();
            }
        }
    }

    //安装 apk
    private void installApk(){
        appUpdateService.installApk(new IInstallApkCallback() {
            @Override
            public void onInstallFailed(int errCode, InstallApkResponse response) {
                Log.e("installApk", "Install Failed!! statusCode: " + errCode);
            }
        });
    }

    private void querySnapShotUpdate() {
        HttpService.get(snapShotUpdateCheckUrl, new HttpService.OnDownloadListener() {
            @Override
            public void onDownloadDone(byte[] data, String url) {
                // Callbacks for any other URL are ignored.
                if (snapShotUpdateCheckUrl.equals(url)) {
                    UpdateResult rst = UpdateResult.UPDATE_CHECKERROR;
                    int svnBuild = 0;
                    // The whole response body, trimmed and without line breaks, is stored as the
                    // download URL even when no build number is found in it, so a later
                    // downloadUpdate will use it.
                    snapShotUpdateDownloadUrl = new String(data).trim().replace("\n", "");
                    L.verbose(this, "latest snapshot : %s", snapShotUpdateDownloadUrl);
                    // Example: a URL containing SNAPSHOT-1234 gives svnBuild 1234; against a local
                    // build of 1200 the result is UPDATE_AVAILABLE, and against 1234 or more it is
                    // one of the not-available results. Without a match the result stays
                    // UPDATE_CHECKERROR and the message is "0".
                    Matcher matcher = Pattern.compile("SNAPSHOT-(\\d+)").matcher(snapShotUpdateDownloadUrl);
                    if (matcher.find()) {
                        svnBuild = Integer.parseInt(matcher.group(1));
                        L.verbose(this, "svn build %s", svnBuild);
                        int buildId = VersionUtil.getSvnBuildVersion(BizApp.gContext);
                        if (svnBuild > buildId) {
                            rst = UpdateResult.UPDATE_AVAILABLE;
                        } else {
                            if (isForceCheck) rst = UpdateResult.UPDATE_NOT_AVAILABLE_FORCECHECK;
                            else rst = UpdateResult.UPDATE_NOT_AVAILABLE;
                        }
                    }
                    // The message is the remote build number as text, not an update note.
                    sendEventMain(E_Event_Biz.E_UpdateResult_Arrived, rst, String.valueOf(svnBuild));
                }
            }

            @Override
            public void onDownloadFailed(String url) {
                L.verbose(this, "querySnapShotUpdate failed");
                sendEventMain(E_Event_Biz.E_UpdateResult_Arrived, UpdateResult.UPDATE_CHECKERROR, "");
            }
        });
    }
    private void downloadSnapShotUpdate(Integer notifyId, Integer res, Integer title) {
        // Null until a snapshot query has succeeded; in that case the download is skipped and the
        // flag cleared at once.
        if (snapShotUpdateDownloadUrl != null) {
            String path = "/" + BaseApp.gArkConfig.common.path + "/yyliveshow-snapshot.apk";
            // Created once and reused for later downloads; both outcomes only clear the flag.
            if (downLoadResult == null) {
                downLoadResult = new AutoDownLoadInstall.DownLoadResult() {
                    @Override
                    public void onSuccess() {
                        isDownloading = false;
                    }

                    @Override
                    public void onFailuer(Throwable throwable, File file, URI url) {
                        isDownloading = false;
                    }
                };
            }
            AutoDownLoadInstall.start(path, null, snapShotUpdateDownloadUrl, notifyId, res, title, downLoadResult);
        } else {
            isDownloading = false;
        }
    }

    /** Appupdate的更新错误类型*/
    class UpdateConstant {
        /**
         *UPDATE status code
         * 1xx: client error
         */

        //json 解析错误
        public static final int PARSE_UPDATE_JSON_ERROR = 101;

        /**
         * 2xx: check update Successful
         */

        //有可用更新
        public static final int UPDATE_AVAILABLE = 200;
        //无更新状态；
        public static final int UPDATE_NOT_AVAILABLE = 204;


        /**
         * 虚拟状态码，表示已经取得最新的配置信息，主要用于标记sdk中的download状态
         */
        public static final int DOWNLOAD_UPDATE_CONFIG_SUCCESS = 901;
        public static final int DOWNLOAD_APK_SUCCESS = 902;
        /**
         * Treated like a successful download in onDownloadApkStatus: the existing file goes
         * straight to installApk.
         */
        public static final int DOWNLOAD_APK_ALREADY_EXIST = 903;


        /**
         * 下载update config 文件状态
         */
        //http request fail
        public static final int DOWNLOAD_UPDATE_CONFIG_HTTP_ERROR = 1;
        //在update config中获取到最新的版本描述为空，或者没有平台的版本描述
        //包括json解析错误
        public static final int UPDATE_CONFIG_CONTENT_ERROR = 2;


        /**
         * 下载apk状态
         */
        //http request fail
        public static final int DOWNLOAD_APK_HTTP_ERROR = 3;
        public static final int DOWNLOAD_APK_VERIFY_ERROR = 4;

        /**
         * 安装apk状态
         */
        public static final int INSTALL_APK_VERIFY_FAILED = 1;
        /**
         * These reuse the values 1 and 2 of the update config codes; install codes come through
         * onInstallFailed, so the callback tells them apart.
         */
        public static final int INSTALL_EXCEPTION_FAILED = 2;

    }

    /**
     * Ongoing notification that shows download progress as a percentage. Refreshes run on its own
     * HandlerThread; setValue throttles them through mIsProgressed so at most one refresh is
     * queued at a time, and cancle stops the thread and removes the notification.
     */
    class ProgressNotify {
        private int mNotifyId = 0;
        private int mCurValue = 0;
        private NotificationCompat.Builder mBuilder = null;
        private NotificationManager mManager = null;
        private HandlerThread mProgressThread = null;
        private Handler mProgressHandler = null;
        private Runnable mProgressRunnable = null;
        /**
         * True when no refresh is queued; setValue clears it when posting, and the runnable sets
         * it again before redrawing.
         */
        private AtomicBoolean mIsProgressed = new AtomicBoolean(true);
        public ProgressNotify(int id) {
            mNotifyId = id;
            init();
        }
        public void setRes(int smallIcon, int title, int content) {
            // A value of -1 keeps the builder's current setting for that field.
            if(-1 != smallIcon) {
                mBuilder.setSmallIcon(smallIcon);
            }
            if(-1 != title) {
                mBuilder.setContentTitle(BizApp.gContext.getResources().getText(title));
            }
            if(-1 != content) {
                mBuilder.setContentText(BizApp.gContext.getResources().getText(content));
            }
            mManager.notify(mNotifyId, mBuilder.build());
        }
        // 进度通知最多每300ms刷新一次
        public void setValue(int curValue, int maxValue) {
            if(maxValue > 0) {
                // Example: 150 of 1000 gives ceil(15.0) = 15, and 1 of 3 gives ceil(33.3) = 34. A
                // maxValue of zero or less is ignored.
                mCurValue = (int)Math.ceil((curValue * 100.0 / maxValue));
                // Only the first call after a refresh posts the runnable; later calls within the
                // 300 ms just overwrite mCurValue, so the refresh shows the newest value.
                if(mIsProgressed.get()) {
                    mProgressHandler.postDelayed(mProgressRunnable, 300);
                }
                mIsProgressed.set(false);
            }
        }
        public void cancle() {
            if(null != mProgressRunnable && null != mProgressHandler) {
                mProgressHandler.removeCallbacks(mProgressRunnable);
            }
            if(null != mProgressThread) {
                mProgressThread.quit();
                mProgressThread = null;
                mProgressHandler = null;
            }
            mManager.cancel(mNotifyId);
            // Resetting the flag and the value lets the next setValue post a fresh refresh
            // starting from 0 %.
            mIsProgressed.set(true);
            mCurValue = 0;
        }
        public void start() {
            // Clear-up
            cancle();

            // cancle nulls the handler and quits the thread, so start must build a new pair, or
            // setValue would fail on a null handler.
            mProgressThread = new HandlerThread("ProgressThread");
            mProgressThread.start();
            mProgressHandler = new Handler(mProgressThread.getLooper());
            mIsProgressed.set(true);
            // cancle() took down the notice that setRes posted: show it again, at 0 %
            updateNotify();
        }
        private void init() {
            mManager = (NotificationManager)BizApp.gContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(BizApp.gContext);
            // Ongoing and not auto-cancelling, so it stays up until cancle removes it.
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);

            mProgressThread = new HandlerThread("ProgressThread");
            mProgressThread.start();
            mProgressHandler = new Handler(mProgressThread.getLooper());
            mProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsProgressed.set(true);
                    updateNotify();
                }
            };
        }
        private void updateNotify() {
            // The maximum is fixed at 100 because mCurValue already holds a percentage.
            mBuilder.setProgress(100, mCurValue, false);
            mManager.notify(mNotifyId, mBuilder.build());
        }
    }
}
