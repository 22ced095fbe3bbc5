package com.duowan.mobile.httpservice;

/** 任务请求返回基类 */
public class HttpResultBase{
	public enum Result{
		/** 执行成功 */
		Success,
		/** 返回内容无效 */
		Fail_InvalidContent,
		/** 执行异常 */
		Fail_Exception,
		/** 服务器拒绝请求 */
		Fail_Server,
		/** 未知错误 */
		Fail_Unknown,
		/** 服务器未发回内容  */
		No_Content,
	}
	/** 请求结果 */
	public Result mResult = Result.Fail_Unknown;
	/** 回调标识，由调用下载发起方设定，httpservice不关心该参数 */
	public Object mContextObject;
	/** 下载地址 */
	public String mUrl;
	/** exception */
	public Exception mException;
	
	/**
	 * Defaults to 0. Because mResult starts as Fail_Unknown, a result that is never filled in
	 * counts as a failure.
	 */
	public int mStatusCode = 0;
}
