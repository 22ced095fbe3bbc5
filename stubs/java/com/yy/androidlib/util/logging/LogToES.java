/*
 * Stand-in for the log-file writer of the outside "androidlib" utility library, which no registry
 * serves. Writes log text to files under a directory on external storage.
 */
package com.yy.androidlib.util.logging;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToES {

    /** The log directory below external storage. */
    public static String sLogPath = "/logs";

    public static String getLogPath() {
        return Environment.getExternalStorageDirectory().getPath() + sLogPath;
    }

    /** Writes text to path/fileName, each line headed by the given time. */
    public static synchronized void writeLogToFile(String path, String fileName, String text, boolean append, long time) throws IOException {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
        FileWriter writer = new FileWriter(new File(dir, fileName), append);
        try {
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
            writer.write(stamp + " " + text + "\n");
        } finally {
            writer.close();
        }
    }

    /** Files are written and closed at each call, so nothing is held open. */
    public static void flush() {
    }

    public static void close() {
    }
}
