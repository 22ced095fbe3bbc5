package com.yy.yyappupdate.callback.response;

/**
 * 安装阶段的结果附加信息
 */
public class InstallApkResponse {
}
