/*
 * Downloads a URL on a new background thread and delivers the bytes, or a failure, to a listener.
 * get() creates an HttpHandler on the calling thread and starts an HttpThread. The thread reads
 * the whole body with readFile, puts the URL and the data in the message's Bundle under "url" and
 * "data", and sends it to the handler. The handler then calls onDownloadDone or onDownloadFailed.
 * readFile can also be called directly as a blocking read.
 */
package com.duowan.sdk.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This is a class that connects to http service, get the content and parse it
 */

public class HttpService {

    public interface OnDownloadListener {
        /*
           get download result
         */
        public void onDownloadDone(byte[] data, String url);

        /*
           download fails
         */
        public void onDownloadFailed(String strUrl);
    }

    /**
     * when download complete, this class will receive the notification of status, and call
     * callback with the download data
     */
    static private class HttpHandler extends Handler {
        public static final int DOWNLOAD_FINISH = 100;
        public static final int DOWNLOAD_FAILED = 101;

        private OnDownloadListener mListener = null;

        public HttpHandler(OnDownloadListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // With a null listener, results are dropped without notice.
            if (mListener == null) return;
            switch (msg.what) {
                case DOWNLOAD_FINISH:
                    mListener.onDownloadDone(msg.getData().getByteArray("data"), msg.getData().getString("url"));
                    break;
                case DOWNLOAD_FAILED:
                    mListener.onDownloadFailed(msg.getData().getString("url"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * create a thread for downloading, when download complete, notify the handler
     */
    static private class HttpThread extends Thread {
        private Handler mHandler;
        private final String mUrl;

        public HttpThread(String url, Handler handler) {
            mUrl = url;
            mHandler = handler;
        }

        public void run() {
            byte[] ret = readFile(mUrl);
            Message msg = new Message();
            // The keys "url" and "data" must match the ones read in HttpHandler.handleMessage.
            msg.getData().putString("url", mUrl);
            if (ret != null) {
                msg.what = HttpHandler.DOWNLOAD_FINISH;
                msg.getData().putByteArray("data", ret);
            } else {
                msg.what = HttpHandler.DOWNLOAD_FAILED;
            }
            mHandler.sendMessage(msg);
        }
    }

    /*
     * get html content
     * */
    public static void get(String strUrl, OnDownloadListener listener) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so get must be
        // called from a thread that has one, and the listener runs on that thread.
        HttpThread httpThread = new HttpThread(strUrl, new HttpHandler(listener));
        httpThread.start();
    }

    /*
     * read content of http
     * */
    public static byte[] readFile(String strUrl) {
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream is = null;
            try {
                is = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[16];
                int len;

                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                baos.close();
                // Returns the full body, or an empty array when the response has no bytes.
                return baos.toByteArray();
            } finally {
                if (is != null) {
                    is.close();
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d("HttpService.java readFile", Log.getStackTraceString(e));
            // Any exception, including an HTTP error status where getInputStream throws, yields
            // null, which HttpThread reports as a failed download.
            return null;
        }
    }
}
