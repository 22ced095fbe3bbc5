/*
 * Reports the download stage: one status when the update config has been fetched, progress while
 * the package downloads, then a final status with its code.
 */
package com.yy.yyappupdate.callback;

import com.yy.yyappupdate.callback.response.DownloadApkResponse;

/**
 * 下载阶段的异步回调，在主线程调用
 */
public interface IDownloadApkCallback {
    /**
     * @param statusCode 901：已取得升级配置，1：请求失败，2：配置内容错误
     */
    void onDownloadUpdateConfigStatus(int statusCode, String apkUrl);

    void onDownloadApkProgress(long totalSize, long currentDownload);

    /**
     * @param statusCode 902：下载成功，903：安装包已存在，3：请求失败，4：校验失败
     */
    void onDownloadApkStatus(boolean success, int statusCode, DownloadApkResponse response);
}
