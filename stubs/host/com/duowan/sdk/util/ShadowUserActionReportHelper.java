/*
 * Stand-in for the native user-action report library ("report") that UserActionReportHelper
 * loads, which can't be had here: a Robolectric shadow of its one native method (registered in
 * robolectric.properties). It gives the address and the body the helper posts: the data report
 * host, with the report's fields as plain form text.
 */
package com.duowan.sdk.util;

import com.duowan.pad.base.datareport.Constant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UserActionReportHelper.class)
public class ShadowUserActionReportHelper {

    @Implementation
    protected static Object getReportData(int uid, String ver, String imei, String key, int subT, int report) {
        UserActionReportHelper.UserActionReportData data = new UserActionReportHelper.UserActionReportData();
        data.url = Constant.HIIDO_URL[0] + Constant.HIIDO_URL_PATH;
        data.postData = "act=useraction&uid=" + uid + "&ver=" + ver + "&imei=" + imei + "&key=" + key
                + "&subt=" + subT + "&value=" + report;
        return data;
    }
}
