/*
 * Runs a download-thread task so that each instance has a non-empty name and, in debug builds,
 * logs how long doRun took. Subclasses supply doRun, and run is final so the timing wrapper always
 * surrounds it.
 */
package com.duowan.sdk.service;

import com.duowan.ark.app.Constant;
import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;

/** 下载线程队列的runnable类型 */
public abstract class DownloadTask implements Runnable {
  private String taskName = "";

  public DownloadTask() {
    checkValid();
  }

  /** 必须提供一个初始化过的taskname */
  public DownloadTask(String taskName) {
    // The name must not be null, because getName calls length() on it during checkValid.
    this.taskName = taskName;
    checkValid();
  }

  /**
   * 未指定任务名时使用类的简单名；匿名类的简单名为空，会抛出异常。
   * 如有需要，请在子类使用的匿名类里面显示调用带参构造函数
   */
  private void checkValid() {
    String name = getName();
    if (StringUtils.isNullOrEmpty(name)) {
      throw new IllegalStateException(
          "Task name is not specified, if this task is an anonymous class, please define a task name in constructor!");
    }
  }

  @Override
  public final void run() {
    long current = System.currentTimeMillis();
    doRun();

    if (Constant.debuggable) {
      // The elapsed time covers only doRun, and it is measured only when debuggable is set.
      long elasped = System.currentTimeMillis() - current;
      L.debug(this, "DownloadTask: " + getName() + ", run time: " + elasped + "ms");
    }
  }

  /** 子类实现具体的任务过程 */
  public abstract void doRun();

  private final String getName() {
    // super.getClass() still returns the runtime subclass, so the fallback name is the concrete
    // task's simple name, not DownloadTask.
    return taskName.length() > 0 ? taskName : super.getClass().getSimpleName();
  }
}
