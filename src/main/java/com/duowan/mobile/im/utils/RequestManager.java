/*
 * Reruns a request on its own background thread until it is confirmed or its retries run out.
 * addRequest stores the Runnable under a key and starts the thread. After each run and a sleep of
 * timeout milliseconds, the thread stops if onRequestComplete removed the key or another request
 * replaced it. Otherwise it repeats, up to maxRetry runs in total.
 */
package com.duowan.mobile.im.utils;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

public class RequestManager {
	private static final int MAX_RETRY = 2;
	private ConcurrentHashMap<Object, Runnable> mMap = new ConcurrentHashMap<Object, Runnable>();

	/**
	 * 添加一个请求Runnable
	 * 
	 * @param key
	 * @param request
	 * @param timeout
	 */
	public void addRequest(Object key, Runnable request, long timeout) {
		addRequest(key, request, timeout, MAX_RETRY);
	}

	/**
	 * 添加一个请求的Runnable，并设置最大的试探次数
	 * 
	 * @param key
	 * @param request
	 * @param timeout
	 * @param maxRetry
	 */
	public void addRequest(Object key, Runnable request, long timeout, int maxRetry) {
		mMap.put(key, request);
		new RequestTask(request, key, timeout, maxRetry).start();
	}

	/**
	 * 请求完成，删除该key下对应的请求Runnable
	 * 
	 * @param key
	 */
	public void onRequestComplete(Object key) {
		mMap.remove(key);
	}

	/**
	 * 后台执行重复操作的线程
	 *
	 */
	private class RequestTask extends Thread {
		private final Runnable mTask;
		private final Object mKey;
		private final long mTimeout;
		private final int mMaxRetry;
		private int mRetry;

		public RequestTask(Runnable r, Object key, long timeout, int maxRetry) {
			mTask = r;
			mKey = key;
			mTimeout = timeout;
			mMaxRetry = maxRetry;
		}

		@Override
		public void run() {
			while (null != mTask) {
				mTask.run();
				mRetry++;
				SystemClock.sleep(mTimeout);
				Runnable r = mMap.get(mKey);
				// With the default of 2, the request runs at most twice and then its key is
				// removed; a maxRetry of 1 or less gives a single run.
				if (null != r && r == mTask) {
					if (mRetry >= mMaxRetry) {
						mMap.remove(mKey);
						break;
					}
				} else {
					break;
				}
			}
		}
	}
}
