/*
 * Runs one callback after a group of asynchronous SQL operations has finished. A shared counter
 * goes up for each listener that getSqlListener hands out and down each time a listener's onDone
 * runs. When the counter reaches zero, the notify task runs, followed by any queued extra tasks.
 * The constructor keeps one listener of its own, so the callback cannot fire until done() is
 * called.
 */
package com.duowan.mobile.im.utils;

import com.duowan.mobile.db.OnSqlOpListener;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class NotifyWrapper {
    private AtomicInteger mCount = new AtomicInteger(0);

    private Runnable mNotify;

    private OnSqlOpListener mInitListener;

    private ConcurrentLinkedQueue<Runnable> mTaskList = new ConcurrentLinkedQueue<Runnable>();

    /**
     * @param notifyTask NotifyWrapper所管理各个sql操作完成后的Runnable
     */
    public NotifyWrapper(Runnable notifyTask) {
        mCount.set(0);
        mNotify = notifyTask;
        mInitListener = getSqlListener();
    }


    /**
     * 获取SqlListener
     *
     * @return
     */
    public final OnSqlOpListener getSqlListener() {
        return new SqlListener();
    }

    /**
     * 结束初始化
     */
    public void done() {
        mInitListener.onDone(0);
    }

    /**
     * 添加内部的任务
     *
     * @param task
     */
    public void addExtraTask(Runnable task) {
        if (null != task) {
            mTaskList.add(task);
        }
    }

    /**
     * 内部OnSqlOpListener
     */
    private class SqlListener implements OnSqlOpListener {
        public SqlListener() {
            mCount.incrementAndGet();
        }

        @Override
        public void onDone(int rowsAffected) {
            // Each listener's onDone must run exactly once; queued tasks are drained only when a
            // notify task was given.
            int done = mCount.decrementAndGet();
            if (done == 0 && null != mNotify) {
                mNotify.run();
                // 任务结束，调用内部的任务列表
                while (!mTaskList.isEmpty()) {
                    Runnable task = mTaskList.poll();
                    if (null != task)
                        task.run();
                }
            }
        }
    }
}
