/*
 * Buffers log lines and writes them out in batches. Without a LogWriter, log formats the message,
 * prints it to logcat, appends a timestamped copy to mLogs and, once 50 lines are held, hands the
 * buffer to a flush task on the TaskEngine. With a LogWriter set, messages go straight to it and
 * nothing is buffered. init must supply the engine before any flush can run.
 */
package com.yy.yyappupdate.log;

import android.util.Log;

import com.yy.yyappupdate.tasks.TaskEngine;
import com.yy.yyappupdate.tasks.UpdateTaskFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 日志保存原则：
 * 未设置用户实现的LogWriter时，每MAX_LOG_NUM条日志，保存一次到文件
 */
enum ULogImpl {
    INSTANCE;

    private static final String lOG_TAG = "AppUpdate";
    private static final int MAX_LOG_NUM = 50;
    /**
     * 待写入文件的日志缓存
     */
    private List<String> mLogs = new LinkedList<String>();
    private String mLogPath;
    private TaskEngine mEngine;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private LogWriter mWriter;

    public void init(String logPath, LogWriter writer, TaskEngine engine) {
        mLogPath = logPath;
        mEngine = engine;
        mWriter = writer;
    }

    /**
     * Only the engine is cleared: logging still prints and buffers afterwards, but flushLog queues
     * nothing.
     */
    public void unInit() {
        mEngine = null;
    }

    public void log(int priority, String message, Object... args) {
        if (mWriter != null) {
            mWriter.log(priority, message, args);
        } else {
            if (args.length > 0) {
                // Formatting happens only when arguments are given, so a message containing % with
                // no arguments is printed unchanged.
                message = String.format(message, args);
            }

            Log.println(priority, lOG_TAG, message);
            saveLogs(message);

            tryFlushLog();
        }
    }

    public void flushLog() {
        // 没有用户实现的writer来记录日志 && 有日志打印 && TaskEngine已经初始化
        if (mWriter == null && (!mLogs.isEmpty()) && (mEngine != null)) {
            synchronized (mLogs) {
                Runnable task = UpdateTaskFactory.createFlushULogTask(mLogPath, mLogs);
                mEngine.executeTask(task);
            }
        }
    }

    private void saveLogs(String message) {
        synchronized (mLogs) {
            message = String.format("%s %s", mDateFormat.format(new Date()), message);
            mLogs.add(message);
        }
    }

    /**
     * 每MAX_LOG_NUM行，保存一次
     */
    private void tryFlushLog() {
        // Example: the 50th buffered line triggers a flush; lines below that stay in memory until
        // flushLog is called explicitly.
        if (mLogs.size() >= MAX_LOG_NUM) {
            flushLog();
        }
    }
}
