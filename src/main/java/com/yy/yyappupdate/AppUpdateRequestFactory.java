/*
 * Builds the single request that one query, download and install cycle shares, snapshotting the
 * configuration into an AppUpdateInfo and pairing it with the configuration's context.
 */
package com.yy.yyappupdate;

import android.content.Context;

/**
 * 创建更新请求，一次查询、下载、安装共用一个请求
 */
public class AppUpdateRequestFactory {

    public static UpdateRequest createUpdateRequestToken(long uid, long imid, AppUpdateConfiguration config) {
        return new UpdateRequest(config.context,
                new AppUpdateInfo(uid, imid, new AppUpdateInfo.DetailInfo(config)));
    }

    /**
     * The stage flag is volatile so that worker-thread stages and main-thread callers see its
     * latest value without locking.
     */
    public static class UpdateRequest {
        /**
         * 0：未查询，1：查询成功，2：下载成功
         */
        public volatile int mPrivateStateFlag = 0;
        public final AppUpdateInfo mInfo;
        public final Context mContext;

        UpdateRequest(Context context, AppUpdateInfo info) {
            mContext = context;
            mInfo = info;
        }
    }
}
