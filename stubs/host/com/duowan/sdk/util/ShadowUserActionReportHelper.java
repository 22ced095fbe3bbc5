/*
 * Plain stand-in for the native part of the user-action statistics report (a library of the
 * app's maker that can't be had): a Robolectric shadow of UserActionReportHelper.getReportData,
 * registered in robolectric.properties. It gives a report with no address, so nothing is sent.
 */
package com.duowan.sdk.util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UserActionReportHelper.class)
public class ShadowUserActionReportHelper {

    @Implementation
    protected static Object getReportData(int uid, String ver, String imei, String key, int subT, int report) {
        return new UserActionReportHelper.UserActionReportData();
    }
}
