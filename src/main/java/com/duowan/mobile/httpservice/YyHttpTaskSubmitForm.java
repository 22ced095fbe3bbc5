/*
 * Posts a multipart form built from the request's entries and keeps the response body in a
 * FormSubmitResult. The form entity is built once in setParams and reused for every attempt. doRun
 * posts straight to the task URL when DnsUtils says it is a URL. Otherwise it converts the proxy
 * set to IP form and tries each address until one succeeds. When neither case applies, nothing is
 * sent and the result is left as constructed.
 */
package com.duowan.mobile.httpservice;

import android.os.Build;
import android.util.Log;

import com.duowan.mobile.httpservice.HttpResultBase.Result;
import com.duowan.mobile.httpservice.YyHttpClientFactory.YyHttpClient;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitResult;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleRequestBase;
import com.duowan.mobile.utils.DnsUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YyHttpTaskSubmitForm extends YyHttpTaskBase {
	private static final String tag = "httptrace";
	private FormSubmitResult mResult;
	/**
	 * A HashSet drops duplicate proxy entries, and its iteration order is not defined.
	 */
	private HashSet<String> mProxyList;
    private static final String USER_AGENT = "Android" + Build.VERSION.RELEASE;
    private HttpMultipartEntity mForm;

    public YyHttpTaskSubmitForm() {
		mResult = new FormSubmitResult();
		mProxyList = new HashSet<String>();
	}
	
    @Override
    protected void setParams(ScheduleRequestBase params) {
    	super.setParams(params);
    	FormSubmitRequest req = (FormSubmitRequest)params;
    	mForm = getFormData(req.mEntry);
    	// A null proxy list is accepted and simply leaves the set empty.
    	if (req.mProxyList != null) {
	    	for (String url : req.mProxyList) {
	    		mProxyList.add(url);
	    	}
    	}
    	YLog.debug(tag, "YyHttpTaskSubmitForm, mUrl = " + getUrlString());
    }

    @Override
	protected void doRun() {
		String dstUrl = getUrlString();
		// A destination that is a URL is posted to once, with no fallback to the proxy set even if
		// that post fails.
		if (DnsUtils.isUrl(dstUrl)) {
			doSubmit(dstUrl);
		} else if (!FP.empty(mProxyList)) {
			Collection<String> ipList = DnsUtils.translateToIpForm(mProxyList, mProxyList);
			// try each address until one submit succeeds
			for (String url : ipList) {
				if (doSubmit(url))
					break;
			}
		}
	}
	
	private boolean doSubmit(String url) {
		// This is reset per attempt. An exception below leaves it at Fail_Unknown, because the
		// catch records no result, so the loop in doRun moves on to the next address.
		mResult.mResult = Result.Fail_Unknown;
		boolean result = true;
		YyHttpClient httpClient = null;
		try {
			HttpParams httpParametersExt = new BasicHttpParams();
			// These are the base class's 10 s connect and 60 s read timeouts.
			HttpConnectionParams.setConnectionTimeout(httpParametersExt, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParametersExt, TIMEOUT_SOCKET);
			httpClient = YyHttpClientFactory.getNewClient(httpParametersExt);
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		    
		    YLog.debug(this, "HttpMultipartPost, start to upload");
		    HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Accept", "*/*");
			httpPost.setHeader("Cache-Control", "no-cache");
		    httpPost.setHeader("Keep-alive", "115");
		    httpPost.setEntity(mForm);
		    HttpResponse response = httpClient.executeWithProxy(httpPost);
			mResult.mStatusCode = response.getStatusLine().getStatusCode();
			if (!isSuccess(mResult.mStatusCode)) {
				mResult.mResult = Result.Fail_Server;
			} else {
		        InputStream ins = response.getEntity().getContent();
		        mResult.content = inStream2String(ins);
		        Log.d(tag, "YyHttpTaskSubmitForm.doSubmit, mResult.content = " + mResult.content);
		        ins.close();
		        mResult.mResult = Result.Success;
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
	        YLog.error(this, "post failed, %s", e.toString());
	    } finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
	    }
		
	    YLog.debug(this, "YyHttpTaskSubmitForm, end to upload, result = %s, statusCode = %d", mResult.mResult, mResult.mStatusCode);
	    // Returns true only when this attempt reached Success, which is what stops the address
	    // loop in doRun.
	    return mResult.mResult != Result.Success ? false : result;
	}

	private HttpMultipartEntity getFormData(List<FormEntry> entryList) {
		HttpMultipartEntity entity = new HttpMultipartEntity(Charset.forName("UTF-8"));
		// Each entry becomes one part, added in list order.
		for (FormEntry entry : entryList) {
			switch (entry.type) {
			case File:
				entity.addFileParts(entry.name, entry.value);
				break;
			case ZipData:
				entity.addZipData(entry.name, entry.value);
				break;
			case ZipFile:
				entity.addZipFile(entry.name, entry.value);
				break;
			case FileBlock:
				entity.addFileBlock(entry.name, entry.value, entry.startPos, entry.size, entry.index);
				break;
			case FileData:
				entity.addFileData(entry.name, entry.value);
				break;
			// Any other entry type is sent as a string part.
			default:
				entity.addStringPart(entry.name, entry.value);
				break;
			}
		}
		return entity;
	}

	@Override
	public HttpResultBase getResult() {
		return mResult;
	}
}
