/*
 * GET and file download entry points. The array forms try mirror URLs in order through tryEach,
 * which runs each attempt synchronously through HttpService and moves on only when that attempt
 * reports failure. The single-URL get goes straight to HttpService with no fallback.
 */
package com.yy.yyappupdate.http;

/**
 * 更新模块的HTTP入口。多个地址时依次尝试，直到有一个连接成功
 */
public class Http {

    public static void get(String url, HttpService.onHttpConnectListener listener) {
        HttpService.execute(new HttpService.GetTask(url, listener));
    }

    public static void get(String[] urls, HttpService.onHttpConnectListener listener) {
        // A null or empty list fails at once with "no url" instead of throwing, so the listener
        // must not be null here.
        if (urls == null || urls.length == 0) {
            listener.onHttpConnectedFailed("no url");
            return;
        }
        // The first URL only seeds the task; tryEach clones it and overwrites mUrl for every
        // attempt.
        HttpTask task = new HttpService.GetTask(urls[0], listener);
        tryEach(task, urls, listener);
    }

    public static void download(String[] urls, String filePath, HttpService.onHttpConnectListener listener) {
        if (urls == null || urls.length == 0) {
            listener.onHttpConnectedFailed("no url");
            return;
        }
        HttpTask task = new HttpService.DownloadTask(urls[0], filePath, listener);
        tryEach(task, urls, listener);
    }

    /**
     * 前面的地址连接失败时换下一个地址，最后一个地址的结果交给listener
     */
    private static void tryEach(HttpTask task, String[] urls, final HttpService.onHttpConnectListener listener) {
        // This only works because HttpService.execute runs the task on this thread, so failed[0]
        // is already set when execute returns. For {a, b, c}: if a fails and b succeeds, the
        // listener gets b's success and c is never tried.
        for (int i = 0; i < urls.length - 1; i++) {
            // A one-element array, so the anonymous listener can write a flag this loop then
            // reads.
            final boolean[] failed = {false};
            HttpTask attempt = task.clone();
            attempt.mUrl = urls[i];
            attempt.setListener(new HttpService.onHttpConnectListener() {
                @Override
                public void onHttpConnectedSuccess(int resCode, HttpResponse response) {
                    listener.onHttpConnectedSuccess(resCode, response);
                }

                @Override
                public void onHttpConnectedFailed(String message) {
                    // Earlier failures are only recorded, never passed on, so the caller hears of
                    // a failure only from the last URL.
                    failed[0] = true;
                }
            });
            HttpService.execute(attempt);
            if (!failed[0]) {
                return;
            }
        }
        // Reached only when every earlier URL failed, or at once for a single URL; no wrapping
        // listener is set here, unlike the earlier attempts.
        HttpTask last = task.clone();
        last.mUrl = urls[urls.length - 1];
        HttpService.execute(last);
    }
}
