/*
 * Thread pool that, after each task finishes on a worker thread, posts the task object to the
 * scheduler's handler so result handling moves back to the service looper thread.
 */
package com.duowan.mobile.httpservice;

import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class YyHttpServiceExecutor extends ThreadPoolExecutor{
	// /////////////////////////////////////////////////////
	// constant variables
	// /////////////////////////////////////////////////////
	private static final String TAG = "YyHttpService";
	
	// /////////////////////////////////////////////////////
	// variables
	// /////////////////////////////////////////////////////
	private YyHttpServiceImpl.YyHttpServiceImplHandler mServiceHandler = null;

	public YyHttpServiceExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public YyHttpServiceImpl.YyHttpServiceImplHandler getServiceHandler() {
		return mServiceHandler;
	}

	public void setServiceHandler(
			YyHttpServiceImpl.YyHttpServiceImplHandler serviceHandler) {
		this.mServiceHandler = serviceHandler;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		Log.v(TAG, "afterExecute Enter:");
		super.afterExecute(r, t);
		try {
			// The scheduler submits with submit(task, task), so r is that FutureTask and get
			// returns the task itself without blocking, since it has finished.
			FutureTask<YyHttpTaskBase> future = (FutureTask<YyHttpTaskBase>) r;
			YyHttpTaskBase task = future.get();
			// Without a handler set, the finished task is dropped silently.
			if (mServiceHandler != null) {
				Message msg = mServiceHandler.obtainMessage();
				msg.obj = task;
				mServiceHandler.sendMessage(msg);
			}
			
		} catch (Exception e) {
			// If the task threw, get throws ExecutionException and it lands here, so no message is
			// posted for that task.
			e.printStackTrace();
		}
		Log.v(TAG, "afterExecute Exit:");
	}
	
}
