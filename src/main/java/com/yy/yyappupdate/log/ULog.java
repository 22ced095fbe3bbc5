/*
 * Static front for the ULogImpl singleton: init, unInit and flushLog pass straight through, while
 * i and e forward a format string and its arguments at Android's INFO or ERROR priority.
 */
package com.yy.yyappupdate.log;

import android.util.Log;

import com.yy.yyappupdate.tasks.TaskEngine;

/**
 * 更新模块的日志入口
 */
public class ULog {

    public static void init(String logPath, LogWriter writer, TaskEngine engine) {
        ULogImpl.INSTANCE.init(logPath, writer, engine);
    }

    public static void unInit() {
        ULogImpl.INSTANCE.unInit();
    }

    public static void flushLog() {
        ULogImpl.INSTANCE.flushLog();
    }

    public static void i(String message, Object... args) {
        ULogImpl.INSTANCE.log(Log.INFO, message, args);
    }

    public static void e(String message, Object... args) {
        ULogImpl.INSTANCE.log(Log.ERROR, message, args);
    }
}
