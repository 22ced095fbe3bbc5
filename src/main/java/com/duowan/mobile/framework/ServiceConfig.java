/*
 * Holds the process-wide SDK configuration in one eagerly built instance. create stores the
 * application context in BasicConfig. init reads that context, installs the crash handler, sets up
 * logging, then loads protocol, socket and server-address defaults. Simple flags and strings live
 * in atomic fields here, while context, debug flag, socket type, operator proxies and the address
 * manager are read from and written to BasicConfig. throwException and setUEHTask go through sUEH,
 * which only init assigns.
 */
package com.duowan.mobile.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.duowan.mobile.connection.socket.SocketType;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.VersionUtils;
import com.duowan.mobile.utils.YLog;
import com.duowan.utils.DefaultUEH;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ServiceConfig {

    /**
     * Default values that defaultInit passes to setProtoAndroidFrom and setProtoAndroidVersion.
     */
    private final static String ANDROID_FROM = "yymand";

    private final static String ANDROID_VERSION = "proxy_proto_4_1";

    /**
     * Primary server host, fallback hosts and port list, all handed to the address manager by
     * defaultInit.
     */
    private final static String SERVER_ADDRESS = "proxy.mobile.example";

    private final static String[] FALLBACK_ADDRESS = { "203.0.113.1", "203.0.113.2", "203.0.113.3",
            "203.0.113.4", "203.0.113.5", "203.0.113.6" };

    private final static int[] SERVER_PORT = { 800, 801, 802, 803, 804, 805, 806 };

    /**
     * 测试所用到的IP地址和端口
     */
    private static final String[] DEBUG_ADDRESS = { "203.0.113.7", "203.0.113.8" };

    /**
     * Debug ports, registered with DEBUG_ADDRESS; the address manager is told to use the debug set
     * when the app is debuggable.
     */
    private static final int[] DEBUG_PORT = { 808, 807 };

    /**
     * Atomic holders let any thread set or read a value without locking; a later setter call
     * simply replaces the earlier value.
     */
    private AtomicBoolean mVideo = new AtomicBoolean(false);

    private AtomicReference<String> mUpdateUrl = new AtomicReference<String>();

    private AtomicReference<String> mAndroidFrom = new AtomicReference<String>();

    private AtomicReference<String> mAndroidVersion = new AtomicReference<String>();

    private AtomicReference<String> mClientVersion = new AtomicReference<String>();

    private AtomicReference<VersionUtils.VerComparator> mVersionCompartor = new AtomicReference<VersionUtils.VerComparator>();

    private AtomicInteger mMediaVersion = new AtomicInteger();

    private AtomicBoolean mLogMemInfo = new AtomicBoolean();

    private AtomicReference<String> mVariant = new AtomicReference<String>();

    private final AtomicBoolean mIgnoreBuddyList = new AtomicBoolean();

    /**
     * Defaults to true, unlike the other boolean flags, which start false.
     */
    private final AtomicBoolean mStopServiceOnCrash = new AtomicBoolean(true);

    private final LoginConfig mLoginConfig = new LoginConfig();

    private final LogPathConfig mLogPath = new LogPathConfig();

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final ServiceConfig sInstance = new ServiceConfig();

    /**
     * Volatile so the handler assigned in init is seen by other threads; it stays null until init
     * runs.
     */
    private static volatile DefaultUEH sUEH;

    /**
     * Falls back to "yyAppSDK" when Config has no log tag entry; getFolderFromConfig does the same
     * for the folder name.
     */
    private static String getTagFromConfig() {
        return Config.getInstance().getString(Config.ENTRY.LOG_TAG, "yyAppSDK");
    }

    private static String getFolderFromConfig() {
        return Config.getInstance().getString(Config.ENTRY.FOLDER_NAME, "yyAppSDK");
    }

    /**
     * Stores the application context rather than the caller's, so the singleton does not hold a
     * short-lived component; every call returns the same instance.
     */
    public static ServiceConfig create(Context c) {
        BasicConfig.instance().setContext(c.getApplicationContext());
        return sInstance;
    }

    public static ServiceConfig getInstance() {
        return sInstance;
    }

    public static boolean isDebugMode() {
        return isDebugMode(sInstance.context());
    }

    /**
     * Debug mode means FLAG_DEBUGGABLE is set on this package's ApplicationInfo; if the package
     * lookup fails, the error is logged and false is returned.
     */
    public static boolean isDebugMode(Context context) {
        boolean debuggable = false;
        ApplicationInfo appInfo = null;

        PackageManager pkgMngr = context.getPackageManager();
        try {
            appInfo = pkgMngr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            YLog.error(ServiceConfig.class, "error in isDebugMode", e);
        }
        if (appInfo != null) {
            debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0 ? true : false;
        }
        return debuggable;

    }

    private ServiceConfig() {
    }

    public void init() {
        init(isDebugMode(context()));
    }

    /**
     * The log tag and external folder name are set before initLog builds the log directory and
     * tag.
     */
    public void init(boolean debuggable) {
        Context c = BasicConfig.instance().context();
        // Initialize some parts of SDK library
        BasicConfig.setLogTag(getTagFromConfig());
        BasicConfig.setExternalFolderName(getFolderFromConfig());

        // Setup UncaughtExceptionHandler
        Thread.UncaughtExceptionHandler dueh = Thread.getDefaultUncaughtExceptionHandler();
        // The handler that was default before this call is passed to DefaultUEH together with the
        // context.
        sUEH = new DefaultUEH(dueh, c);
        Thread.setDefaultUncaughtExceptionHandler(sUEH);

        initLog(debuggable);

        // The debug flag is stored before defaultInit, which reads it again through isDebuggable.
        BasicConfig.instance().setDebuggable(debuggable);
        getAddrMgr().setUseDebugAddr(debuggable);

        // Runs last and overwrites protocol strings, socket type, media version and addresses, so
        // values set through those setters before init are replaced.
        defaultInit();
    }

    public void throwException(Throwable e) {
        // Hands the throwable to the installed handler as if it were uncaught on the current
        // thread; calling this before init throws NullPointerException because sUEH is null.
        sUEH.uncaughtException(Thread.currentThread(), e);
    }

    private void defaultInit() {
        setProtoAndroidFrom(ANDROID_FROM);
        setProtoAndroidVersion(ANDROID_VERSION);

        setSocketType(SocketType.Nio);
        setMediaVersion(1);

        ServerAddrManager addrMgr = getAddrMgr();
        addrMgr.setServerAddr(SERVER_ADDRESS);
        addrMgr.setFallbackAddr(FP.toList(FALLBACK_ADDRESS));
        addrMgr.setPort(FP.toList(SERVER_PORT));
        addrMgr.setDebugAddr(FP.toList(DEBUG_ADDRESS));
        addrMgr.setDebugPort(FP.toList(DEBUG_PORT));
        // Repeats the choice made in init, now using the flag stored in BasicConfig.
        addrMgr.setUseDebugAddr(isDebuggable());
    }

    private void initLog(boolean debuggable) {
        YLog.LogOptions options = new YLog.LogOptions();
        options.logFileName = getLogPathConfig().getLogFileName();
        // Debuggable builds log from DEBUG up; all others log only WARN and above.
        options.logLevel = debuggable ? YLog.LEVEL_DEBUG : YLog.LEVEL_WARN;
        options.honorVerbose = false;

        // With the default LogPathConfig, a root directory R gives the log directory R/logs.
        String logDir = BasicFileUtils.getRootDir() + File.separator + getLogPathConfig().getLogPath();
        YLog.initialize(logDir, options);
        YLog.setUniformTag(getTagFromConfig());
    }

    public void setUEHTask(IUEHCustomTask UEHtask) {
        sUEH.setCustomTask(UEHtask);
    }

    public Context context() {
        return BasicConfig.instance().context();
    }

    public boolean isDebuggable() {
        return BasicConfig.instance().isDebuggable();
    }

    public ServerAddrManager getAddrMgr() {
        return BasicConfig.instance().getAddrMgr();
    }

    public LoginConfig getLoginConfig() {
        return mLoginConfig;
    }

    /**
     * A null name is ignored. One trailing slash is removed: "data/" becomes "data", and "data//"
     * becomes "data/". The result is also written to Config, where getFolderFromConfig reads it on
     * the next init.
     */
    public void setExternalDataFolderName(String name) {
        if (name == null)
            return;
        int lastIndex = name.length() - 1;
        if (lastIndex >= 0 && name.charAt(name.length() - 1) == '/')
            name = name.substring(0, lastIndex);
        BasicConfig.setExternalFolderName(name);
        Config.getInstance().setString(Config.ENTRY.FOLDER_NAME, name);
    }

    /**
     * Null is ignored. Otherwise the tag is stored in BasicConfig and Config and applied to YLog
     * immediately.
     */
    public void setLogTag(String tag) {
        if (tag == null)
            return;
        BasicConfig.setLogTag(tag);
        Config.getInstance().setString(Config.ENTRY.LOG_TAG, tag);
        YLog.setUniformTag(tag);
    }

    public void enableVideo(boolean enable) {
        mVideo.set(enable);
    }

    public boolean isVideoEnabled() {
        return mVideo.get();
    }

    public void setUpdateProfileUrl(String url) {
        mUpdateUrl.set(url);
    }

    public String getUpdateProfileUrl() {
        return mUpdateUrl.get();
    }

    public void setProtoAndroidFrom(String from) {
        mAndroidFrom.set(from);
    }

    public String getProtoAndroidFrom() {
        return mAndroidFrom.get();
    }

    public void setProtoAndroidVersion(String version) {
        mAndroidVersion.set(version);
    }

    public String getProtoAndroidVersion() {
        return mAndroidVersion.get();
    }

    public void setClientVersion(String version) {
        mClientVersion.set(version);
    }

    public String getClientVersion() {
        return mClientVersion.get();
    }

    public void setVerComparator(VersionUtils.VerComparator comp) {
        mVersionCompartor.set(comp);
    }

    public VersionUtils.VerComparator getVerComparator() {
        return mVersionCompartor.get();
    }

    public void setSocketType(SocketType type) {
        BasicConfig.instance().setSocketType(type);
    }

    public SocketType getSocketType() {
        return BasicConfig.instance().getSocketType();
    }

    public String getExternalDataFolderName() {
        return BasicConfig.getExternalFolderName();
    }

    public LogPathConfig getLogPathConfig() {
        return mLogPath;
    }

    /**
     * Each call builds a new object: YLog fills in its own output paths, the crash-log path is
     * added, and the whole set is logged through dump.
     */
    public LogOutputInfo getLogOutputConfig() {
        LogOutputInfo ret = new LogOutputInfo();
        YLog.getLogOutputPaths(ret);

        // With the default LogPathConfig and root R, this gives R/logs/uncaught_exception.txt.
        ret.uncaughtExceptionFile = getInstance().getLogPathConfig().getUELogPath(BasicFileUtils.getRootDir());
        ret.dump();
        return ret;
    }

    public void setMediaVersion(int mediaVersion) {
        mMediaVersion.set(mediaVersion);
    }

    public int getMediaVersion() {
        return mMediaVersion.get();
    }

    public void enableProtoStatistic(boolean enable) {
        YService.getConnectManager().getDataChannel().getProtoStats().enableStatistic(enable);
    }

    public void enableLogMemInfo(boolean enable) {
        mLogMemInfo.set(enable);
    }

    public boolean isLogMemInfoEnabled() {
        return mLogMemInfo.get();
    }

    /**
     * Returns whatever BasicConfig reports for the change.
     */
    public boolean enableOperatorProxy(boolean enable) {
        return BasicConfig.instance().enableOperatorProxy(enable);
    }

    public boolean isOperatorProxyEnabled() {
        return BasicConfig.instance().isOperatorProxyEnabled();
    }

    public void clearOperatorProxy() {
        BasicConfig.instance().clearOperatorProxy();
    }

    /**
     * Builds a proxy of the given type with its address and credentials and registers it with
     * BasicConfig; clearOperatorProxy removes the registered proxies.
     */
    public void addOperatorProxy(String ip, int port, String username, String password, int type) {
        OperatorProxy proxy = new OperatorProxy(type);
        proxy.setProxy(ip, port);
        proxy.setAuthInfo(username, password);

        BasicConfig.instance().addOperatorProxy(proxy);
    }

    public List<OperatorProxy> getOperatorProxy() {
        return BasicConfig.instance().getOperatorProxy();
    }

    /**
     * Returns 1 only when operator proxying is enabled and at least one proxy is registered;
     * otherwise it returns 0.
     */
    public int getPType() {
        return BasicConfig.instance().isOperatorProxyEnabled()
                && !FP.empty(BasicConfig.instance().getOperatorProxy()) ? 1 : 0;
    }

    public void setClientVariant(String variant) {
        mVariant.set(variant);
    }

    public String getClientVariant() {
        return mVariant.get();
    }

    public void ignoreBuddyList(boolean ignore) {
        mIgnoreBuddyList.set(ignore);
    }

    public boolean isBuddyListIgnored() {
        return mIgnoreBuddyList.get();
    }

    public void enableStopServiceOnCrash(boolean enable) {
        mStopServiceOnCrash.set(enable);
    }

    public boolean isStopServiceOnCrash() {
        return mStopServiceOnCrash.get();
    }

    public void enableConcurrentConnect(boolean enable) {
        BasicConfig.instance().enableConcurrentConnect(enable);
    }

    public boolean isConcurrentConnect() {
        return BasicConfig.instance().isConcurrentConnect();
    }

    /**
     * Extends YLog's output paths with the crash-log file, which getLogOutputConfig fills in.
     */
    public static class LogOutputInfo extends YLog.LogOutputPaths {
        public String uncaughtExceptionFile;

        void dump() {
            YLog.info(this, "Output log paths : dir %s, cur %s, bak latest %s, UEH %s", dir, currentLogFile,
                    latestBackupFile, uncaughtExceptionFile);
        }
    }

    /**
     * Immutable set of relative log names. The no-argument constructor uses "logs", "logs.txt" and
     * "uncaught_exception.txt".
     */
    public static final class LogPathConfig {
        private final String mLogPath;

        private final String mLogFileName;

        private final String mUncaughtExceptionsLogName;

        public LogPathConfig(String logPath, String logFileName, String uncaughtExceptionsLogName) {
            this.mLogPath = logPath;
            this.mLogFileName = logFileName;
            this.mUncaughtExceptionsLogName = uncaughtExceptionsLogName;
        }

        public LogPathConfig() {
            this.mLogPath = "logs";
            this.mLogFileName = "logs.txt";
            this.mUncaughtExceptionsLogName = "uncaught_exception.txt";
        }

        public String getUELogPath(String rootDir) {
            return connect(connect(rootDir, mLogPath), mUncaughtExceptionsLogName);
        }

        /**
         * Puts exactly one separator between the parts unless s1 already ends with one: with '/'
         * as separator, "a" and "b" give "a/b", and "a/" and "b" also give "a/b".
         */
        private static String connect(String s1, String s2) {
            if (s1.endsWith(File.separator)) {
                return s1 + s2;
            }

            return s1 + File.separator + s2;
        }

        public String getUncaughtExceptionsLogName() {
            return mUncaughtExceptionsLogName;
        }

        public String getLogPath() {
            return mLogPath;
        }

        public String getLogFileName() {
            return mLogFileName;
        }

    }

    /**
     * Adds onCrash(version) to DefaultUEH's custom task; setUEHTask hands the task to the
     * installed handler.
     */
    public interface IUEHCustomTask extends DefaultUEH.IUEHCustomTask {
        public void onCrash(String version);
    }
}
