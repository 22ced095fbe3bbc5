/*
 * Gathers what an update check needs and builds its URLs: values from the package manager, short
 * labels for the network and SIM operator, one URL per CDN host for the config or apk, and query
 * and report prefixes chosen by the update service's debug flag, plus a persistent random install
 * id and an MD5 nonce. Most lookups log failures through ULog and fall back to an empty string, a
 * fixed label, null or a default name rather than throwing.
 */
package com.yy.yyappupdate.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.yy.yyappupdate.AppUpdateInfo;
import com.yy.yyappupdate.AppUpdateService;
import com.yy.yyappupdate.log.ULog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

public class UpdateInfoUtil {

    /**
     * Reads the Channel_ID entry from the application's manifest meta-data and returns its
     * toString(), so a numeric value comes back as its decimal text; a null ctx, no meta-data, a
     * missing key or any exception during lookup yields an empty string.
     */
    public static String getMarketChannelID(Context ctx) {
        String channelID = "";
        if (ctx != null) {
            try {
                String pkg_name = ctx.getPackageName();
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(pkg_name, PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    Object obj = appInfo.metaData.get("Channel_ID");
                    if (obj != null) {
                        channelID = obj.toString();
                    } else {
                        ULog.e("cannot find Channel_ID which is null");
                    }
                }
            } catch (Exception e) {
                ULog.e(e.toString());
            }
        }
        return channelID;
    }

