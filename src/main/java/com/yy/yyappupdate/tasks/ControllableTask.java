/*
 * A task that can be given its controller and be cancelled through it.
 */
package com.yy.yyappupdate.tasks;

/**
 * 能经TaskController取消的任务
 */
interface ControllableTask {
    void setController(DelegateTaskController controller);

    void cancel();
}
