/*
 * Defines the request and result objects exchanged with YyHttpService. Schedule requests carry a
 * URL, priority, retry count and caller context; cancel requests name the URL and context to drop.
 * perform on either hands the object to the service singleton, whose worker matches it by exact
 * class. Result types extend HttpResultBase and are broadcast through the notifier.
 */
package com.duowan.mobile.httpservice;

import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.List;

/**
 * 包装请求和返回包，主要用于YyHttpService发送请求给YyDaemonService
 */
public class YyHttpRequestWrapper{
	// /////////////////////////////////////////////////////
	// public
	// /////////////////////////////////////////////////////
	public enum YyHttpRequestPriority{
		/** 低优先级，优先级权重：1 */
		Low(1),
		/** 缺省优先级，优先级权重：2 */
		Default(2),
		/** 高优先级，优先级权重：3 */
		High(3);
		
		/**
		 * Weight used when picking the next task: a non-empty queue of this priority gets this
		 * many draws, so High is picked three times as often as Low.
		 */
		private int mValue;
		YyHttpRequestPriority(int value){
			mValue = value;
		}
		public int getIntValue(){
			return mValue;
		}
	}
	
	public static class ScheduleRequestBase{
		/** 下载文件的地址，必填参数 */
		public String mUrl;
		/** 请求优先级，缺省为YyHttpRequestPriority.Default */
		public YyHttpRequestPriority mPriority = YyHttpRequestPriority.Default;
		/** 请求失败时的重试次数 */ 
		public int mRetryCount;
		/** 回调标识，由调用下载发起方设定，httpservice不关心该参数 */
		public Object mContextObject;
		/**提交该次请求，由YyHttpService实现*/
		public void perform() {
			YLog.debug(this, "schedule request with url:%s", mUrl);
			// getInstance starts the service if needed; the request is only posted to its
			// background thread, so scheduling happens after this returns.
			YyHttpService.getInstance().request(this);
		}
	}
	
	public static class CancelRequestBase{
		/** 下载文件的地址，必填参数 */
		public String mUrl;
		/** 回调标识，由调用下载发起方设定，httpservice不关心该参数 */
		public Object mContextObject;
		/**提交该次请求，由YyHttpService实现*/
		public void perform() {
			YLog.debug(this, "cancel request with url:%s",mUrl);
			// Only a task still waiting in a priority queue with this URL is removed; a null
			// context matches any task with that URL.
			YyHttpService.getInstance().request(this);
		}

	}
	
	public static class ScheduleDownloadRequest extends ScheduleRequestBase{
		public ScheduleDownloadRequest(String url, String downloadPath,
				YyHttpRequestPriority priority, int retryCount){
			// Resuming a partial download is off by default.
			this(url,downloadPath,priority,retryCount,false);
		}
		public ScheduleDownloadRequest(String url, String downloadPath,
				YyHttpRequestPriority priority, int retryCount,boolean continueDownload){
			this.mUrl = url;
			this.mDownloadPath = downloadPath;
			this.mPriority = priority;
			this.mRetryCount = retryCount;
			this.mContinue = continueDownload;
		}
		
		/** 代理地址列表 */
		public List<String> mProxyList;
		/** 下载文件的存放路径，必填参数 */ 
		public String mDownloadPath;
		/** 是否允许断点续传 */
		public boolean mContinue;
		public String getDownloadTempFile(){
			// Temporary file beside the target, for example a.zip becomes a.zip.tmp, the same name
			// YyHttpService.getDownloadTempPath derives.
			return mDownloadPath == null ? null : mDownloadPath + ".tmp";
		}
	}

	public static class FormEntry{
		public enum Type{
			String,
			File,
			ZipData,
			ZipFile,
			FileBlock,
			FileData
		}
		public FormEntry(Type type, String name, String value) {
			this.type = type;
			this.name = name;
			this.value = value;
		}
		public Type type;
		public String name;
		public String value;
		/**
		 * index, size and startPos are not set by the constructor and stay 0 unless assigned.
		 */
		public int index;
		public int size;
		public int startPos;
	}

	public static class FormSubmitRequest extends ScheduleRequestBase{
		public FormSubmitRequest(String url, List<FormEntry> entry, List<String> proxyList,
				YyHttpRequestPriority priority, int retryCount){
			this.mUrl = url;
			this.mProxyList = proxyList;
			this.mEntry = entry;
			this.mPriority = priority;
			this.mRetryCount = retryCount;
		}
		
		/**
		 * Not set by the constructor; stays null unless the caller assigns it.
		 */
		public String fallbackUrl;
		/** 代理地址列表 */
		public List<String> mProxyList;
		/** 上传表单项 */
		public List<FormEntry> mEntry;
	}
	
	public static class CancelDownloadRequest extends CancelRequestBase{
		public CancelDownloadRequest(String url, String downloadPath){
			this.mUrl = url;
			// Cancellation matches on mUrl and mContextObject only; the path is carried but not
			// used for matching.
			this.mDownloadPath = downloadPath;
		}
		/** 下载文件的存放路径，必填参数 */ 
		public String mDownloadPath;
	}
	
	public static class DownloadResult extends HttpResultBase
	{
		/** 文件下载的保存路径  */
		public String mDownloadPath;
	}
	
	public static class ScheduleQueryRequest extends ScheduleRequestBase{
		public ScheduleQueryRequest(String url, YyHttpRequestPriority priority,
				int retryCount){
			this.mUrl = url;
			this.mPriority = priority;
			this.mRetryCount = retryCount;
		}
	}
	
	public static class CancelQueryRequest extends CancelRequestBase{
		public CancelQueryRequest(String url){
			this.mUrl = url;
		}
		/** 下载文件的存放路径 */ 
		public String mDownloadPath;
	}
	
	public static class QueryResult extends HttpResultBase
	{
		/** 返回的内容（文本形式）  */
		public String content;
		@Override
		public String toString()
		{
			return String.format("%s:%s", mResult,content);
		}
		
		/**
		 * 获取返回内容是否有效
		 * @return 是否成功且返回有内容
		 */
		public boolean isResultValid()
		{
			// Success with null or empty content still counts as invalid, as does any content with
			// a failure result.
			return (!StringUtils.isNullOrEmpty(content) && mResult == Result.Success);
		}
	}
	
	public static class CancelFormSubmitRequest extends CancelRequestBase{
		public CancelFormSubmitRequest(String url){
			this.mUrl = url;
		}
	}
	
	public static class FormSubmitResult extends HttpResultBase
	{
		/** 返回的内容（文本形式）  */
		public String content;
	}
}
