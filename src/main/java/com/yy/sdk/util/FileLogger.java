package com.yy.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends YYDebug.logfile lines to yysdk.log in the app's files directory once init has run.
 */
public class FileLogger {
    private static File sFile;

    public static synchronized void init(Context ctx) {
        sFile = new File(ctx.getFilesDir(), "yysdk.log");
    }

    static synchronized void write(String tag, String msg) {
        if (sFile == null) {
            return;
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(sFile, true)) {
            w.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w("yysdk-log", "log file write failed", e);
        }
    }
}
