/*
 * Runs requests one at a time on a single background HandlerThread: start creates the thread and
 * its handler, then calls doStart; request posts an object that the handler passes to
 * onHandleRequest on that thread in posting order; stop quits the looper and calls doStop. The
 * mStart flag, guarded by synchronization, makes repeated start or stop calls do nothing.
 */
package com.duowan.mobile.httpservice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class YyDaemonService {

	private boolean mStart = false;
	protected volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	// /////////////////////////////////////////////////////
	// public interface
	// /////////////////////////////////////////////////////
	/** 启动服务 */
	public synchronized void start() {
		if (!mStart) {
			mStart = true;
			createServiceHandler();
			doStart();
		}
	}

	private void createServiceHandler() {
		if (mServiceHandler == null) {
			HandlerThread thread = new HandlerThread("YyDaemonService");
			thread.start();

			// getLooper waits until the new thread has prepared its looper, so the handler below
			// is never built without one.
			mServiceLooper = thread.getLooper();
			mServiceHandler = new ServiceHandler(mServiceLooper);
		}
	}

	public void request(Object request) {
		createServiceHandler();
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = request;
		mServiceHandler.sendMessage(msg);
	}

	/** 关闭服务 */
	public synchronized void stop() {
		if (mStart) {
			mStart = false;
			if (mServiceLooper != null)
				mServiceLooper.quit();

			mServiceHandler = null;

			doStop();
		}
	}

	// /////////////////////////////////////////////////////
	// internal implement
	// /////////////////////////////////////////////////////
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			onHandleRequest(msg.obj);
		}
	}

	protected abstract void doStart();

	protected abstract void doStop();

	protected abstract void onHandleRequest(Object request);

}
