/*
 * Builds proxy Basic credentials from a name and password once, then returns them either as a raw
 * TCP header line or as an HTTP header name/value pair.
 */
package com.duowan.mobile.framework;

import com.duowan.mobile.utils.Base64;

public class UnicomAuthInfo extends AuthInfo {

    private static final String HTTP_AUTH_NAME = "Proxy-Authorization";

    private static final String TCP_AUTH = "Proxy-Authorization: %s";

    private static final String AUTH_VALUE = "Basic %s";

    private final String mAuthValue;

    public UnicomAuthInfo(String n, String p) {
        super(n, p);

        // The "name:pass" bytes use the platform default charset before Base64 encoding, and
        // "Basic " is prefixed.
        mAuthValue = String.format(AUTH_VALUE, Base64.encodeToString((name + ":" + pass).getBytes()));
    }

    @Override
    public String getTcpProxyAuthInfo() {
        return String.format(TCP_AUTH, mAuthValue);
    }

    @Override
    public String[] getHttpProxyAuthInfo() {
        return new String[] { HTTP_AUTH_NAME, mAuthValue };
    }
}
