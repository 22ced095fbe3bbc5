package com.yy.sdk.util;

/**
 * Debug switches. logfile writes to the log; dumpStack logs the current call stack.
 */
public class YYDebug {
    public static boolean DEBUG = false;

    public static void logfile(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void dumpStack(String tag, Object who) {
        if (DEBUG) {
            Log.d(tag, "stack of " + who, new Throwable());
        }
    }
}
