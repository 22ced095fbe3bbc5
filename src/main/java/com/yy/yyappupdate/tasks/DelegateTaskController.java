/*
 * Lets callers cancel a task through a reference that is cleared when the task ends.
 */
package com.yy.yyappupdate.tasks;

import com.yy.yyappupdate.TaskController;

/**
 * 把取消转给所控制的任务；任务结束时把mTaskController置空
 */
class DelegateTaskController implements TaskController {
    volatile ControllableTask mTaskController;

    void setDelegateTask(ControllableTask task) {
        mTaskController = task;
    }

    @Override
    public void cancel() {
        // The field is read once into a local so that a concurrent clear cannot null it between
        // the check and the call.
        ControllableTask task = mTaskController;
        if (task != null) {
            task.cancel();
        }
    }
}
