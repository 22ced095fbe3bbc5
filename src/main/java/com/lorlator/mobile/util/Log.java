/*
 * Each method passes its tag and message unchanged to android.util.Log at the same level, so all
 * of the sdk's logging goes through this one class.
 */
package com.lorlator.mobile.util;

/**
 * Logging of the media sdk, written to the system log under the caller's tag.
 */
public class Log {
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /**
     * The Throwable overloads pass the exception on, so its stack trace is logged as well.
     */
    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
