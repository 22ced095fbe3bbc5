/*
 * Runs an HTTP request on a new thread and posts the outcome to a Handler made on the calling
 * thread. String bodies are encoded as UTF-8 bytes. A nonempty body is written with
 * setDoOutput(true), which HttpURLConnection sends as POST; otherwise the request is a GET.
 * Request headers are copied onto the connection. The whole response body becomes onSuccess's
 * string, and any Throwable becomes onFail.
 */
package com.duowan.sdk.util.http;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AsyncHttpRequest {
	
	public static void request(String url,String postData,Map<String, String> requestHeaders,final AsyncHttpResponseHandler responseHandler){
	    // A null body stays null, which doHttpRequest sends as a GET.
	    request(url, postData == null ? null : postData.getBytes(StandardCharsets.UTF_8), requestHeaders, responseHandler);
	}

	/** Posts postData as it is, for a body that is not all text. */
	public static void request(String url,byte[] postData,Map<String, String> requestHeaders,final AsyncHttpResponseHandler responseHandler){
	    // Created on the caller's thread, so that thread needs a Looper, and both callbacks run
	    // there.
	    Handler handler = new Handler();
	    HttpRequestThread requestThread = new HttpRequestThread(url,postData,requestHeaders,responseHandler,handler);
	    requestThread.start();
	}
	
	public static void request(String url, final AsyncHttpResponseHandler responseHandler){
		// The cast picks the byte[] overload; no body and no headers, so this is a GET.
		request(url, (byte[]) null, null, responseHandler);
	}
	
	private static class HttpRequestThread extends Thread {
	    private String mUrl;
	    private byte[] mBody;
	    private Map<String, String> mHeaders;
	    private Handler mHandler;
	    private AsyncHttpResponseHandler mResponseHandler;

	    public HttpRequestThread(String url,byte[] postData,Map<String, String> requestHeaders,AsyncHttpResponseHandler responseHandler, Handler handler) {
	        mUrl = url;
	        mBody = postData;
	        mHeaders = requestHeaders;
	        mHandler = handler;
	        mResponseHandler = responseHandler;
	    }

	    @Override
	    public void run() {
	    	doHttpRequest(mUrl,mBody,mHeaders,mResponseHandler,mHandler);
	    }
	}
	
	/**
	 * Unlike request, these run on the current thread and block it, while callbacks still go to
	 * handler.
	 */
	static void doHttpGet(String url, Map<String, String> requestHeaders, final AsyncHttpResponseHandler responseHandler, Handler handler) {
		doHttpRequest(url, null, requestHeaders, responseHandler, handler);
	}
	
	static void doHttpPost(String url,String body, Map<String, String> requestHeaders, final AsyncHttpResponseHandler responseHandler, Handler handler) {
		doHttpRequest(url, body == null ? null : body.getBytes(StandardCharsets.UTF_8), requestHeaders, responseHandler, handler); 
	}
	
	static void doHttpRequest(String url,byte[] postData, Map<String,String> requestHeaders, final AsyncHttpResponseHandler responseHandler, Handler handler) {
	    try {
	        URL httpUrl = new URL(url);
	        HttpURLConnection connection = (HttpURLConnection)httpUrl.openConnection();
	        if (requestHeaders != null){
	        	for (String key:requestHeaders.keySet()){
		        	connection.setRequestProperty(key, requestHeaders.get(key));
		        }
	        }
	        final String response;
	        try {
				// An empty array is treated like null, so no body is written.
				if(postData!=null&&postData.length>0){
					connection.setDoOutput(true);
					OutputStream out = new BufferedOutputStream(connection.getOutputStream());
					try {
						out.write(postData);
						out.flush();
					} finally {
						out.close();
					}
				}
	            // For error statuses such as 404 getInputStream throws, so those responses end in
	            // onFail.
	            InputStream in = new BufferedInputStream(connection.getInputStream());
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            try {
	                // The 16-byte buffer handles any length; larger bodies only take more reads.
	                byte[] bufferBytes = new byte[16];
	                int len = -1;
	                while ((len = in.read(bufferBytes)) != -1)
	                    out.write(bufferBytes, 0, len);
	            } finally {
	                in.close();
	            }
	            out.close();
	            // ByteArrayOutputStream.toString() decodes with the platform default charset.
	            response = out.toString();
	        } finally {
	            // Disconnects even when writing or reading throws.
	            connection.disconnect();
	        }
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                responseHandler.onSuccess(response);
	            }
	        });
	    } catch (final Throwable fe) {
	        Log.e("sendHttpRequest exception", Log.getStackTraceString(fe));
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                // Wrapped in Exception to fit the interface's signature.
	                responseHandler.onFail(new Exception(fe));
	            }
	        });
	    }
	}
}
