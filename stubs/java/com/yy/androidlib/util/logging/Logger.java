/*
 * Stand-in for the logger of the outside "androidlib" utility library, which no registry serves.
 * Messages are formatted with String.format and handed to the appender given to init (the Android
 * log until then). The tag is the caller's object: its class name, or the string itself.
 */
package com.yy.androidlib.util.logging;

import android.util.Log;

public class Logger {

    private static YYAppender appender = new YYAppender();

    public static void init(YYAppender yyAppender) {
        if (yyAppender != null) {
            appender = yyAppender;
        }
    }

    public static void verbose(Object tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void debug(Object tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void info(Object tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void warn(Object tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void error(Object tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    public static void error(Object tag, Throwable t) {
        log(Log.ERROR, tag, "%s", Log.getStackTraceString(t));
    }

    private static void log(int level, Object tag, String format, Object... args) {
        String message;
        try {
            message = args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
        } catch (RuntimeException e) {
            message = format;
        }
        appender.append(level, tagOf(tag), message);
    }

    private static String tagOf(Object tag) {
        if (tag == null) return "null";
        if (tag instanceof String) return (String) tag;
        if (tag instanceof Class) return ((Class<?>) tag).getSimpleName();
        return tag.getClass().getSimpleName();
    }
}
