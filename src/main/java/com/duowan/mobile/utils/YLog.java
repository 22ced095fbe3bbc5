/*
 * Each message is first checked against the level in sOptions, then formatted, written to logcat
 * and, if initialize gave a directory, appended to a file. sOptions and sUniformTag are volatile
 * and read without the lock. sDir and sFile are used only under the class lock, which initialize,
 * getLogOutputPaths and writeFile take. Until initialize is called, every level passes and
 * messages go only to logcat.
 */
package com.duowan.mobile.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Logging of the mobile framework: to logcat and, once initialized, to a log file.
 * The first argument names the source: a String is the tag, a Class gives its simple name,
 * any other object the simple name of its class. Messages with arguments are formats.
 */
public class YLog {
    /**
     * The order matters: a message passes when its level is at least sOptions.logLevel. The level
     * also indexes "VDIWE" in the file line, and adding Log.VERBOSE gives the logcat priority:
     * DEBUG 1 + 2 = 3 = Log.DEBUG.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    /** A full log file is renamed to its name plus this suffix and a new one is begun. */
    private static final String BACKUP_SUFFIX = ".bak";
    /**
     * 4 MiB, checked before each write, so the file can end up over the limit by one line before
     * it rotates.
     */
    private static final long MAX_FILE_SIZE = 4 * 1024 * 1024;

    public static class LogOptions {
        public String logFileName = "logs.txt";
        public int logLevel = LEVEL_VERBOSE;
        /**
         * When false, verbose() drops its messages even if logLevel would let them through.
         */
        public boolean honorVerbose = true;
    }

    public static class LogOutputPaths {
        public String dir;
        public String currentLogFile;
        public String latestBackupFile;
    }

    /**
     * Volatile so that a log call on any thread sees the options set by initialize without taking
     * the lock.
     */
    private static volatile LogOptions sOptions = new LogOptions();
    private static volatile String sUniformTag;
    private static String sDir;
    private static File sFile;

    /**
     * A null options gets the defaults, and a null dir turns file output off; the directory is
     * created if needed.
     */
    public static synchronized void initialize(String dir, LogOptions options) {
        sOptions = options == null ? new LogOptions() : options;
        sDir = dir;
        sFile = dir == null ? null : new File(dir, sOptions.logFileName);
        if (sFile != null) {
            new File(dir).mkdirs();
        }
    }

    public static void setUniformTag(String tag) {
        sUniformTag = tag;
    }

    /**
     * Fills out only while file output is on; latestBackupFile stays null until a rotation has
     * left a backup file.
     */
    public static synchronized boolean getLogOutputPaths(LogOutputPaths out) {
        if (out == null || sFile == null) {
            return false;
        }
        out.dir = sDir;
        out.currentLogFile = sFile.getAbsolutePath();
        File bak = new File(sFile.getAbsolutePath() + BACKUP_SUFFIX);
        out.latestBackupFile = bak.exists() ? bak.getAbsolutePath() : null;
        return true;
    }

    public static void verbose(Object obj, String format, Object... args) {
        if (sOptions.honorVerbose) {
            log(LEVEL_VERBOSE, obj, format, args);
        }
    }

    public static void debug(Object obj, String format, Object... args) {
        log(LEVEL_DEBUG, obj, format, args);
    }

    public static void info(Object obj, String format, Object... args) {
        log(LEVEL_INFO, obj, format, args);
    }

    public static void warn(Object obj, String format, Object... args) {
        log(LEVEL_WARN, obj, format, args);
    }

    public static void error(Object obj, String format, Object... args) {
        log(LEVEL_ERROR, obj, format, args);
    }

    public static void error(Object obj, Throwable t) {
        // The whole trace is the argument of "%s", so a '%' inside it is never read as a format.
        log(LEVEL_ERROR, obj, "%s", stackTraceOf(t));
    }

    /**
     * Empty for a null throwable.
     */
    public static String stackTraceOf(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The calling thread's stack, as text. */
    public static String stackTrace() {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            sb.append("\n\tat ").append(e);
        }
        return sb.toString();
    }

    public static void printStackTraces(StackTraceElement[] traces, String tag) {
        if (traces == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : traces) {
            sb.append("\n\tat ").append(e);
        }
        // The frames are logged as one error message under the given tag.
        log(LEVEL_ERROR, tag, "%s", sb);
    }

    public static void printThreadStacks() {
        // Each live thread's stack becomes its own error message, tagged "thread " plus the
        // thread's name.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            printStackTraces(e.getValue(), "thread " + e.getKey().getName());
        }
    }

    private static String tagOf(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof Class) {
            return ((Class<?>) obj).getSimpleName();
        }
        // A null source gives the tag "null".
        return obj == null ? "null" : obj.getClass().getSimpleName();
    }

    private static void log(int level, Object obj, String format, Object... args) {
        // The level is checked first, so a dropped message is never formatted.
        if (level < sOptions.logLevel) {
            return;
        }
        String msg = format;
        // Only a message with arguments is formatted, so a bare message containing '%' is logged
        // as it is. If the format does not fit its arguments (e.g. "%d" with a String),
        // String.format throws, and the raw format is logged instead.
        if (args != null && args.length > 0 && format != null) {
            try {
                msg = String.format(Locale.US, format, args);
            } catch (RuntimeException e) {
                msg = format;
            }
        }
        String tag = tagOf(obj);
        // The uniform tag is read once so that the tag and the text agree even if setUniformTag
        // runs meanwhile. With source "Net" and uniform "App", logcat gets tag "App" and text
        // "Net: msg".
        String uniform = sUniformTag;
        String logTag = uniform == null ? tag : uniform;
        String text = uniform == null ? msg : tag + ": " + msg;
        Log.println(level + Log.VERBOSE, logTag, String.valueOf(text));
        // The file line always carries the source tag, whatever the uniform tag.
        writeFile(level, tag, msg);
    }

    private static synchronized void writeFile(int level, String tag, String msg) {
        if (sFile == null) {
            return;
        }
        // On rotation the old backup is deleted before the rename, so at most one backup file
        // exists.
        if (sFile.length() > MAX_FILE_SIZE) {
            File bak = new File(sFile.getAbsolutePath() + BACKUP_SUFFIX);
            bak.delete();
            sFile.renameTo(bak);
        }
        // Line layout: time, level letter, "/", tag, thread id in parentheses, then the message;
        // WARN from "Net" on thread 12 gives "... W/Net(12): msg".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each write and closed by try-with-resources. A
        // failed write is reported to logcat only, and the message is not written again.
        try (FileWriter w = new FileWriter(sFile, true)) {
            w.write(time + " " + "VDIWE".charAt(level) + "/" + tag + "(" + Thread.currentThread().getId() + "): " + msg + "\n");
        } catch (IOException e) {
            Log.w("YLog", "write log file failed: " + e);
        }
    }
}
