/*
 * Builds a statistics event for each connect attempt under the ID key, with the target written as
 * addr:port, and sends it through HiidoSDK. Any Exception thrown by the SDK is caught and logged
 * as a warning, so it never reaches the connecting code.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.utils.YLog;
import com.yy.hiidostatis.api.HiidoSDK;

/**
 * Reports the outcome of each connect attempt to the statistics SDK, the same way DnsReporter
 * reports name lookups.
 */
public class ConnectReporter {
    public static final String ID = "sjyysdkconnect";

    public enum ConnectErr {
        UNKNOWN, EPIPE, NOPROTO, PARSEKEYFAIL, RSADECRYPTFAIL
    }

    public void reportSuccess(String addr, int port, long elapsedMillis) {
        try {
            HiidoSDK.instance().reportSuccess(0, ID, "", elapsedMillis, addr + ":" + port);
        } catch (Exception e) {
            YLog.warn(this, "HiidoSDK reportSuccess has error, %s", e);
        }
    }

    public void reportFail(String addr, int port, String reason) {
        try {
            HiidoSDK.instance().reportFailure(0, ID, "", "", reason, addr + ":" + port);
        } catch (Exception e) {
            YLog.warn(this, "HiidoSDK reportFailure has error, %s", e);
        }
    }

    public void reportFail(String addr, int port, String reason, String proxyAddr, int proxyPort) {
        // The proxy is folded into the reason text while the target stays addr:port. For example,
        // reason "timeout" with proxy "px", 80 gives "timeout via px:80".
        reportFail(addr, port, reason + " via " + proxyAddr + ":" + proxyPort);
    }
}
