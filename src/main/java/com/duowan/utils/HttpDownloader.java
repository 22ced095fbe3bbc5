/*
 * Fetches URLs with HTTP GET through the Apache HttpClient, going through the tunnel proxy from
 * NetworkUtil when it has an address, with a 10-second connect timeout and a 60-second socket
 * timeout. Each request builds a new DefaultHttpClient and stores it in mClient, so whoever
 * receives a stream must later shut that client down. download, downloadText and
 * closeKeyWordClient do this. downloadOrThrow is the main path: getResponse sends the request, the
 * status and storage header are recorded, a Last-Modified value may be stored, and the open body
 * stream is returned. The other public methods wrap that path to copy, read text, try proxies in
 * turn, make conditional requests or resume from an offset.
 */
package com.duowan.utils;

import android.util.Pair;

import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.ark.util.NetworkUtil;
import com.duowan.contents.CommPreference;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * mHttpRet, mFdfs, mClient and the copy buffer are overwritten by every request, so one instance
 * should run one download at a time.
 */
public class HttpDownloader {

    /**
     * Only download(String, OutputStream) calls this, passing the exception that ended the
     * transfer instead of throwing it.
     */
    public static interface DownloadErrorHandler {

        public void onException(Exception e);
    }

    /**
     * Socket read timeout, 60 seconds expressed as 60000 ms.
     */
    private static final int TIMEOUT_SOCKET = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Connect timeout, 10 seconds expressed as 10000 ms.
     */
    private static final int TIMEOUT_CONNECTION = (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * map {url, Last-Modified}
     */
    public static Map<String, String> lastModifyHashMap = new HashMap<String, String>();

    /**
     * Chunk buffer for download(url, out), holding up to 4096 bytes per read.
     */
    private final byte[] buffer = new byte[4096];

    private DownloadErrorHandler mErrorHandler;

    private HttpClient mClient = null;

    /**
     * Reflects the X-Storage header of the latest response handled by downloadOrThrow.
     */
    private boolean mFdfs = false;
    /**
     * Set before the status is checked, so a failed request still leaves its code here, for
     * example 404 or 304.
     */
    private int mHttpRet;
    private volatile boolean mShouldDoCRC = false;

    public int getHttpResult() {
        return mHttpRet;
    }

    public boolean shouldDoCRC() {
        return mShouldDoCRC;
    }

    public void setDownloadErrorHandler(DownloadErrorHandler handler) {
        mErrorHandler = handler;
    }

    public HttpClient getClient() {
        return mClient;
    }

    /**
     * The body is copied to out in chunks of up to 4096 bytes and then flushed. out is not closed.
     * If out is null, the stream is opened but never read. Any failure is logged and passed to the
     * error handler instead of being thrown.
     */
    public void download(String url, OutputStream out) {
        InputStream stream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            stream = downloadOrThrow(url);
            if (stream != null) {
                bufferedInputStream = new BufferedInputStream(stream);
                if (out != null) {
                    while (true) {
                        int read = bufferedInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
            }
        } catch (Exception e) {
            outputExIfNeed(e);
            if (mErrorHandler != null) {
                mErrorHandler.onException(e);
            }
        } finally {
            try {
                if (stream != null)
                    stream.close();
                if (bufferedInputStream != null)
                    bufferedInputStream.close();
            } catch (Exception e) {
            }
        }

        // This runs after the streams are closed and frees the connection that downloadOrThrow
        // left open.
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
        }
    }
    /**
     * Unlike downloadOrThrow, this sends no Referer and no conditional header. A 304 returns null,
     * a 200 returns the body (or null if there is none), and any other code throws. The client
     * stays open until closeKeyWordClient is called.
     */
    public InputStream downloadForKeyword(String url, long ft) throws Exception {
		HttpResponse response = getResponseForKeyword(url, ft);

		mHttpRet = response.getStatusLine().getStatusCode();
		L.debug(this, "HttpDownloader end: %s, HTTP response: %d", url, mHttpRet);
		InputStream inputStream = null;
		// On 304 Not Modified, inputStream stays null, and the caller can tell this case apart
		// through getHttpResult().
		if (mHttpRet == HttpStatus.SC_NOT_MODIFIED) {
		} else if (mHttpRet == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			}
		} else {
			throw new IOException("Failed download with result:" + mHttpRet);
		}
		return inputStream;
	}

	/**
	 * Builds the request like getResponse but leaves the stale-connection check at its default and
	 * does not shut the client down when an IOException occurs.
	 */
	private HttpResponse getResponseForKeyword(String url, long ft) throws Exception {
		L.debug(this, "HttpDownloader start: %s", url);

		HttpResponse response = null;
		try {

			InetSocketAddress tunnel = NetworkUtil.getTunnelProxy();

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

			if (tunnel != null && tunnel.getAddress() != null) {
				final String hostAddress = tunnel.getAddress().getHostAddress();
				final int port = tunnel.getPort();
				HttpHost proxy = new HttpHost(hostAddress, port);
				httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			mClient = new DefaultHttpClient(httpParameters);

			HttpGet httpget = new HttpGet(url);
			response = mClient.execute(httpget);
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			} else if (e instanceof UnknownHostException) {
				throw e;
			} else {
				outputExIfNeed(e);
				throw new IOException(e.getMessage());
			}
		} catch (OutOfMemoryError oom) {
			// After an OutOfMemoryError is logged, the method returns a null response.
			L.error(this, "OOM in getResponseForKeyword");
		}
		return response;
	}
	
