/*
 * Wraps one AsyncHttpClient file download with a progress notification. asyncDownLoad starts the
 * notification and a GET that writes into the file given at construction. The handler forwards
 * progress to the notification, and success or failure to the DownLoadListener. cancle stops both
 * and may be called before any download has started.
 */
package com.duowan.pad.base.push;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.net.URI;

import org.apache.http.Header;

public class DownLoadProgress {
    private AsyncHttpClient mHttpCilent = null;
    private FileDownLoadHandler mFileHandler = null;
    private DownLoadListener mListener = null;
    private ProgressNotify mProgressNotify = null;
    private RequestHandle mRequestHandle = null;

    public DownLoadProgress(int notifyId, File cache, DownLoadListener downLoadListener) {
        mHttpCilent = new AsyncHttpClient();
        mFileHandler = new FileDownLoadHandler(cache);
        mProgressNotify = new ProgressNotify(notifyId);
        mListener = downLoadListener;
    }

    public void setNotifyRes(int iconId, CharSequence title, int msgId) {
        mProgressNotify.setRes(iconId, title, msgId);
    }

    public void asyncDownLoad(String url) {
        mProgressNotify.start();
        // Keeps the handle so cancle can abort the request. A retry reuses the same handler and
        // file.
        mRequestHandle = mHttpCilent.get(url, mFileHandler);
    }

    public void cancle() {
        if (mProgressNotify != null)
            mProgressNotify.cancle();

        if (mRequestHandle != null) {
            // Interrupts the request if it is running, and clears the handle so a second cancle
            // does nothing.
            mRequestHandle.cancel(true);
            mRequestHandle = null;
        }
    }

    private void updateDownLoadProgress(int size, int total) {
        mProgressNotify.setValue(size, total);
    }

    private class FileDownLoadHandler extends FileAsyncHttpResponseHandler {

        public FileDownLoadHandler(File file) {
            super(file);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            if (mListener != null)
                mListener.onFailuer(throwable, file, getRequestURI());
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            if (mListener != null)
                mListener.onSuccess(file);
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            // Calls super first to keep the library's own progress handling, then updates the
            // notification with the bytes written and the total size.
            super.onProgress(bytesWritten, totalSize);
            updateDownLoadProgress(bytesWritten, totalSize);
        }
    }

    public interface DownLoadListener {
        public void onSuccess(File file);

        public void onFailuer(Throwable error, File file, URI uri);
    }


}
