package com.yy.sdk.util;

/**
 * Debug switches. logfile writes to the log and, once FileLogger is set up, to the SDK's log
 * file; dumpStack logs the current call stack.
 */
public class YYDebug {
    public static boolean DEBUG = false;

    public static void logfile(String tag, String msg) {
        Log.i(tag, msg);
        FileLogger.write(tag, msg);
    }

    public static void dumpStack(String tag, Object who) {
        if (DEBUG) {
            Log.d(tag, "stack of " + who, new Throwable());
        }
    }
}
