/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread, and
 * gives tasks a notifier that posts results to the main looper. Because tasks share one thread, a
 * slow download delays every task queued after it.
 */
package com.yy.yyappupdate.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在一个后台线程上依次执行更新任务，结果经MainThreadNotifier回到主线程
 */
public class TaskEngine {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final MainThreadNotifier mNotifier = new MainThreadNotifier();

    /**
     * Package-private, so engines are made through TaskEngineFactory.
     */
    TaskEngine() {
    }

    public void executeTask(Runnable task) {
        mExecutor.execute(task);
    }

    public MainThreadNotifier getNotifier() {
        return mNotifier;
    }

    /**
     * 已提交的任务仍会执行完，之后不再接受新任务
     */
    public void shutdown() {
        mExecutor.shutdown();
    }

    public static class MainThreadNotifier {
        /**
         * Bound to the main looper whatever thread creates it.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        public void post(Runnable runnable) {
            mHandler.post(runnable);
        }
    }
}
