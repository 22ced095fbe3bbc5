package com.yy.sdk;

import android.os.Environment;

import com.yy.androidlib.util.logging.LogToES;
import com.yy.androidlib.util.logging.YYAppender;

import java.io.File;
import java.io.IOException;

/**
 * The SDK's log appender: each line goes to the Android log and to a daily file in the log
 * directory set by init (external storage, product name, "sdklog").
 */
public class SdkAppender extends YYAppender {

    private static String logDir;

    public static void init(String productName) {
        logDir = Environment.getExternalStorageDirectory().getPath() + File.separator + productName
                + File.separator + "sdklog";
    }

    public static String getLogDir() {
        return logDir;
    }

    @Override
    public void append(int level, String tag, String message) {
        super.append(level, tag, message);
        if (logDir != null) {
            long now = System.currentTimeMillis();
            String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(now);
            try {
                LogToES.writeLogToFile(logDir, "sdk-" + day + ".txt", tag + " " + message, true, now);
            } catch (IOException e) {
                super.append(android.util.Log.WARN, "SdkAppender", e.toString());
            }
        }
    }
}
