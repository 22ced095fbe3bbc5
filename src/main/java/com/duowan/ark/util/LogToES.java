package com.duowan.ark.util;

/**
 * Where the logs go on external storage: the directory below its root that the app and the crash
 * sender use.
 */
public class LogToES {
    public static String sLogPath = "/ark/logs";
}
