/*
 * Sends the outcome of address resolution to the HiidoSDK statistics service under a fixed ID. Any
 * exception from the SDK is logged and swallowed, so reporting never disturbs connecting.
 */
package com.duowan.mobile.connection;

import android.text.TextUtils;

import com.duowan.mobile.utils.YLog;
import com.yy.hiidostatis.api.HiidoSDK;

import java.util.List;

public class DnsReporter {
    public static final String ID = "sjyysdkdns";

    public void reportSuccess(List<String> addrList) {
        try {
            // The addresses are joined with "-", so the list [a, b] is sent as "a-b".
            HiidoSDK.instance().reportSuccess(0, ID, "", 0, TextUtils.join("-", addrList.toArray()));
        } catch (Exception e) {
            YLog.warn(this, "HiidoSDK reportSuccess has error, %s", e);
        }
    }

    public void reportFail() {
        try {
            HiidoSDK.instance().reportFailure(0, ID, "", "", "DNS fail", "");
        } catch (Exception e) {
            YLog.warn(this, "HiidoSDK reportFailure has error, %s", e);
        }
    }
}
