/*
 * Collects the update module's settings through a fluent Builder and turns them into a
 * configuration object whose package-private final fields other classes read directly. build()
 * runs three steps in a fixed order: it rejects a missing product id, fills absent values with
 * defaults, then validates the version format. The defaults come from external storage, the
 * Android context or UpdateInfoUtil. The Builder keeps the Context it was created with so the
 * defaulting step can look up the version, unique id and channel.
 */
package com.yy.yyappupdate;

import android.content.Context;
import android.os.Environment;

import com.yy.yyappupdate.log.LogWriter;
import com.yy.yyappupdate.utility.UpdateInfoUtil;

import java.io.File;

/**
 * 更新模块配置类
 */

public final class AppUpdateConfiguration {
    final String productId;
    final String sourceVersion;
    final String secretKey;
    final String languageName;
    final String uniqueId;
    final String logPath;
    final String apkFilePath;
    final String channelID;
    final Context context;
    final boolean isDebug;
    final String debugHost;
    final LogWriter logWriter;

    /**
     * Copies each Builder value as it stands, because all defaulting and validation have already
     * happened in build() before this constructor is called.
     */
    private AppUpdateConfiguration(Builder builder) {
        context = builder.context;
        productId = builder.productId;
        sourceVersion = builder.sourceVersion;
        secretKey = builder.secretKey;
        languageName = builder.languageName;
        uniqueId = builder.uniqueId;
        logPath = builder.logPath;
        apkFilePath = builder.apkFilePath;
        channelID = builder.channelID;
        debugHost = builder.debugHost;
        isDebug = builder.isDebug;
        logWriter = builder.logWriter;
    }

    public static class Builder {
        /**
         * Substituted only when secretKey is still null at build time.
         */
        private static final String DEFAULT_SECRET_KEY = "YOUR_SECRET_KEY";
        private String productId;
        private String sourceVersion;
        private String secretKey;
        private String languageName;
        private String uniqueId;
        private String logPath;
        private String apkFilePath;
        private String channelID;
        /**
         * Starts false, and setDebug can only switch it on, so a Builder once set to debug cannot
         * be switched back.
         */
        private boolean isDebug = false;
        private String debugHost;
        private LogWriter logWriter;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder productId(String pid) {
            productId = pid;
            return this;
        }

        public Builder sourceVersion(String sv) {
            sourceVersion = sv;
            return this;
        }

        public Builder secretKey(String sKey) {
            secretKey = sKey;
            return this;
        }

        public Builder languageName(String ln) {
            languageName = ln;
            return this;
        }

        public Builder uniqueId(String id) {
            uniqueId = id;
            return this;
        }

        public Builder logPath(String path) {
            logPath = path;
            return this;
        }

        public Builder apkFilePath(String path) {
            apkFilePath = path;
            return this;
        }

        public Builder channelID(String id) {
            channelID = id;
            return this;
        }

        public Builder setDebug() {
            isDebug = true;
            return this;
        }

        public Builder debugHost(String host) {
            debugHost = host;
            return this;
        }

        public Builder logWriter(LogWriter writer) {
            logWriter = writer;
            return this;
        }

        /**
         * 获取AppUpdateConfiguration实例
         */
        public AppUpdateConfiguration build() {
            // Order matters: productId has no default, so it is checked first. Defaults must be
            // filled before checkFiledsValid so that a sourceVersion read from the installed
            // package is validated too.
            checkRequiredFileds();
            initEmptyFieldsWithDefault();
            checkFiledsValid();
            return new AppUpdateConfiguration(this);
        }

        private void initEmptyFieldsWithDefault() {
            // 填充一些默认值
            if (secretKey == null) {
                secretKey = DEFAULT_SECRET_KEY;
            }

            // logWriter不为null时，则通过用户实现接口来记录日志，所以logPath不需要
            if (logWriter == null) {
                // The log path is normalised only when no LogWriter is set. With a writer, logPath
                // keeps whatever was passed, possibly null.
                if (logPath == null) {
                    logPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "YYUpdate" + File.separator;
                } else if (!logPath.endsWith(File.separator)) {
                    // Ensures the path ends with a separator so file names can be appended
                    // directly, e.g. "/sdcard/logs" becomes "/sdcard/logs/".
                    logPath = logPath + File.separator;
                }
            }

            if (apkFilePath == null) {
                // Defaults to the same external-storage directory as the log path, with the same
                // trailing-separator rule for a supplied path.
                apkFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "YYUpdate" + File.separator;
            } else if (!apkFilePath.endsWith(File.separator)) {
                apkFilePath = apkFilePath + File.separator;
            }

            // 如果是测试环境，则使用默认测试环境的Host地址
            if (isDebug && (debugHost == null)) {
                // A host is filled in only for debug builds; when isDebug is false and none was
                // given, debugHost stays null.
                debugHost = "http://203.0.113.10:8098";
            }

            if (uniqueId == null) {
                uniqueId = UpdateInfoUtil.getUpdateUniqueId(context);
            }

            if (sourceVersion == null) {
                // Falls back to the installed version via the context. If that lookup also yields
                // null, build() fails here with IllegalStateException rather than in the later
                // format check.
                sourceVersion = UpdateInfoUtil.getLocalVersion(context);
                if (sourceVersion == null) {
                    throw new IllegalStateException("source version default set is null, try set manually");
                }
            }

            if (channelID == null) {
                channelID = UpdateInfoUtil.getMarketChannelID(context);
            }
        }

        private void checkFiledsValid() {
            // Any sourceVersion that fails the x.x.x check, whether supplied or defaulted, makes
            // build() throw IllegalArgumentException.
            if (!UpdateInfoUtil.checkVersionValid(sourceVersion)) {
                throw new IllegalArgumentException("sourceVersion is invalid, must match x.x.x");
            }
        }

        private void checkRequiredFileds() {
            // Only productId is required here, since sourceVersion receives a default in the
            // previous step.
            if (productId == null) {
                throw new IllegalArgumentException("ProductId and SourceVersion must be initialized");
            }
        }
    }
}
