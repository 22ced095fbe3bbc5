/*
 * Runs a single GET and keeps the response body as a string in a QueryResult. Unlike the other
 * tasks, it uses its own 10 s connect and 10 s read timeouts and tries no proxy list. Non-2xx
 * statuses become Fail_Server, and 204 becomes No_Content without any body being read. Other 2xx
 * bodies are read, gunzipped when the server marks them gzip, and reported as Success; any
 * exception becomes Fail_Exception.
 */
package com.duowan.mobile.httpservice;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.httpservice.YyHttpClientFactory.YyHttpClient;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.QueryResult;
import com.duowan.mobile.utils.YLog;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YyHttpTaskQuery extends YyHttpTaskBase {
	private QueryResult mResult;
	/**
	 * These instance fields hide the inherited constants of the same name, so the socket timeout
	 * here is 10 s instead of 60 s.
	 */
	private int TIMEOUT_CONNECTION;
	private int TIMEOUT_SOCKET;
	private static final String TAG = "YyHttpTaskQuery";
    private static final String USER_AGENT = "Android" + Build.VERSION.RELEASE;

	public YyHttpTaskQuery() {
		mResult = new QueryResult();
		TIMEOUT_CONNECTION = (int)TimeUnit.SECONDS.toMillis(10);			// ms
		TIMEOUT_SOCKET = (int)TimeUnit.SECONDS.toMillis(10);				// ms
	}
		
	@Override
	protected void doRun() {
		YLog.debug(TAG, "YyHttpTaskQuery.begin, url = %s timeout_connection:%d timeout_socket:%d", getUrlString(), TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
		YyHttpClient httpClient = null;
		try {
			HttpParams httpParametersExt = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParametersExt, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParametersExt, TIMEOUT_SOCKET);
			httpClient = YyHttpClientFactory.getNewClient(httpParametersExt);
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
			
			HttpGet httpGet = new HttpGet(getUrlString());
			HttpResponse response = httpClient.executeWithProxy(httpGet);
			mResult.mStatusCode = response.getStatusLine().getStatusCode();
			// This is the same 2xx test as isSuccess: 404/100 is 4, so a 404 ends here with no
			// content read.
			if (mResult.mStatusCode/100 != 2) {
				mResult.mResult = HttpResultBase.Result.Fail_Server;
			} else if (mResult.mStatusCode == HttpStatus.SC_NO_CONTENT) {
				mResult.mResult = HttpResultBase.Result.No_Content;
			} else {
		        HttpEntity entity = response.getEntity();
		        Header contentEncoding = entity.getContentEncoding();
		        if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
		        	mResult.content = inGZipStream2String(entity.getContent());
				} else {
					mResult.content = inStream2String(entity.getContent());
				}		        
				mResult.mResult = HttpResultBase.Result.Success;
			}
		} catch (Exception e) {
			mResult.mResult = HttpResultBase.Result.Fail_Exception;
			mResult.mException = e;
			YLog.error(TAG, "YyHttpTaskQuery fail, url = %s, e = %s", getUrlString(), e);
		} finally {
			// Shutting down the manager releases the connection whether the request succeeded or
			// threw.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		YLog.debug(TAG, "YyHttpQuery complete, statusCode = %d, result = %s", mResult.mStatusCode, mResult.mResult);                		
	}
	
	private String inGZipStream2String(InputStream is) throws Exception {
		Log.d(TAG, "Query result is GZip mode");
		return inStream2String(new GZIPInputStream(is));
	}
	
	@Override
	public HttpResultBase getResult() {
		return mResult;
	}
}
