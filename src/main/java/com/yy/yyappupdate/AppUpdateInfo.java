/*
 * Holds one update request: the caller's uid and imid, a snapshot of the configuration in
 * DetailInfo, and public fields that later stages fill in as results arrive.
 */
package com.yy.yyappupdate;

import java.util.List;

/**
 * 一次更新请求的信息：请求参数，以及查询和下载阶段取得的结果
 */
public class AppUpdateInfo {
    public final long uid;
    public final long imid;
    public final DetailInfo mDetailInfo;

    /**
     * These result fields start as null and stay null until a query or download sets them, so
     * readers must check before use.
     */
    public String forceLevel;
    public String link;
    public String updateNote;
    public String ruleId;
    public String updateXMLUrl;
    public List<String> cdnList;
    public String newVersion;
    public String apkUrl;
    public String apkMd5;

    AppUpdateInfo(long uid, long imid, DetailInfo detailInfo) {
        this.uid = uid;
        this.imid = imid;
        mDetailInfo = detailInfo;
    }

    /**
     * 来自AppUpdateConfiguration的请求参数
     */
    public static class DetailInfo {
        public final String productId;
        public final String sourceVersion;
        public final String secretKey;
        public final String languageName;
        public final String uniqueId;
        public final String apkFilePath;
        public final String channelID;

        /**
         * Copies each value out of the configuration once, so later changes to that configuration
         * object do not reach a request already built.
         */
        DetailInfo(AppUpdateConfiguration config) {
            productId = config.productId;
            sourceVersion = config.sourceVersion;
            secretKey = config.secretKey;
            languageName = config.languageName;
            uniqueId = config.uniqueId;
            apkFilePath = config.apkFilePath;
            channelID = config.channelID;
        }
    }
}
