/*
 * A single process-wide entry point drives the update flow. init stores the configuration, creates
 * a task engine, starts logging and reports an install completed in an earlier launch. Queries
 * build a request token kept in mRequest and submit work to the engine as Runnables. downloadApk
 * and installApk go ahead only when that shared token's state flag has reached 1 or 2
 * respectively, so calls must run query, then download, then install. The query, download, install
 * and cancel calls require init to have run first, and unInit flushes logs and shuts the engine
 * down.
 */
package com.yy.yyappupdate;

import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.callback.IInstallApkCallback;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.tasks.TaskEngine;
import com.yy.yyappupdate.tasks.TaskEngineFactory;
import com.yy.yyappupdate.tasks.UpdateTaskFactory;
import com.yy.yyappupdate.utility.UpdatePreferences;

/**
 * 更新模块对外服务类
 */
public enum AppUpdateService {
    INSTANCE;

    private AppUpdateConfiguration mConfiguration;
    /**
     * Public copies of the configuration's debug flag and host, refreshed on each init.
     */
    public boolean isDebug;
    public String debugHost;

    private TaskEngine mTaskEngine;
    /**
     * Shared request token: each query replaces it, cancelUpdate clears it, and its
     * mPrivateStateFlag gates the download and install steps.
     */
    private AppUpdateRequestFactory.UpdateRequest mRequest;

    // 本地保存的目标版本号与当前版本号一致时为true，表示上次的更新已安装成功
    private boolean isUpdateSuccessFromLastLaunch = false;

    /**
     * @see #INSTANCE
     */
    @Deprecated
    public static AppUpdateService getInstance() {
        return INSTANCE;
    }

    public void init(AppUpdateConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null!");
        }

        mConfiguration = config;
        isDebug = mConfiguration.isDebug;
        debugHost = mConfiguration.debugHost;
        // The engine must exist before ULog.init and the install-success report, since both hand
        // tasks to it.
        mTaskEngine = TaskEngineFactory.createTaskEngine();
        ULog.init(mConfiguration.logPath, mConfiguration.logWriter, mTaskEngine);

        // 检测上次更新是否已安装成功，成功则上报
        tryReportInstallSuccess();
    }

    /**
     * （1）uid:明文用户Id，没有就传0
     * （2）imid:明文用户临时Id，没有就传0
     *
     * @param callback 异步回调
     */
    public boolean appUpdateQuery(long uid, long imid, IUpdateQueryCallback callback) {
        checkIsInited();
        // Each query overwrites mRequest, so a later downloadApk works on the newest query's
        // token.
        mRequest = AppUpdateRequestFactory.createUpdateRequestToken(uid, imid, mConfiguration);
        // 3：普通更新查询
        Runnable task = UpdateTaskFactory.createUpdateQueryTask(3,
                mRequest, mTaskEngine.getNotifier(), callback);
        mTaskEngine.executeTask(task);

        // Returns true whenever init has run, because checkIsInited throws otherwise.
        return true;
    }

    /**
     * 强制更新请求
     */
    public void forceUpdateQuery(IUpdateQueryCallback callback) {
        checkIsInited();
        // A forced query passes 0 for both ids, the value documented above for an absent user id.
        mRequest = AppUpdateRequestFactory.createUpdateRequestToken(0, 0, mConfiguration);
        // 1：强制更新查询
        Runnable task = UpdateTaskFactory.createUpdateQueryTask(UpdateTaskFactory.FORCE_UPDATE_TYPE,
                mRequest, mTaskEngine.getNotifier(), callback);
        mTaskEngine.executeTask(task);
    }

    /**
     * 下载安装包，需要先完成更新查询
     *
     * @param callback   异步回调
     * @param controller 可为null，不为null时用于控制下载任务
     */
    public boolean downloadApk(IDownloadApkCallback callback,
                               TaskController controller) {
        boolean result = true;
        checkIsInited();
        // Requires the token's flag to be at least 1; otherwise an error is logged and false is
        // returned without queuing anything.
        result = checkRequestValid(1);
        if (result) {
            Runnable task = UpdateTaskFactory.createDownloadApkTask(
                    mRequest, mTaskEngine.getNotifier(), callback);
            if (controller != null) {
                // The controller is attached before submission, so it is bound to the task for its
                // whole run.
                UpdateTaskFactory.makeControllable(task, controller);
            }
            mTaskEngine.executeTask(task);
        }

        return result;
    }

    /**
     * 安装已下载的安装包，需要先完成下载
     */
    public boolean installApk(IInstallApkCallback callback) {
        checkIsInited();

        // Install needs the flag at 2 or more, one step beyond what download needs.
        boolean result = checkRequestValid(2);
        if (result) {
            Runnable task = UpdateTaskFactory.createInstallApkTask(
                    mRequest, mTaskEngine.getNotifier(), callback);
            mTaskEngine.executeTask(task);
        }

        return result;
    }

    public void cancelUpdate() {
        checkIsInited();
        // Without a token, later downloadApk and installApk calls return false until a new query
        // is made.
        mRequest = null;
    }

    public void unInit() {
        ULog.i("----AppUpdateService End----");
        ULog.flushLog();
        ULog.unInit();
        // mTaskEngine is dereferenced here, so unInit requires a prior init.
        mTaskEngine.shutdown();
        mTaskEngine = null;
        mConfiguration = null;
    }

    public static TaskController createTaskController() {
        return UpdateTaskFactory.createTaskController();
    }

    /**
     * 通过保存在本地的目标版本号，来判断最近的更新请求的目标版本是否与当前版本相同，相同说明之前已经更新成功，
     * 记录到{@link #isUpdateSuccessFromLastLaunch}中并上报
     */
    private void tryReportInstallSuccess() {
        UpdatePreferences updatePrefs = new UpdatePreferences(mConfiguration.context);
        String preVersion = updatePrefs.get("pref_target_ver");

        // equalsIgnoreCase returns false for a null stored value, so a launch with no saved target
        // version reports nothing.
        if (mConfiguration.sourceVersion.equalsIgnoreCase(preVersion)) {
            isUpdateSuccessFromLastLaunch = true;
            Runnable reportTask = UpdateTaskFactory
                    .createReportSuccessTask(mConfiguration.context,
                            mConfiguration.uniqueId,
                            mConfiguration.productId,
                            mConfiguration.secretKey,
                            mConfiguration.languageName);
            mTaskEngine.executeTask(reportTask);
        }
    }

    private void checkIsInited() {
        if (mConfiguration == null) {
            throw new IllegalStateException("AppUpdateServices must init with config first!");
        }
    }

    private boolean checkRequestValid(int state) {
        boolean result = true;
        if (mRequest == null) {
            ULog.e("request is null");
            result = false;
        } else if (mRequest.mPrivateStateFlag < state) {
            ULog.e("request is not satisfied! Is previous task success?");
            result = false;
        }

        return result;
    }

    /**
     * 详情请看{@link #isUpdateSuccessFromLastLaunch}
     */
    public boolean isUpdateSuccessFromLastLaunch() {
        return isUpdateSuccessFromLastLaunch;
    }
}
