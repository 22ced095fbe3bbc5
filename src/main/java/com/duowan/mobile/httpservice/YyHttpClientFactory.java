/*
 * getNewClient only wraps the given params. executeWithProxy picks the route for each request
 * right before execute, by reading BasicConfig and the wifi state. The proxy route is stored in
 * the client's own params, which persist across calls, so each call must set or clear it.
 */
package com.duowan.mobile.httpservice;

import com.duowan.mobile.framework.AuthInfo;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.framework.OperatorProxy;
import com.duowan.mobile.utils.NetworkUtils;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/** Makes the HTTP clients of the http service's tasks. */
public class YyHttpClientFactory {

    public static YyHttpClient getNewClient(HttpParams params) {
        return new YyHttpClient(params);
    }

    /**
     * A client that goes through the operator's HTTP proxy, with its credentials, while operator
     * proxies are on and wifi is not; otherwise straight to the server.
     */
    public static class YyHttpClient extends DefaultHttpClient {

        public YyHttpClient(HttpParams params) {
            super(params);
        }

        public HttpResponse executeWithProxy(HttpUriRequest request) throws IOException {
            // Looked up on every request, so a network switch between requests takes effect on the
            // next one.
            OperatorProxy proxy = currentProxy();
            if (proxy != null) {
                getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        new HttpHost(proxy.getProxy().addr, proxy.getProxy().port));
                AuthInfo auth = proxy.getAuthInfo();
                if (auth != null) {
                    // The returned pair is used as header name at index 0 and value at index 1.
                    String[] header = auth.getHttpProxyAuthInfo();
                    request.setHeader(header[0], header[1]);
                }
            } else {
                // Needed because the params persist. Otherwise a proxy set on an earlier call over
                // mobile data would still be used after switching to wifi.
                getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }
            return execute(request);
        }

        private static OperatorProxy currentProxy() {
            BasicConfig cfg = BasicConfig.instance();
            if (!cfg.isOperatorProxyEnabled() || NetworkUtils.isWifiActive()) {
                return null;
            }
            // Takes the first configured operator proxy that has a proxy address. If none has one,
            // the request goes direct.
            for (OperatorProxy p : cfg.getOperatorProxy()) {
                if (p.getProxy() != null) {
                    return p;
                }
            }
            return null;
        }
    }
}
