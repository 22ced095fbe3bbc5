package com.yy.yyappupdate;

/**
 * 控制一个已提交的任务，见 AppUpdateService#downloadApk
 */
public interface TaskController {
    /**
     * 取消所控制的任务，任务已结束时无作用
     */
    void cancel();
}