	/**
	 * Call this after the stream from downloadForKeyword has been consumed; it releases that
	 * request's connection.
	 */
	public void closeKeyWordClient() {
		if (mClient != null) {
			mClient.getConnectionManager().shutdown();
		}
	}

    /**
     * 同步下载，失败会输出log并返回 null
     */
    public InputStream download(String url) {
        try {
            return downloadOrThrow(url);
        } catch (Exception e) {
            outputExIfNeed(e);
        }
        return null;
    }

    public boolean isFdfs() {
        return mFdfs;
    }

    /**
     * Returns true as soon as any X-Storage header matches "fdfs" under FP.eq. If there are no
     * such headers, the array is empty and the result is false.
     */
    private boolean isFdfs(HttpResponse response) {
        final String storageHeader = "X-Storage";
        final String fdfsStorage = "fdfs";

        Header[] headers = response.getHeaders(storageHeader);
        for (Header header : headers) {
            L.debug("FDFS", String.format("%s==>%s", header.getName(), header.getValue()));
            if (FP.eq(header.getValue(), fdfsStorage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同步下载，失败会抛出异常
     */
    public InputStream downloadOrThrow(String url) throws Exception {
        L.info(this, "url = " + url);
        HttpResponse response = getResponse(url);
        mFdfs = isFdfs(response);
        mHttpRet = response.getStatusLine().getStatusCode();
        if (mHttpRet != HttpStatus.SC_OK) {
            throw new IOException("Failed download with result:" + mHttpRet);
        }

        // 如果Map中有 “Last-Modified”的缓存则保存最新的“Last-Modified”
        if (lastModifyHashMap.containsKey(url)) {
            Header header = response.getFirstHeader("Last-Modified");
            if (header != null) {
                String lastModied = header.getValue();
                if (null != lastModied && lastModied.length() > 0) {
                    CommPreference.getInstance().saveCacheTime(url, lastModied);
                }
            }
        }
        HttpEntity entity = response.getEntity();
        return entity != null ? entity.getContent() : null;
    }

    /**
     * 用http client 来下载
     */
    private HttpResponse getResponse(String url) throws Exception {

        L.debug(this, "HttpDownloader start: %s", url);

        HttpResponse response = null;
        try {

            InetSocketAddress tunnel = NetworkUtil.getTunnelProxy();

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

            if (tunnel != null && tunnel.getAddress() != null) {
                final String hostAddress = tunnel.getAddress().getHostAddress();
                final int port = tunnel.getPort();
                HttpHost proxy = new HttpHost(hostAddress, port);
                httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            // Turns off the check that tests a pooled connection before it is reused.
            httpParameters.setBooleanParameter("http.connection.stalecheck", false);
            mClient = new DefaultHttpClient(httpParameters);

            HttpGet httpget = new HttpGet(url);
            httpget.addHeader("Referer", "mobile.example");
            // 添加对缓存的处理
            if (lastModifyHashMap.containsKey(url)) {
                String lastModify = lastModifyHashMap.get(url);
                // A null or empty cached value keeps the URL in the map but adds no header.
                if (lastModify != null && lastModify.length() > 0) {
                    httpget.addHeader("IF-Modified-Since", lastModify);
                }
            }
            response = mClient.execute(httpget);

        } catch (Exception e) {
            if (e instanceof IOException) {
                ClientConnectionManager conMgr = mClient.getConnectionManager();
                conMgr.closeExpiredConnections();
                conMgr.shutdown();
                throw e;
            } else if (e instanceof UnknownHostException) {
                throw e;
            } else {
                outputExIfNeed(e);
                throw new IOException(e.getMessage());
            }
        } catch (OutOfMemoryError oom) {
            L.error(this, "OOM in getResponse");
        }
        return response;
    }

    /**
     * 获取指定url的文本内容
     */
    public String downloadText(String url) {
        InputStream is = null;
        String result = null;
        try {
            is = downloadOrThrow(url);
            if (is != null) {
                result = inputStreamToString(is);
            }
        } catch (Exception e) {
            outputExIfNeed(e);
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * 阻塞读出InputStream里的内容并转换成字符串
     */
    String inputStreamToString(InputStream is) {
        try {
            char[] tmp = new char[4096];
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder builder = new StringBuilder();
            int readCount;
            while ((readCount = isr.read(tmp)) != -1) {
                builder.append(tmp, 0, readCount);
            }
            is.close();
            return builder.toString();
        } catch (IOException e) {
            outputExIfNeed(e);
        }
        return null;
    }

    /**
     * Swallows every failure and returns null in that case.
     */
    public InputStream downloadByProxies(String url, List<String> proxies) {

        InputStream is = null;
        try {
            is = downloadByProxiesOrThrow(url, proxies);
        } catch (Exception e) {
        }

        return is;
    }

    /**
     * Each proxy string is placed directly in front of url with no separator, and the first
     * attempt that yields a non-null stream wins. Without a network, or with a null or empty list,
     * the method returns null without trying. A failed attempt shuts its client down before the
     * next proxy is tried.
     */
    public InputStream downloadByProxiesOrThrow(String url, List<String> proxies) throws Exception {

        InputStream is = null;
        if (!NetworkUtil.isNetworkAvailable()) {
            L.verbose(this, "lcy : network is not OK, won't be OK later.");
        } else if (proxies == null || proxies.isEmpty()) {
            L.error(this, "lcy invalid argument : no proxy servers.");
        } else {
            Exception throwEx = null;
            for (String proxy : proxies) {
                String proxyUrl = proxy + url;
                L.debug(this, "lcy proxy = %s, url=%s", proxy, url);
                try {

                    is = downloadOrThrow(proxyUrl);
                    if (is != null) {
                        break;
                    }
                } catch (Exception e) {
                    throwEx = e;
                    outputExIfNeed(e);
                    if (mClient != null) {
                        mClient.getConnectionManager().shutdown();
                    }
                }

            }

            // Only the latest exception is kept. If a later proxy returns null without throwing,
            // an earlier exception is still thrown.
            if (is == null && throwEx != null) {
                throw throwEx;
            }

        }

        return is;
    }

    /**
     * 增量下载
     */
    public InputStream downloadIfModified(String url) throws Exception {
        L.info(this, "url = " + url);

        String lastModify;
        lastModify = CommPreference.getInstance().getCacheTime(url);
        lastModifyHashMap.put(url, lastModify);

        HttpResponse response = getResponse(url);

        mHttpRet = response.getStatusLine().getStatusCode();
        if (mHttpRet != HttpStatus.SC_OK) {
            throw new IOException("Failed download with result:" + mHttpRet);
        }

        // 保存最新的“Last-Modified”
        Header header = response.getFirstHeader("Last-Modified");
        if (header != null) {
            String lastModied = header.getValue();
            if (null != lastModied && lastModied.length() > 0) {
                CommPreference.getInstance().saveCacheTime(url, lastModied);
            }
        }

        HttpEntity entity = response.getEntity();
        return entity != null ? entity.getContent() : null;
    }

    /**
     * Timeouts and DNS failures count as routine: outputExIfNeed logs them at debug level and
     * every other exception at error level.
     */
    public static boolean isCommonNetworkException(Exception e) {
        return e instanceof TimeoutException || e instanceof ConnectTimeoutException
            || e instanceof UnknownHostException;
    }

    private void outputExIfNeed(Exception e) {

        if (isCommonNetworkException(e)) {
            L.debug(this, "lcy common network exception %s", e);
        } else {
            L.error(this, "lcy noticable exception %s", e);
        }

    }

    /**
     * A first GET learns the full size from Content-Length and returns null unless the status is
     * 200 and the length is positive. When startPos > 0, the same request is re-sent with a Range
     * header and must be answered with 206. Example: length 1000 and startPos 400 give
     * "bytes=400-1000", and the result pairs 1000 with a stream starting at byte 400. The Long is
     * always the full length, not the bytes remaining.
     */
    public Pair<Long, InputStream> getFileSizeAndInStreamFromUrl(String url, long startPos)
            throws ClientProtocolException, IOException {
        InetSocketAddress tunnel = NetworkUtil.getTunnelProxy();

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

        if (tunnel != null && tunnel.getAddress() != null) {
            final String hostAddress = tunnel.getAddress().getHostAddress();
            final int port = tunnel.getPort();
            HttpHost proxy = new HttpHost(hostAddress, port);
            httpParameters.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        httpParameters.setBooleanParameter("http.connection.stalecheck", false);
        mClient = new DefaultHttpClient(httpParameters);

        HttpGet httpget = new HttpGet(url);

        httpget.addHeader("Referer", "mobile.example");
        HttpResponse response = mClient.execute(httpget);
        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }
        long length = response.getEntity().getContentLength();
        if (length <= 0) {
            return null;
        }
        if (startPos > 0) {
            httpget.addHeader("Range", "bytes=" + startPos + "-" + length);
            response = mClient.execute(httpget);
            if (response == null) {
                return null;
            }
            // A 200 here means the server ignored Range and the stream starts at byte 0, so only a
            // 206 is accepted.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                return null;
            }
        }
        InputStream inStream = response.getEntity().getContent();
        if (inStream == null) {
            return null;
        } else {
            return new Pair<Long, InputStream>(length, inStream);
        }
    }

}
