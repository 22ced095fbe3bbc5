package com.duowan.ark.util;

import android.util.Log;

import com.duowan.ark.app.Constant;
import com.duowan.ark.httpd.SwitchManger;

/**
 * Log through android.util.Log under TAG. Messages below LOG_LEVEL (a Log priority) are dropped;
 * the first argument names the source: a String as is, a Class by its simple name, any other
 * object by its class's simple name.
 */
public class L {

    public static int LOG_LEVEL = Log.INFO;
    public static String TAG = "ark";

    public static void verbose(Object obj, String format, Object... args) {
        log(Log.VERBOSE, obj, format, args);
    }

    public static void debug(Object obj, String format, Object... args) {
        log(Log.DEBUG, obj, format, args);
    }

    public static void info(Object obj, String format, Object... args) {
        log(Log.INFO, obj, format, args);
    }

    public static void warn(Object obj, String format, Object... args) {
        log(Log.WARN, obj, format, args);
    }

    public static void error(Object obj, String format, Object... args) {
        log(Log.ERROR, obj, format, args);
    }

    public static void error(Object obj, Throwable t) {
        log(Log.ERROR, obj, "%s", Log.getStackTraceString(t));
    }

    private static void log(int level, Object obj, String format, Object... args) {
        if (level < LOG_LEVEL) {
            return;
        }
        // The debug server's "Only Error Logs" switch keeps everything but errors out.
        if (level < Log.ERROR && Constant.debuggable
                && SwitchManger.instance().state(Constant.KSwitchPauseLog)) {
            return;
        }
        String msg = format;
        if (args != null && args.length > 0) {
            try {
                msg = String.format(format, args);
            } catch (Exception e) {
                msg = format;
            }
        }
        Log.println(level, TAG, tagOf(obj) + ": " + msg);
    }

    private static String tagOf(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof Class) {
            return ((Class<?>) obj).getSimpleName();
        }
        return obj == null ? "null" : obj.getClass().getSimpleName();
    }
}
