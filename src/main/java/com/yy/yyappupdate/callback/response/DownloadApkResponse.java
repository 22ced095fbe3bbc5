package com.yy.yyappupdate.callback.response;

/**
 * 下载阶段的结果附加信息
 */
public class DownloadApkResponse {
}
