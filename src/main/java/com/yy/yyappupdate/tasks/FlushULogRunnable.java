/*
 * Drains a shared in-memory log list and appends its lines to a file under the log directory. The
 * list is locked only while it is copied and cleared, so other threads can keep adding lines
 * during the slow file write. Drained lines are gone from memory even if the write then fails.
 */
package com.yy.yyappupdate.tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 把缓存的日志追加写入logPath下的日志文件，并清空缓存
 */
class FlushULogRunnable implements Runnable {
    private static final String LOG_FILE = "yyappupdate.log";
    private final String mLogPath;
    private final List<String> mLogs;

    FlushULogRunnable(String logPath, List<String> logs) {
        mLogPath = logPath;
        mLogs = logs;
    }

    @Override
    public void run() {
        List<String> lines;
        synchronized (mLogs) {
            lines = new ArrayList<String>(mLogs);
            mLogs.clear();
        }
        // With no log path, the drained lines are dropped rather than kept for later.
        if (lines.isEmpty() || mLogPath == null) {
            return;
        }
        Writer writer = null;
        try {
            File dir = new File(mLogPath);
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // The true argument opens the file in append mode, so each flush adds to the file
            // instead of replacing it.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, LOG_FILE), true), "UTF-8");
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
