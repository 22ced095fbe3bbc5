/*
 * Creates the update stage tasks and returns them as plain Runnables, and links a cancelable task
 * to a TaskController. The query factory also records the update type in the request before
 * building the task. makeControllable connects a task and a controller in both directions. It
 * accepts only controllers of the type createTaskController returns and tasks implementing
 * ControllableTask, such as the download task.
 */
package com.yy.yyappupdate.tasks;

import android.content.Context;

import com.yy.yyappupdate.AppUpdateRequestFactory;
import com.yy.yyappupdate.TaskController;
import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.callback.IInstallApkCallback;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;

import java.util.List;

/**
 * 升级任务的创建工厂。
 */
public class UpdateTaskFactory {
    /**
     * Sent in the query URL as forceLevel, and stored in the request as its decimal string.
     */
    public static final int NORMAL_UPDATE_TYPE  = 0;
    public static final int FORCE_UPDATE_TYPE   = 1;
    public static final int MANUAL_UPDATE_TYPE  = 2;
    public static final int APPFOREGROUND_UPDATE_TYPE = 3;

    /**
     *
     * @param updateType 任务类型。具体见本类的*_UPDATE_TYPE定义。
     * @param request 对应的升级查询请求。详见AppUpdateRequestFactory.UpdateRequest定义。
     * @param notifier 对应的任务持有者，异步操作结果的主线程回调。
     * @param callback 业务层异步回调。
     * @return 返回Runnable类型的升级查询任务。
     */
    public static Runnable createUpdateQueryTask(
            int updateType,
            AppUpdateRequestFactory.UpdateRequest request,
            TaskEngine.MainThreadNotifier notifier,
            IUpdateQueryCallback callback) {
        // Stored before the task exists, e.g. FORCE_UPDATE_TYPE gives "1"; the task sends the same
        // number in its URL.
        request.mInfo.forceLevel = Integer.toString(updateType);
        return new UpdateQueryRunnable(updateType, request, notifier, callback);
    }

    /**
     * @param request 对应的升级请求。
     * @param notifier 对应的任务持有者，异步操作结果的主线程回调。
     * @param callback 业务层异步回调。
     * @return 返回Runnable类型的下载安装包任务。
     */
    public static Runnable createDownloadApkTask(
            AppUpdateRequestFactory.UpdateRequest request,
            TaskEngine.MainThreadNotifier notifier,
            IDownloadApkCallback callback) {
        return new DownloadApkRunnable(request, notifier, callback);
    }

    /**
     * 安装安装包的任务。
     * @param request 对应的升级请求。
     * @param notifier 对应的任务持有者，异步操作结果的主线程回调。
     * @param callback 业务层异步回调。
     * @return 返回Runnable类型的安装安装包任务。
     */
    public static Runnable createInstallApkTask(
            AppUpdateRequestFactory.UpdateRequest request,
            TaskEngine.MainThreadNotifier notifier,
            IInstallApkCallback callback) {
        return new InstallApkRunnable(request, notifier, callback);
    }

    /**
     * 汇报安装结果的任务。
     */
    public static Runnable createReportSuccessTask(Context c, String guid, String pid, String secretKey, String cn) {
        return new InstallSuccessReportRunnable(c, guid, pid, secretKey, cn);
    }

    /**
     * 写出ULog的任务。
     */

    public static Runnable createFlushULogTask(String logPath, List<String> logs) {
        return new FlushULogRunnable(logPath, logs);
    }

    /**
     * 构建能够取消的任务
     */
    public static void makeControllable(Runnable runnable, TaskController controller) {
        // Both type checks run before anything is linked, so a wrong argument throws
        // IllegalArgumentException and leaves both objects unchanged.
        if (!(runnable instanceof ControllableTask)) {
            throw new IllegalArgumentException("task cannot be make controllable");
        }

        if (!(controller instanceof DelegateTaskController)) {
            throw new IllegalArgumentException("controller cannot be delegate");
        }

        ControllableTask task = (ControllableTask)runnable;
        DelegateTaskController delegateController = (DelegateTaskController) controller;
        // The controller is given the task first, then the task gets the controller;
        // DownloadApkRunnable uses that reference to clear mTaskController when it finishes.
        delegateController.setDelegateTask(task);
        task.setController(delegateController);
    }

    /**
     * The only TaskController type that makeControllable accepts.
     */
    public static TaskController createTaskController() {
        return new DelegateTaskController();
    }

}
