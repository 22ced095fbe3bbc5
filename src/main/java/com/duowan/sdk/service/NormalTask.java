/*
 * Base for named tasks that carry a target thread id, which ServiceModule reads when the task is
 * posted or removed. The id is 0 (the service thread) by default, 1 for the download thread and 3
 * for the main thread. run only delegates to doRun.
 */
package com.duowan.sdk.service;

import com.duowan.ark.util.StringUtils;

/** 可指定运行线程的runnable类型，默认在服务线程运行 */
public abstract class NormalTask implements Runnable {
  private String taskName = "";

  public NormalTask() {
    checkValid();
  }

  /** 必须提供一个初始化过的taskname */
  public NormalTask(String taskName) {
    this.taskName = taskName;
    checkValid();
  }

  /**
   * 未指定任务名时使用类的简单名；匿名类的简单名为空，会抛出异常。 如有需要，请在子类使用的匿名类里面显示调用带参构造函数
   */
  private void checkValid() {
    String name = getName();
    if (StringUtils.isNullOrEmpty(name)) {
      throw new IllegalStateException(
          "Task name is not specified, if this task is an anonymous class, please define a task name in constructor!");
    }
  }

  protected int mThread = 0;

  @Override
  public final void run() {
    doRun();
  }

  /** 子类实现具体的任务过程 */
  public abstract void doRun();

  public final String getName() {
    return taskName.length() > 0 ? taskName : super.getClass().getSimpleName();
  }

  /**
   * Set this before posting. ServiceModule reads the id again in removeCallbacks, so changing it
   * later makes removal start from a different handler.
   */
  public void setRunThread(int id) {
    mThread = id;
  }

  public int getRunThread() {
    return mThread;
  }
}
