/*
 * Runs HTTP tasks synchronously on the caller's thread: execute just calls run, so callers such as
 * Http.tryEach can read a task's outcome as soon as execute returns. The two task types differ
 * only in how they prepare the connection: a plain GET, and a GET that resumes a partial file with
 * a Range header.
 */
package com.yy.yyappupdate.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HTTP请求：GET与断点续传下载，在调用线程上同步执行
 */
public class HttpService {

    public interface onHttpConnectListener {
        void onHttpConnectedSuccess(int resCode, HttpResponse response);

        void onHttpConnectedFailed(String message);

        interface HttpResponse {
            int getResponseCode() throws IOException;

            InputStream getInputStream() throws IOException;

            int getContentLength();
        }
    }

    /**
     * There is no thread switch, so blocking network work here has to be started off the main
     * thread.
     */
    static void execute(HttpTask task) {
        task.run();
    }

    static class GetTask extends HttpTask {
        GetTask(String url, onHttpConnectListener listener) {
            super(url, listener);
        }

        /**
         * 读取状态码才真正发出请求，没有listener的上报请求也要发出
         */
        @Override
        void httpConnect(HttpURLConnection conn) throws IOException {
            conn.setRequestMethod("GET");
            conn.getResponseCode();
        }
    }

    /**
     * 目标文件已有部分内容时，只请求其余部分
     */
    static class DownloadTask extends HttpTask {
        private final String mFilePath;

        DownloadTask(String url, String filePath, onHttpConnectListener listener) {
            super(url, listener);
            mFilePath = filePath;
        }

        @Override
        void httpConnect(HttpURLConnection conn) throws IOException {
            conn.setRequestMethod("GET");
            // File.length is 0 for a missing file, so the whole body is requested. A file already
            // holding 1048576 bytes sends "Range: bytes=1048576-" and asks only for the rest.
            long done = new File(mFilePath).length();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            conn.connect();
        }
    }
}
