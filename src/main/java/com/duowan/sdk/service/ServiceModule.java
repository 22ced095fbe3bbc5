/*
 * Owns two background HandlerThreads, one for downloads and one for service work, and routes each
 * posted Runnable to one of them or to the main looper by its task type. Module start posts the
 * created event and then, after 20 ms on the main thread, creates both threads and sends the
 * started event. Module stop quits the threads and clears the started flag. stopThreads shares the
 * instance lock with posting and removal. Before the threads exist, or after they stop, tasks fall
 * back to the main handler.
 */
package com.duowan.sdk.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.def.E_Event;
import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.L;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;

/**
 * @ClassName: ServiceModule.java
 * @Description: Service 服务对象
 */
public class ServiceModule extends Module {
  public ServiceModule() {
    mName = E_Const_Biz.moduleName("yy.service");
    gMainHandler = new Handler(Looper.getMainLooper());
    gMainContext = BaseApp.gContext;
    // The handlers are looked up by method name string, so renaming onStart or onStop breaks their
    // registration.
    ModuleCenter.addEventTo(E_Event.E_ModuleStart, this, "onStart");
    ModuleCenter.addEventTo(E_Event.E_ModuleStop, this, "onStop");
  }

  public void onStart(Integer evt, Object[] args) {
    createYService();
    startYService();
  }

  public void onStop(Integer evt, Object[] args) {
    stopThreads();
    mStarted = false;
  }

  protected boolean mStarted = false;

  /** 延迟后在主线程发送服务已创建事件 */
  public void createYService() {
    // This is posted with the same 20 ms delay as the start task and ahead of it, so when onStart
    // calls both, ServiceCreated reaches the main looper before ServiceStarted.
    gMainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        sendEvent(E_Event_Biz.E_App_ServiceCreated, null);
      }
    }, 20);
  }

  public void startYService() {
    // mStarted is reset by onStop, so a later start recreates the threads.
    if (!mStarted) {
      mStarted = true;
      gMainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          L.debug("startup", "run initialization task");
          // The threads are created on the main thread. Until this runs, post falls back to the
          // main handler.
          createThreads();
          sendEvent(E_Event_Biz.E_App_ServiceStarted, null);
        }
      }, 20);
    }
  }

  private HandlerThread mDownloadThread = null;
  private Handler mDownloadHandler = null;
  private HandlerThread mServiceThread = null;
  private Handler mServiceHandler = null;

  private void createThreads() {
    mDownloadThread = new HandlerThread("DownloadThread");
    mDownloadThread.start();
    mDownloadHandler = new Handler(mDownloadThread.getLooper());

    mServiceThread = new HandlerThread("ServiceThread");
    mServiceThread.start();
    mServiceHandler = new Handler(mServiceThread.getLooper());
  }

  private synchronized void stopThreads() {
    if (mDownloadThread != null) {
      // quit drops messages still queued on that looper, so pending tasks on the thread never run.
      mDownloadThread.quit();
      mDownloadThread = null;
      mDownloadHandler = null;
    }

    if (mServiceThread != null) {
      mServiceThread.quit();
      mServiceThread = null;
      mServiceHandler = null;
    }
  }

  /** 线程id：1 下载线程，0 服务线程，3 主线程 */
  private Integer threadIdOf(Runnable task) {
    // Example: a DownloadTask maps to 1, and a NormalTask after setRunThread(3) maps to 3. A plain
    // Runnable, or a NormalTask left at 0, maps to 0.
    Integer threadId = 0;
    if (DownloadTask.class.isAssignableFrom(task.getClass())) {
      threadId = 1;
    } else if (NormalTask.class.isAssignableFrom(task.getClass())) {
      NormalTask nTask = (NormalTask) task;
      if (nTask.getRunThread() != 0) {
        threadId = nTask.getRunThread();
      }
    }
    return threadId;
  }

  /** 目标线程不可用时，依次退回到服务线程、主线程 */
  private synchronized void postTo(Integer threadId, Runnable task, long delayMillis) {
    // Cases fall through when a handler is null. Id 1 with no download thread lands on the service
    // thread, and with neither thread it lands on the main handler. Ids other than 0, 1 and 3
    // match no case and are not posted.
    switch (threadId) {
      case 1:
        if (mDownloadHandler != null) {
          // A delay of zero or less posts the task immediately instead of delaying it.
          if (delayMillis <= 0) {
            mDownloadHandler.post(task);
          } else {
            mDownloadHandler.postDelayed(task, delayMillis);
          }
          break;
        }
      case 0:
        if (mServiceHandler != null) {
          if (delayMillis <= 0) {
            mServiceHandler.post(task);
          } else {
            mServiceHandler.postDelayed(task, delayMillis);
          }
          break;
        }
      case 3:
        if (gMainHandler != null) {
          if (delayMillis <= 0) {
            gMainHandler.post(task);
          } else {
            gMainHandler.postDelayed(task, delayMillis);
          }
        }
        break;
    }
  }

  private synchronized void removeCallbacksFrom(Integer threadId, Runnable task) {
    // No case breaks before case 3. So id 1 removes the task from the download, service and main
    // handlers, id 0 from service and main, and id 3 from main only, which also covers tasks that
    // were posted to a fallback handler.
    switch (threadId) {
      case 1:
        if (mDownloadHandler != null) {
          mDownloadHandler.removeCallbacks(task);
        }
      case 0:
        if (mServiceHandler != null) {
          mServiceHandler.removeCallbacks(task);
        }
      case 3:
        if (gMainHandler != null) {
          gMainHandler.removeCallbacks(task);
        }
        break;
    }
  }

  public synchronized void post(final Runnable task) {
    Integer threadId = threadIdOf(task);
    postTo(threadId, task, 0);
  }

  /**
   * delayMillis is unboxed when passed to postTo, so it must not be null.
   */
  public synchronized void postDelayed(final Runnable task, Long delayMillis) {
    Integer threadId = threadIdOf(task);
    postTo(threadId, task, delayMillis);
  }

  public synchronized void removeCallbacks(final Runnable task) {
    Integer threadId = threadIdOf(task);
    removeCallbacksFrom(threadId, task);
  }
}
