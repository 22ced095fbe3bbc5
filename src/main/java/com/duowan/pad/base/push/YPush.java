/*
 * Fetches a JSON push list over HTTP and turns each new "apk" entry into a system notification,
 * then acts on the notification when it is tapped. start() compares the server's version number
 * with the one kept in the "push" SharedPreferences, and only a higher version causes the entries
 * to be read. Each entry goes through pushRecived and doWithApkPush, which skip packages already
 * installed and pack the entry's fields into a Bundle for sendNotification. Tapping the
 * notification broadcasts that Bundle back; onReceive reads it and passes the download URL, MD5
 * and names to AutoDownLoadInstall.
 */
package com.duowan.pad.base.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.duowan.Ln;
import com.duowan.ark.app.Constant;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YPush extends BroadcastReceiver {
    /**
     * Debug builds (Constant.debuggable) request the same path with "_debug" appended, so they
     * read a separate push list.
     */
    private static final String URL = "http://dl.example/mobile/app-android/push"
            + (Constant.debuggable ? "_debug" : "");

    // push的json数据
    private static final String KEY_PUSH = "push";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    // 信息包里的数据
    private static final String ACTION = "com.duowan.pad.PUSH";

    // 当操作类型为apk时
    private static final String TYPE_APK = "apk";
    /**
     * Bundle and JSON keys for an apk entry: package, title, message and url are required, while
     * name, apkName and md5 are copied only when present.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_URL = "url";
    private static final String KEY_APK_NAME = "apkName";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_MSG_ID = "msgId";

    /**
     * The context argument is not read; the fetch runs through the private start(), wrapped in a
     * Runnable and handed to Ln.post.
     */
    public static void start(final Context context) {
        Ln.post(new Runnable() {
            public void run() {
                YPush.start();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reached when the notification built in sendNotification is tapped, since its
        // PendingIntent broadcasts an ACTION intent whose extras are the Bundle built in
        // doWithApkPush.
        notificationOpen(intent.getExtras());
    }

    /**
     * Uses LiveShowApp.gContext rather than a passed context. A response without an int "version"
     * or without a "push" array throws JSONException, which is caught, and nothing is shown.
     */
    private static void start() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(URL, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SharedPreferences sp = LiveShowApp.gContext.getSharedPreferences(KEY_PUSH, 0);
                    int localVersion = sp.getInt(KEY_VERSION, 0);
                    int version = response.getInt(KEY_VERSION);
                    // Example: stored 3 and server 5 shows every entry and stores 5; a second
                    // fetch that still returns 5 shows nothing. A missing stored value counts as
                    // 0.
                    if (localVersion < version) {
                        // The new version is committed before the entries are parsed, so an entry
                        // that fails below is not tried again on a later fetch of the same
                        // version.
                        sp.edit().putInt(KEY_VERSION, version).commit();
                        JSONArray pushs = response.getJSONArray(KEY_PUSH);
                        int length = pushs.length();
                        for (int i = 0; i < length; i++) {
                            // Each entry has its own try, so one malformed entry is skipped and
                            // the remaining entries are still shown.
                            try {
                                JSONObject item = pushs.getJSONObject(i);
                                pushRecived(item, null);
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Only the "apk" type is handled; entries of any other type are dropped. A missing "type" key
     * throws JSONException, which the caller's per-entry catch swallows.
     */
    private static void pushRecived(JSONObject object, String msgId) throws JSONException {
        String type = object.getString(KEY_TYPE);
        if ((type != null) && type.equals(TYPE_APK)) {
            doWithApkPush(object, msgId);
        }
    }

    private static void doWithApkPush(JSONObject object, String msgId) throws JSONException {
        // 获取apk包名
        String packageName = object.getString(KEY_PACKAGE);
        // 通过apk包名判断本地是否已经安装了当前应用
        if (!packageIsExist(packageName)) {
            // getString throws on a missing title, message or url, so the entry then produces no
            // notification.
            String title = object.getString(KEY_TITLE);
            String message = object.getString(KEY_MESSAGE);
            Bundle contentBundle = new Bundle();
            contentBundle.putString(KEY_TYPE, TYPE_APK);
            contentBundle.putString(KEY_PACKAGE, object.getString(KEY_PACKAGE));
            contentBundle.putString(KEY_URL, object.getString(KEY_URL));
            if (object.has(KEY_MD5)) {
                contentBundle.putString(KEY_MD5, object.getString(KEY_MD5));
            }
            if (object.has(KEY_APK_NAME)) {
                contentBundle.putString(KEY_APK_NAME, object.getString(KEY_APK_NAME));
            }
            if (object.has(KEY_NAME)) {
                contentBundle.putString(KEY_NAME, object.getString(KEY_NAME));
            }
            // Included only when non-empty; start() always passes null here, so this key is set
            // only by other callers.
            if (!TextUtils.isEmpty(msgId)) {
                contentBundle.putString(KEY_MSG_ID, msgId);
            }
            sendNotification(title, message, contentBundle);
        }
    }

    private static void sendNotification(String title, String message, Bundle bundle) {
        Context c = LiveShowApp.gContext;
        Intent intent = new Intent(ACTION);
        intent.putExtras(bundle);
        // The package name's hash serves as both the PendingIntent request code and the
        // notification id. A second push for the same package therefore replaces the earlier
        // notification rather than adding another.
        int id = bundle.getString(KEY_PACKAGE).hashCode();
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so the
        // tap delivers the newest Bundle's extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(c, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.app_icon)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, which
     * leaves result false.
     */
    private static boolean packageIsExist(String packageName) {
        boolean result = false;
        try {
            LiveShowApp.gContext.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * A null bundle or one without "type" falls through harmlessly, because TYPE_APK.equals also
     * returns false for a null type.
     */
    private void notificationOpen(Bundle bundle) {
        String type = "";
        if (bundle != null) {
            type = bundle.getString(KEY_TYPE);
        }
        if (TYPE_APK.equals(type)) {
            doWithApkNotification(bundle);
        }
    }

    private void doWithApkNotification(Bundle bundle) {
        String url = bundle.getString(KEY_URL);
        String apkName = bundle.getString(KEY_APK_NAME);
        if (TextUtils.isEmpty(apkName)) {
            // Without an apkName, the last path segment of the URL is used, e.g. "a/b/app.apk"
            // gives "app.apk". The url must be present, or substring on null throws.
            apkName = url.substring(url.lastIndexOf("/") + 1);
        }
        String md5 = bundle.getString(KEY_MD5);
        // The display name falls back to the file name when the push gave none.
        CharSequence name = bundle.getString(KEY_NAME);
        if (TextUtils.isEmpty(name)) {
            name = apkName;
        }
        // Example: apkName "app.apk" gives "/apk/app.apk", which is passed to AutoDownLoadInstall
        // together with the md5, which may be null.
        String filePath = "/apk/" + apkName;
        AutoDownLoadInstall.start(filePath, md5, url, 2,
                R.drawable.app_icon, name, null);

    }

}
