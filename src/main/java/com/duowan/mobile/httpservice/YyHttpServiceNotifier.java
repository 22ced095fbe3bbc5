/*
 * Thin layer over EventNotifyCenter using YyHttpService.class as the event source: receivers
 * register with add, and results and progress are broadcast with the message codes in CallbackMsg.
 */
package com.duowan.mobile.httpservice;

import com.duowan.mobile.service.EventNotifyCenter;

public class YyHttpServiceNotifier {
	public interface CallbackMsg {
		int DOWNLOAD_RESULT = 1;
		int QUERY_RESULT = 2;
		int FORM_SUBMIT_RESULT = 3;
		int DOWNLOAD_PROGRESS = 4;
	}

	public static void add(Object receiver) {
		EventNotifyCenter.add(YyHttpService.class, receiver);
	}

	public static void remove(Object receiver) {
		EventNotifyCenter.remove(receiver);
	}

	public static void notifyProgress(HttpProgress httpProgress) {
		// Listeners get a copy, so later updates to the caller's progress object do not change
		// what they received.
		EventNotifyCenter.notifyEvent(YyHttpService.class, CallbackMsg.DOWNLOAD_PROGRESS, httpProgress.clone());
	}

	public static void notifyResult(HttpResultBase httpResultBase) {
		// The code is chosen by exact class; any other result type is not broadcast.
		if (httpResultBase.getClass().equals(YyHttpRequestWrapper.DownloadResult.class))
			EventNotifyCenter.notifyEvent(YyHttpService.class, CallbackMsg.DOWNLOAD_RESULT, httpResultBase);
		else if (httpResultBase.getClass().equals(YyHttpRequestWrapper.QueryResult.class))
			EventNotifyCenter.notifyEvent(YyHttpService.class, CallbackMsg.QUERY_RESULT, httpResultBase);
		else if (httpResultBase.getClass().equals(YyHttpRequestWrapper.FormSubmitResult.class))
			EventNotifyCenter.notifyEvent(YyHttpService.class, CallbackMsg.FORM_SUBMIT_RESULT, httpResultBase);
	}
}
