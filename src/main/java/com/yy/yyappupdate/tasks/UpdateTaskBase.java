/*
 * Base for tasks run on the engine's thread: it keeps the request and hands result callbacks to
 * the main thread through the engine's notifier.
 */
package com.yy.yyappupdate.tasks;

import com.yy.yyappupdate.AppUpdateRequestFactory;

/**
 * 查询与下载任务的基类：持有请求，把结果交给主线程
 */
abstract class UpdateTaskBase implements Runnable {
    protected final AppUpdateRequestFactory.UpdateRequest mRequest;
    private final TaskEngine.MainThreadNotifier mNotifier;

    UpdateTaskBase(AppUpdateRequestFactory.UpdateRequest request, TaskEngine.MainThreadNotifier notifier) {
        mRequest = request;
        mNotifier = notifier;
    }

    /**
     * This only posts the runnable, which runs later on the main thread, possibly after this task
     * has finished.
     */
    protected void notifyInMainThread(Runnable runnable) {
        mNotifier.post(runnable);
    }
}
