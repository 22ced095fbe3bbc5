/*
 * Exposes one started instance that owns three schedulers, for downloads, queries and form
 * submits, all bound to the daemon's background looper. Each posted request reaches
 * onHandleRequest on that thread and is offered to all three. Only the one whose schedule or
 * cancel class equals the request's class acts on it.
 */
package com.duowan.mobile.httpservice;

import android.util.Log;

import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;

/**
 * 封装底层http请求，主要用于获取各个模块共享请求，如下载，文件下载等
 */
public class YyHttpService extends YyDaemonService{

	// /////////////////////////////////////////////////////////////////
	// 界面接口
	// /////////////////////////////////////////////////////////////////
	private static final String TAG = "YyHttpService";
	// /////////////////////////////////////////////////////////////////
	// variables
	// /////////////////////////////////////////////////////////////////
	private YyHttpServiceImpl mDownloadService = null;
	private YyHttpServiceImpl mQueryService = null;
	private YyHttpServiceImpl mFormSubmitService = null;

	private static final YyHttpService singleHttpService = new YyHttpService();

	public static YyHttpService getInstance() {
		// start is guarded by mStart, so only the first call creates the thread and schedulers;
		// later calls just return the instance.
		singleHttpService.start();
		return singleHttpService;
	}

	public boolean isExecuting(String url) {
		boolean bExec = false;
		try {
			// Only the download and form submit schedulers are asked; any exception leaves the
			// answer false.
			bExec = mDownloadService.isExecuting(url)
					|| mFormSubmitService.isExecuting(url);
		} catch (Exception e) {
			// delete warning
		}
		return bExec;
	}
	
	public static void removeDownloadTempFile(String downloadPath){
		if (!FP.empty(downloadPath)){
			String tmpPath = getDownloadTempPath(downloadPath);
			BasicFileUtils.removeFile(tmpPath);
		}
	}
	
	public static String getDownloadTempPath(String downloadPath){
		// Input that FP.empty reports as empty gives null; otherwise the suffix .tmp is appended.
		return FP.empty(downloadPath) ? null : downloadPath + ".tmp";
	}

	/** 处理请求 */
	@Override
	protected void onHandleRequest(Object request) {
		try {
			mDownloadService.onHandleRequest(request);
			mQueryService.onHandleRequest(request);
			mFormSubmitService.onHandleRequest(request);
		} catch (Exception e) {
			// delete warning
		}
	}

	/** 开始服务，初始化请求器 */
	@Override
	protected void doStart() {
		Log.v(TAG, "doStart");
		// start calls this after creating the handler thread, so mServiceLooper is already set and
		// every scheduler posts its results back to that thread.
		mDownloadService = new YyHttpServiceImpl(super.mServiceLooper, null,
				YyHttpRequestWrapper.ScheduleDownloadRequest.class,
				YyHttpRequestWrapper.CancelDownloadRequest.class);
		mDownloadService.onStart();

		mQueryService = new YyHttpServiceImpl(super.mServiceLooper, null,
				YyHttpRequestWrapper.ScheduleQueryRequest.class,
				YyHttpRequestWrapper.CancelQueryRequest.class);
		mQueryService.onStart();

		mFormSubmitService = new YyHttpServiceImpl(super.mServiceLooper, null,
				YyHttpRequestWrapper.FormSubmitRequest.class,
				YyHttpRequestWrapper.CancelFormSubmitRequest.class);
		mFormSubmitService.onStart();
	}

	/** 停止服务，处理拾取的请求直到完成，并关闭执行器 */
	@Override
	protected void doStop() {
		try {
			Log.v(TAG, "doStop");
			mDownloadService.onStop();
			mQueryService.onStop();
			mFormSubmitService.onStop();
		} catch (Exception e) {
			// delete warning
		}
	}
}
