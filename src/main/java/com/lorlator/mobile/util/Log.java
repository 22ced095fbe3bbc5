package com.lorlator.mobile.util;

/**
 * Logging of the media sdk, written to the system log under the caller's tag.
 */
public class Log {
    /** Messages below this android.util.Log level are dropped. */
    private static int sLogLevel = android.util.Log.VERBOSE;

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void v(String tag, String msg) {
        if (sLogLevel <= android.util.Log.VERBOSE)
            android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sLogLevel <= android.util.Log.DEBUG)
            android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLogLevel <= android.util.Log.INFO)
            android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLogLevel <= android.util.Log.WARN)
            android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (sLogLevel <= android.util.Log.WARN)
            android.util.Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (sLogLevel <= android.util.Log.ERROR)
            android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLogLevel <= android.util.Log.ERROR)
            android.util.Log.e(tag, msg, t);
    }
}
