/*
 * Holds one download's progress snapshot and derives a whole percentage from its byte counts;
 * clone yields the independent copy that listeners receive.
 */
package com.duowan.mobile.httpservice;

/** 下载进度情况 */
public class HttpProgress implements Cloneable {
	/** 回调标识，由调用下载发起方设定，httpservice不关心该参数 */
	public Object contextObj;
	/** 下载文件url */
	public String url;
	/** 下载文件总大小 */
	public long totalBytes;
	/** 下载完成大小 */
	public long downloadBytes;
	/** 下载完成%分比 */
	public int getProgress() {
		// Floats avoid integer division and the cast truncates: 512 of 2048 gives 25; a zero or
		// negative total gives 0.
		return (downloadBytes >= 0 && totalBytes > 0)
				? (int)((float)downloadBytes / totalBytes * 100.0f)
				: 0;
	}
	@Override
	public String toString()
	{
		return "HttpProgress: "
				+ url
				+ String.format(", [total = %d, ", totalBytes)
				+ String.format(", downloadBytes = %d, ", downloadBytes)
				+ String.format(", progress = %d]", this.getProgress());
	}
	@Override
	public HttpProgress clone()
	{
		HttpProgress ret = new HttpProgress();
		ret.contextObj = this.contextObj;
		ret.url = this.url;
		ret.totalBytes = this.totalBytes;
		ret.downloadBytes = this.downloadBytes;
		return ret;
	}
}
