/*
 * Process-wide static settings. Most mutable fields are filled by BaseApp.initConstant at startup,
 * beside fixed key strings.
 */
package com.duowan.ark.app;

public final class Constant {

    public final static String RANDOM_UUID = "RANDOM_UUID";

    public static boolean testing = false;
    
    /**
     * Taken from the app's debug flag, unless ark.config supplies constant_debuggable.
     */
    public static boolean debuggable;

    public static boolean isVirtualMachine;

    public static boolean isStoreExist;

    public static long mainThreadId;

    public static int appNameResId;

    public static int appIcon;
    
    public static final String KSwitchPauseLog = "Only Error Logs";
    public static final String KSwitchStopFileLog = "Stop File Log";
    public static final String KSwitchPausePubText = "Pause PubText";

}