    /**
     * Wifi and WiMAX give "wifi"; on mobile, the listed subtypes, LTE included, give "3g" and the
     * older ones give "2g". No active network, another transport type or an unlisted subtype
     * leaves the result empty.
     */
    public static String getNetworkType(Context context) {
        String networkTypeStr = "";
        NetworkInfo netinfo = getActiveNetwork(context);
        if (netinfo != null) {
            int network = netinfo.getType();
            if (network == ConnectivityManager.TYPE_WIFI || network == ConnectivityManager.TYPE_WIMAX) {
                networkTypeStr = "wifi";
            } else if (network == ConnectivityManager.TYPE_MOBILE) {
                int networkType = netinfo.getSubtype();
                if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT || networkType == TelephonyManager.NETWORK_TYPE_UMTS ||
                        networkType == TelephonyManager.NETWORK_TYPE_EHRPD || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                        networkType == TelephonyManager.NETWORK_TYPE_EVDO_A || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                        networkType == TelephonyManager.NETWORK_TYPE_HSDPA || networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                        networkType == TelephonyManager.NETWORK_TYPE_HSPAP || networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                        networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    networkTypeStr = "3g";
                } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_CDMA ||
                        networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_IDEN) {
                    networkTypeStr = "2g";
                }
            }
        }
        return networkTypeStr;
    }

    /**
     * An exception from the connectivity query is logged and reported as no network, which
     * getNetworkType turns into an empty string.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            ULog.e("error on getActiveNetworkInfo, %s", e.toString());
        }
        return null;
    }

    /**
     * Matches the SIM operator code against four fixed codes, two of which share one label; any
     * other code, a null code or no telephony service gives "nosp".
     */
    public static String getCarrierOperator(Context context) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            String operator = phone.getSimOperator();
            if (operator != null) {
                if (operator.equals("46000") || operator.equals("46002")) {
                    return "chinamobile";
                } else if (operator.equals("46001")) {
                    return "chinaunicom";
                } else if (operator.equals("46003")) {
                    return "chinatelecom";
                }
            }
        }
        return "nosp";
    }

    public static String[] getUpdateConfigUrl(AppUpdateInfo infoResult) {
        List<String> mConfigUrlList = infoResult.cdnList;
        if (mConfigUrlList != null && mConfigUrlList.size() >= 1 && infoResult.updateXMLUrl != null) {
            String[] url = new String[mConfigUrlList.size()];

            for (int i = 0; i < url.length; ++i) {
                StringBuilder builder = new StringBuilder();
                builder.append("http://");

                String host = mConfigUrlList.get(i);
                if (host.startsWith("/")) {
                    host = host.substring(1, host.length());
                }
                if (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }
                builder.append(host);
                String path = infoResult.updateXMLUrl;
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                builder.append(path);

                url[i] = builder.toString();
            }
            return url;
        }
        return null;
    }

    public static String[] getDownloadApkUrl(AppUpdateInfo infoResult) {
        List<String> mConfigUrlList = infoResult.cdnList;
        if (mConfigUrlList != null && mConfigUrlList.size() >= 1 && infoResult.apkUrl != null) {
            String[] url = new String[mConfigUrlList.size()];

            for (int i = 0; i < url.length; ++i) {
                StringBuilder builder = new StringBuilder();
                builder.append("http://");
                String host = mConfigUrlList.get(i);
                if (host.startsWith("/")) {
                    host = host.substring(1, host.length());
                }
                if (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }
                builder.append(host);
                String path = infoResult.apkUrl;
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                builder.append(path);
                url[i] = builder.toString();
            }
            return url;
        }
        return null;
    }

    /**
     * Builds apkFilePath + package name + "_" + version + ".apk", with the dots in newVersion
     * turned into underscores; apkFilePath is prepended as is, so it must end in a separator.
     * Example: "/d/", package "p", version "1.2.3" gives "/d/p_1_2_3.apk". If package info can't
     * be read, the default name stands in for the package name.
     */
    public static String getUpdateFilePath(AppUpdateInfo updateInfo, Context ctx) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            if (packageManager != null)
                packageInfo = packageManager
                        .getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ULog.e("Error, getPackageInfo name not found");
        }
        String packageName;
        if(packageInfo != null){
            packageName = packageInfo.packageName;
        }else{
            // 如果为空，则用默认的
            packageName = DEFAULT_APPUPDATE_PACKAGE_NAME;
        }
        String version = updateInfo.newVersion.replace('.', '_');
        return String.format("%s%s_%s.apk", updateInfo.mDetailInfo.apkFilePath, packageName, version);
    }

    private static final String DEFAULT_APPUPDATE_HOST = "http://update-platform.example";
    private static final String DEFAULT_APPUPDATE_PACKAGE_NAME = "yyappupdate";
    /**
     * Debug mode uses the service's debugHost, otherwise the built-in host; the result ends with
     * "?" so callers append query parameters directly.
     */
    public static String getUpdateQueryUrlPrefix() {
        boolean bDebug = AppUpdateService.getInstance().isDebug;
        return bDebug ? (AppUpdateService.getInstance().debugHost + "/check4update?") : (DEFAULT_APPUPDATE_HOST + "/check4update?");
    }

    /**
     * Same host choice as getUpdateQueryUrlPrefix, with the report path.
     */
    public static String getUpdateReportUrlPrefix() {
        boolean bDebug = AppUpdateService.getInstance().isDebug;
        return bDebug ? (AppUpdateService.getInstance().debugHost + "/report?") : (DEFAULT_APPUPDATE_HOST + "/report?");
    }

    /**
     * Form-encodes as UTF-8, so a space becomes "+"; null gives an empty string, and if encoding
     * fails the unencoded text is returned.
     */
    public static String urlEncode(String content) {
        String ret = content;
        if (content != null) {
            try {
                ret = URLEncoder.encode(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                ULog.e(e.toString());
            }
        } else {
            ULog.e("urlEncode content = null, return empty string.");
            ret = "";
        }
        return ret;
    }

    private static final String NONCE_SEED_PATTERN = "pid=%s&sv=%s&t=%s&k=%s";

    /**
     * The nonce is the MD5 of the four fields in the fixed order pid, sv, t, k, so any side
     * checking it must format them identically; a null argument is formatted as the text "null".
     */
    public static String generateNonce(String pid, String sv, String t, String k) {
        String noncePrefix = String.format(NONCE_SEED_PATTERN, pid, sv, t, k);
        return MD5Util.getMD5String(noncePrefix);
    }

    public static boolean isStringEmptyOrNull(String str) {
        boolean ret = true;
        if (str != null && str.length() > 0) {
            ret = false;
        }
        return ret;
    }

    private static final String PREF_UNIQUE_ID = "pref_unique_id";
    /**
     * When no stored id is found, a random UUID is generated and saved, so later calls return the
     * same id until the preferences are cleared.
     */
    public static String getUpdateUniqueId(Context ctx) {
        UpdatePreferences orxSettings = new UpdatePreferences(ctx);
        String uniqueId = orxSettings.get(PREF_UNIQUE_ID);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            orxSettings.beginEdit().putString(PREF_UNIQUE_ID, uniqueId).endEdit();
        }
        return uniqueId;
    }

    /**
     * Returns the installed versionName, or an empty string when package info can't be read.
     */
    public static String getLocalVersion(Context mContext) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager != null)
                packageInfo = packageManager
                        .getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ULog.e("Error, getPackageInfo name not found");
        }
        String version = "";
        if(packageInfo != null){
            version = packageInfo.versionName;
        }
        return version;
    }

    /**
     * Valid means exactly three non-empty dot-separated parts; digits aren't checked, so "a.b.c"
     * passes. "1.2.3" is valid, "1..3" fails on the empty middle part, and "1.2." fails because
     * split drops the trailing empty part, leaving two. version must not be null.
     */
    public static boolean checkVersionValid(String version) {
        boolean valid = false;
        String[] versionArray = version.split("\\.");
        if (versionArray.length == 3 && !isStringEmptyOrNull(versionArray[0]) && !isStringEmptyOrNull
                (versionArray[1]) && !isStringEmptyOrNull(versionArray[2])) {
            valid = true;
        }
        return valid;
    }
}
