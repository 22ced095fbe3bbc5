package com.bratevik.base;

import com.duowan.mobile.utils.YLog;

/**
 * Log lines that the native protocol layer asks the app to write.
 */
public class ProtoLog {
    public static void info(String msg) {
        YLog.info("LORLATOR", "%s", msg);
    }
}
