/*
 * Sends every v, d, i, w and e call through print, which builds the text and passes it to
 * android.util.Log.println at the fixed priority. Each call returns what println returns.
 */
package com.yy.sdk.util;

/**
 * The SDK's log: android.util.Log, with android.util.Log's priorities (VERBOSE 2 ... ERROR 6).
 */
public class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    private static int print(int level, String tag, String msg, Throwable tr) {
        // A throwable's stack trace is added on a new line after the message.
        String text = tr == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr);
        // println does not accept a null message; text can only be null here when msg is null and
        // tr is null, and then "null" is logged instead.
        return android.util.Log.println(level, tag, text == null ? "null" : text);
    }

    public static int v(String tag, String msg) {
        return print(VERBOSE, tag, msg, null);
    }

    public static int d(String tag, String msg) {
        return print(DEBUG, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return print(DEBUG, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return print(INFO, tag, msg, null);
    }

    public static int w(String tag, String msg) {
        return print(WARN, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return print(WARN, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return print(ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return print(ERROR, tag, msg, tr);
    }
}
