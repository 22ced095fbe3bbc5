/*
 * Downloads one URL to a file, first through each proxy prefix in turn and then directly if no
 * proxy attempt has succeeded. Every attempt builds a fresh client with 10 s connect and 60 s read
 * timeouts and may resume from the temporary file with a Range header. It then hands the body to
 * the gzip or plain transfer helper, which writes the temp file and renames it to the target. All
 * attempts share one DownloadResult, so getResult reports the outcome of the last attempt made.
 */
package com.duowan.mobile.httpservice;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.httpservice.YyHttpClientFactory.YyHttpClient;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.DownloadResult;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleDownloadRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleRequestBase;
import com.duowan.mobile.httpservice.YyHttpTaskDownloadImpl.DefaultImpl;
import com.duowan.mobile.httpservice.YyHttpTaskDownloadImpl.GZipImpl;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YyHttpTaskDownload extends YyHttpTaskBase {
	private static final String TAG = "YyHttpTaskDownload";

    /**
     * The release string follows "Android" with no separator.
     */
    private static final String USER_AGENT = "Android" + Build.VERSION.RELEASE;

    private String mFilePathString;
    private boolean mContinue;
    private List<String> mProxyList;
    private DownloadResult mResult;
    
    private GZipImpl gZipImpl = new GZipImpl();
    private DefaultImpl defaultImpl = new DefaultImpl();

    public YyHttpTaskDownload() {
    	mFilePathString = null;
    	mResult = new DownloadResult();
    }
    
    public void setFilePathString(String value) {
    	mFilePathString = value;
    }
    
    public String getFilePathString() {
    	return mFilePathString;
    }
    
    @Override
    public void setParams(ScheduleRequestBase params) {
    	super.setParams(params);
    	// The cast throws ClassCastException for any request that is not a
    	// ScheduleDownloadRequest.
    	ScheduleDownloadRequest req = (ScheduleDownloadRequest)params;
    	setFilePathString(req.mDownloadPath);
    	mContinue = req.mContinue;
    	mResult.mDownloadPath = req.mDownloadPath;
    	mProxyList = req.mProxyList;
    }
    
	@Override
	public HttpResultBase getResult() {
		return mResult;
	}
	
	@Override
	public void doRun() {
		if (!FP.empty(mProxyList)) {
			for (String proxy : mProxyList) {
				// The proxy string is prefixed directly to the full URL, with no separator added.
				String proxyUrl = (proxy + getUrlString());
				doDownload(proxyUrl);
				
				if (mResult.mResult == HttpResultBase.Result.Success)
					break;
			}
		}
		
		// A direct request follows whenever no proxy attempt ended in Success.
		if (mResult.mResult != HttpResultBase.Result.Success)
			doDownload(getUrlString());
	}
	
	public void doDownload(String url) {
		// This is reset per attempt, so a failure from an earlier proxy attempt does not carry
		// into this attempt's result.
		mResult.mResult = HttpResultBase.Result.Fail_Unknown;
		YyHttpClient httpClient = null;

		Log.d("httptrace", "YyHttpTaskDownload.doDownload, mFilePathString = " + mFilePathString + ", mContinue = " + mContinue);
        
		try {
			HttpParams httpParametersExt = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParametersExt, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParametersExt, TIMEOUT_SOCKET);
			httpClient = YyHttpClientFactory.getNewClient(httpParametersExt);
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
			
			HttpGet httpGet = new HttpGet(url);
	        HttpProgress progress = new HttpProgress();
	        progress.contextObj = mResult.mContextObject;
	        progress.url = mResult.mUrl;
			if (mContinue) {
				File tmp = new File(YyHttpService.getDownloadTempPath(mFilePathString));
				Log.d("httptrace", "YyHttpTaskDownload.doDownload, tmpFile = " + tmp.getPath() + ", exist = " + tmp.exists() + ", length = " + tmp.length());
				if (tmp.exists())
					progress.downloadBytes = tmp.length();
				// The download resumes only when the temp file holds bytes. A 5000-byte temp file
				// yields the header bytes=5000-, while a missing or empty file sends a plain GET.
				if (progress.downloadBytes > 0) {
					String range = String.format("bytes=%d-", progress.downloadBytes);
					Log.d("httptrace", "YyHttpTaskDownload.doDownload, add range header, range = " + range);
					httpGet.setHeader("RANGE", range);
				}
			}
			HttpResponse response = httpClient.executeWithProxy(httpGet);
			mResult.mStatusCode = response.getStatusLine().getStatusCode();
			if (!isSuccess(mResult.mStatusCode)) {
				Log.e("httptrace", "YyHttpTaskDownload.doDownload fail, statusCode = " + mResult.mStatusCode);
				YLog.error(this, "fail url = %s", url);
				mResult.mResult = HttpResultBase.Result.Fail_Server;
			} else {
		        HttpEntity entity = response.getEntity();
		        Header contentEncoding = entity.getContentEncoding();
				progress.totalBytes = entity.getContentLength();

		        // For example, after asking for bytes=5000-, a 206 with content length 3000 gives
		        // totalBytes 8000 and keeps downloadBytes at 5000, so the helper appends. A 200
		        // instead resets downloadBytes to 0, and the helper overwrites the temp file from
		        // the start.
		        if (mResult.mStatusCode != HttpStatus.SC_PARTIAL_CONTENT) {
		        	//
		        	// 无论是否设置了HttpContinue，只要返回值不是SC_PARTIAL_CONTENT都认为progress.downloadBytes = 0
		        	//
		        	progress.downloadBytes = 0;
		        } else {
		        	//
		        	// 已有的部分无须再请求，所以当HttpContinue是有效的时，需要加上downloadBytes
		        	//
		        	progress.totalBytes += progress.downloadBytes;	
			        YyHttpServiceNotifier.notifyProgress(progress);
		        }

		        Log.d("httptrace", "YyHttpTaskDownload.doDownload, progress = " + progress);
		        // A negative length means the response carries no known Content-Length, and in
		        // that case the body is not read at all.
		        if (entity.getContentLength() < 0)
		        	mResult.mResult = HttpResultBase.Result.Fail_InvalidContent;
		        else if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
		    		mResult.mResult = gZipImpl.transfer(entity.getContent(), mFilePathString, progress);
		        } else {
		    		mResult.mResult = defaultImpl.transfer(entity.getContent(), mFilePathString, progress);
		        }
			}
		} catch (Exception e) {
			mResult.mResult = HttpResultBase.Result.Fail_Exception;
			mResult.mException = e;
			YLog.error(TAG, "download fail, url = %s, %s", mResult.mUrl, e);
		} finally {
			// Each attempt owns its client, so its connection manager is shut down whatever the
			// outcome.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		YLog.debug(TAG, "doDownload mResult.mUrl = %s, mResult.mResult = %s", mResult.mUrl, mResult.mResult);
	}
}
