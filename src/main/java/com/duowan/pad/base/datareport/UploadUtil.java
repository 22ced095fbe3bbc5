/*
 * Sends a one-off device information report. doSend checks the network and reads the uid and login
 * mode on the calling thread, then posts a task that builds the URL with buildUri and issues a GET
 * through reallySend. The URL carries the uid, manufacturer and model, a tpp code for the login
 * kind, the IMEI, an MD5 key over act and time, and the app version.
 */
package com.duowan.pad.base.datareport;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.duowan.Ln;
import com.duowan.ark.util.Utils;
import com.duowan.ark.util.Ver;
import com.duowan.ark.util.VersionUtil;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.service.NormalTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadUtil {

    /**
     * Returns null only when HIIDO_URL is empty. uid must be non-null because toString is called
     * on it.
     */
    private static String buildUri(Context context, Integer uid, int tpp) {

        if (Constant.HIIDO_URL.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        String baseuri = Constant.HIIDO_URL[0];
        sb.append(baseuri + Constant.HIIDO_URL_PATH + "?act=" + Constant.ACT_INFO);
        sb.append(Constant.UID + uid.toString());

        // Manufacturer and model are free text, so they are URL-encoded as UTF-8; the other values
        // are appended as they are.
        sb.append(Constant.SJP + urlEncode(Build.MANUFACTURER));
        sb.append(Constant.SJM + urlEncode(Build.MODEL));

        //TODO: get network type
        sb.append(Constant.NTM + "3gwap");
        sb.append(Constant.TPP + tpp);

        sb.append(Constant.IMEI + Utils.getImei(context));
        // for android
        sb.append(Constant.SYS + "2");

        String epoch = epochTime();
        // Same signing scheme as the heartbeat, but with act padyyinfo: MD5 of act, epoch seconds
        // and HIIDO_MAGIC_STRING.
        String key = Constant.ACT_INFO + epoch + Constant.HIIDO_MAGIC_STRING;
        key = Utils.md5(key);
        sb.append(Constant.KEY + key);
        sb.append(Constant.TIME + epoch);

        Ver vers = VersionUtil.getLocalVer(context);
        String ver = vers.toString();
        sb.append(Constant.VER + ver);

        return sb.toString();

    }

    /**
     * Returns an empty string if the encoding is unsupported. UTF-8 is a charset every Java
     * platform must support.
     */
    private static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String epochTime() {
        return (Long.valueOf(System.currentTimeMillis() / 1000)).toString();
    }

    /**
     * 发送消息
     *
     * @return 网络不可用时返回 false
     */
    public static boolean doSend(final Context context) {

        if (!Ln.isNetworkAvailable())
            return false;

        final Integer uid = Properties.uid.get();

        // tpp is 3 by default and 5 when the login mode is LM_UserLogin.
        int tppType = 3;
        if (Properties.loginMode.get() == LoginModule.LoginMode.LM_UserLogin)
            tppType = 5;

        // Copied into a final local so the anonymous task can capture it.
        final int reportTpp = tppType;
        try {
            NormalTask task = new NormalTask("data report task") {
                @Override
                public void doRun() {
                    String url = UploadUtil.buildUri(context, uid, reportTpp);
                    Log.d("MyData", "MyData stat sad send " + url);
                    // A null URL, which happens only when no server address exists, skips the
                    // request.
                    if (url != null)
                        reallySend(url);
                }
            };
            Ln.post(task);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // true means only that the network looked available and posting was attempted; delivery is
        // not confirmed.
        return true;
    }

    /**
     * Blocking GET on the posted task's thread. Exceptions are printed, and the connection manager
     * is shut down on every path.
     */
    private static void reallySend(String url) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);// 执行http get
            response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
