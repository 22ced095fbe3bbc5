/*
 * Runs HTTP requests as Runnables. run opens a connection to mUrl with 3-second connect and read
 * timeouts, lets the subclass's httpConnect configure and send the request, then passes the status
 * code and a response wrapper to the listener. An IOException goes to the listener's failure
 * callback instead. The connection is disconnected in finally, so the wrapper is only usable
 * inside the success callback. clone gives shallow copies that setListener can re-point.
 */
package com.yy.yyappupdate.http;

import android.os.Build;

import com.yy.yyappupdate.log.ULog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 抽象基础HTTP任务类
 */
abstract class HttpTask implements Runnable, Cloneable {
    private static final int HTTP_TIME_OUT = 3000; // 3s
    String mUrl;
    private HttpService.onHttpConnectListener mListener;

    public HttpTask(String sUrl, HttpService.onHttpConnectListener listener) {
        mUrl = sUrl;
        mListener = listener;
    }

    /**
     * 重新设置连接监听
     */
    void setListener(HttpService.onHttpConnectListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(HTTP_TIME_OUT); //设置请求超时为3秒
            conn.setReadTimeout(HTTP_TIME_OUT); //设置读取超时为3秒
            // Keep-alive is disabled with a Connection: close header on API levels above 13.
            if (Build.VERSION.SDK_INT > 13) {
                conn.setRequestProperty("Connection", "close");
            }

            httpConnect(conn);

            if (mListener != null) {
                // getResponseCode can itself throw IOException, which then takes the failure path
                // below.
                int resCode = conn.getResponseCode();
                mListener.onHttpConnectedSuccess(resCode, new HttpResponseImpl(conn));
            }

        } catch (IOException e) {
            ULog.e("Connected Error! Exceptioin:" + e.toString());
            if (mListener != null) {
                mListener.onHttpConnectedFailed(e.toString());
            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public String toString() {
        return "url=" + mUrl;
    }

    /**
     * 派生类必须实现重写的方法, 具体HttpRequest实现
     */
    abstract void httpConnect(HttpURLConnection conn) throws IOException;

    @Override
    protected HttpTask clone() {
        HttpTask newTask = null;
        try {
            // Shallow copy: the clone shares mUrl and the listener until setListener replaces it.
            newTask = (HttpTask) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return newTask;
    }

    /**
     * Thin view over the live connection; every call reaches the HttpURLConnection, which run
     * disconnects as soon as the listener returns.
     */
    private static class HttpResponseImpl implements HttpService.onHttpConnectListener.HttpResponse {
        private HttpURLConnection mConnection;

        public HttpResponseImpl(HttpURLConnection connection) {
            mConnection = connection;
        }

        @Override
        public int getResponseCode() throws IOException {
            return mConnection.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return mConnection.getInputStream();
        }

        @Override
        public int getContentLength() {
            return mConnection.getContentLength();
        }
    }
}
