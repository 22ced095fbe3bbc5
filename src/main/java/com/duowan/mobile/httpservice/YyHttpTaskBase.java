/*
 * Defines the common runnable HTTP task. newHttpTask picks a concrete task by the exact class of a
 * request, and each subclass supplies doRun and its own result object. A task can be bound to a
 * YyTaskQueue and then edits that queue's list directly. It pushes itself to the front on enqueue,
 * removes itself on dequeue, and re-adds itself at the back on retry while retries remain.
 * setParams copies the request URL and context into the result, and subclasses add their own
 * fields.
 */
package com.duowan.mobile.httpservice;

import android.util.Log;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleDownloadRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleQueryRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleRequestBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public abstract class YyHttpTaskBase implements Runnable {
	private YyTaskQueue mBindQueue = null;
	private int mRetryCount = 0;
	private String mUrlString = null;
	
	public static final int TIMEOUT_CONNECTION = (int)TimeUnit.SECONDS.toMillis(10);			// ms
	public static final int TIMEOUT_SOCKET = (int)TimeUnit.SECONDS.toMillis(60);				// ms
	
	private static final String TAG = "YyHttpTaskBase";

	/**
	 * The match uses equals on getClass, so a subclass of any of the three request types falls
	 * through and returns null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static YyHttpTaskBase newHttpTask(ScheduleRequestBase request) {
		if (request.getClass().equals(ScheduleDownloadRequest.class))
			return new YyHttpTaskDownload();

		if (request.getClass().equals(ScheduleQueryRequest.class))
			return new YyHttpTaskQuery();

		if (request.getClass().equals(FormSubmitRequest.class))
			return new YyHttpTaskSubmitForm();

		return null;
	}

	/**
	 * Only one queue reference is held, so binding a new queue simply replaces the old one.
	 */
	public void bindQueue(YyTaskQueue queue) {
		unbindQueue();
		mBindQueue = queue;
	}
	
	public void unbindQueue() {
		if( mBindQueue != null ) {
			mBindQueue = null;
		}
	}
	
	public void enqueue() {
		if( mBindQueue != null ) {
			// Index 0 puts the task at the head of the list, while retry appends it at the tail.
			mBindQueue.getTaskList().add(0,this);
		}
	}
	
	public void dequeue() {
		if( mBindQueue != null ) {
			mBindQueue.getTaskList().remove(this);
		}
	}
	
	public void setRetryCount(int retryCount) {
		mRetryCount = retryCount;
	}
	
	public int getRetryCount() {
		return mRetryCount;
	}
	
	public void setUrlString(String urlString) {
		mUrlString = urlString;
	}
	
	public String getUrlString() {
		return mUrlString;
	}
	
	public void retry() {
		Log.v(TAG, "backToQueue Enter:");
		// Each call spends one retry. With a count of 2, the first two calls re-add the task and
		// later calls do nothing.
		if( mRetryCount > 0 ) {
			mBindQueue.getTaskList().add(this);
			--mRetryCount;
		}
		Log.v(TAG, "backToQueue Exit:");
	}
		
	@Override
	public void run() {
		doRun();
	}

	public abstract HttpResultBase getResult();
	
	protected abstract void doRun();
	
	protected boolean isSuccess(int statusCode) {
		// Integer division keeps exactly the 2xx range: 206/100 is 2 so it passes, and 304/100 is
		// 3 so it fails.
		return statusCode / 100 == 2;
	}
	
	protected void setParams(ScheduleRequestBase params) {
		getResult().mUrl = params.mUrl;
		getResult().mContextObject = params.mContextObject;
	}
	
	protected String inStream2String(InputStream is) throws Exception{
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        byte[] buf=new byte[1024];
        int len=-1;
        try {
            while((len=is.read(buf))!=-1){
            	baos.write(buf,0,len);
            }
        } finally {
            // The stream is closed even when a read throws, and the collected bytes are decoded
            // with the platform default charset.
            is.close();
        }
        byte[] data=baos.toByteArray();
        baos.close();
        return new String(data);
    }

}
