package com.yy.yyappupdate.callback;

import com.yy.yyappupdate.callback.response.InstallApkResponse;

/**
 * 安装阶段的异步回调，在主线程调用
 */
public interface IInstallApkCallback {
    /**
     * @param errCode 1：安装包校验失败，2：启动安装异常
     */
    void onInstallFailed(int errCode, InstallApkResponse response);
}
