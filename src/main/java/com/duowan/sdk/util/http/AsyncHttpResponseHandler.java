/*
 * Callbacks that AsyncHttpRequest posts to the caller's Handler: response text or failure.
 */
package com.duowan.sdk.util.http;

public interface AsyncHttpResponseHandler {
	public void onSuccess(String response);
    public void onFail(Exception ex);
}
