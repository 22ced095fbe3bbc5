/*
 * Collects viewing counters and sends them every fifteen minutes as a GET request, together with
 * device and channel identity. The singleton's constructor schedules SendReportTask on a Handler
 * created on the calling thread, so the first getInstance call must come from a thread with a
 * Looper. Callers add to counters through put. Each run builds a URL, appends and zeroes every
 * counter under the map's lock, hands the URL to a DoSendTask thread, then reschedules itself. The
 * AppTerminate event triggers one extra, immediate run.
 */
package com.duowan.pad.base.datareport;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.def.Event;
import com.duowan.ark.util.Utils;
import com.duowan.ark.util.VersionUtil;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 整体的统计心跳包, 15分钟发送一次的数据
 */
public final class HeartBeatUtil {

    private static HeartBeatUtil sInstance;
    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final long DELAY_TIME = 15 * 60 * 1000;

    /**
     * A single task instance, so removeCallbacks in onAppTerminate can find and drop the pending
     * post.
     */
    private SendReportTask mSendTask = new SendReportTask();
    private Handler mHandler;

    private HeartBeatUtil() {
        mHandler = new Handler();
        mHandler.postDelayed(mSendTask, DELAY_TIME);

        //watch app terminate events
        Event.AppTerminate.connect(this, "onAppTerminate");
    }

    /**
     * Builds the fixed part of the heartbeat URL and returns null only when HIIDO_URL is empty.
     * uid must be non-null because toString is called on it.
     */
    private static String buildUri(Context context, Integer uid, int sid,
                                   int subsid) {

        if (Constant.HIIDO_URL.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        String baseuri = Constant.HIIDO_URL[0];
        sb.append(baseuri + Constant.HIIDO_URL_PATH + "?act=" + Constant.ACT_HEARTBEAT);
        sb.append(Constant.IMEI + Utils.getImei(context));

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wm.getConnectionInfo().getMacAddress();
        sb.append(Constant.MAC + mac);

        String epoch = epochTime();
        // Signature: MD5 of act + epoch seconds + HIIDO_MAGIC_STRING. For example, act "padyydo"
        // and epoch "1000" hash "padyydo1000" followed by the magic string, and "1000" is also
        // sent as time.
        String key = Constant.ACT_HEARTBEAT + epoch + Constant.HIIDO_MAGIC_STRING;
        key = Utils.md5(key);
        sb.append(Constant.KEY + key);
        sb.append(Constant.TIME + epoch);
        sb.append(Constant.UID + uid.toString());
        // for android
        sb.append(Constant.SYS + "2");

        sb.append(Constant.VER + VersionUtil.getLocalVer(context).toString());

        sb.append(Constant.SID + sid);
        // 子频道 ID  subchannel sub sid
        sb.append(Constant.SIDSUB + subsid);
        // templeate
        sb.append(Constant.TEMPID + "0");
        // These fields have fixed values. The data that changes per send comes from the arguments,
        // the clock, and the counters that SendReportTask appends afterwards.
        sb.append(Constant.SCP + "0");
        sb.append(Constant.SGP + "0");
        sb.append(Constant.STH + "2");
        // 频道类型
        sb.append(Constant.STP + Constant.CHANNEL_STP_VIDEO);
        // 观看模式
        sb.append(Constant.MODE + "0");
        sb.append(Constant.SSN + "0");
        sb.append(Constant.SST + "0");
        sb.append(Constant.MSG + "0");
        sb.append(Constant.GMSG + "0");
        sb.append(Constant.IMSN + "0");
        sb.append(Constant.IMST + "0");
        sb.append(Constant.IMPPS + "0");
        sb.append(Constant.IMPPV + "0");
        sb.append(Constant.IMPN + "0");

        return sb.toString();
    }

    /**
     * Lazily creates the singleton. It is synchronized so that concurrent first calls build only
     * one instance, and with it only one scheduled task.
     */
    public static synchronized HeartBeatUtil getInstance() {
        if (sInstance == null) {
            sInstance = new HeartBeatUtil();
        }
        return sInstance;
    }

    /**
     * Drops the pending delayed run and posts one to run at once, so counters gathered since the
     * last send are flushed. That run reschedules itself like any other.
     */
    public void onAppTerminate() {
        this.mHandler.removeCallbacks(mSendTask);
        this.mHandler.post(mSendTask);
    }

    /**
     * Adds value to the counter under key. The key must be one of the seeded keys (VT, SIN, SMN):
     * for an unknown key, get returns null and unboxing it throws NullPointerException.
     */
    public void put(String key, int value) {
        mSendTask.put(key, value);
    }


    private static String epochTime() {
        // Whole seconds since the epoch; for example, 1234567 ms becomes "1234".
        return (Long.valueOf(System.currentTimeMillis() / 1000)).toString();
    }


    /**
     * 发送数据统计信息的任务
     */
    private class SendReportTask implements Runnable {

        /**
         * Counter values keyed by the URL prefix they are sent with, so run can append key + value
         * directly. Access is guarded by synchronizing on the map itself, and the map is seeded
         * with zeros so put always finds a value.
         */
        private HashMap<String, Integer> mHashMap = null;

        public SendReportTask() {
            mHashMap = new HashMap<String, Integer>();
            mHashMap.put(Constant.VT, 0);
            mHashMap.put(Constant.SIN, 0);
            mHashMap.put(Constant.SMN, 0);
        }


        public void put(String key, int value) {
            synchronized (mHashMap) {
                int cv = mHashMap.get(key);
                mHashMap.put(key, cv + value);
            }
        }


        @Override
        public void run() {
            // When the network is unavailable nothing is sent and counters keep accumulating.
            // Either way the run ends by posting itself again after DELAY_TIME.
            if (Ln.isNetworkAvailable()) {
                // Assumes the channel ids and uid are set, since intValue and unboxing throw on
                // null.
                int subSid = Properties.channelSubSid.get().intValue();
                int topSid = Properties.channelTopSid.get().intValue();
                int uid = Properties.uid.get();

                synchronized (mHashMap) {
                    Iterator iter = mHashMap.entrySet().iterator();
                    // 获取uri
                    StringBuilder url = new StringBuilder(HeartBeatUtil.buildUri(BaseApp.gContext,
                            uid, topSid, subSid));
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String key = (String) entry.getKey();
                        Integer value = (Integer) entry.getValue();
                        url.append(key + value);
                        // Putting a new value for an existing key is not a structural change to a
                        // HashMap, so the iterator stays valid. Each counter therefore reports
                        // only what was added since the previous send.
                        mHashMap.put(key, 0);
                    }
                    DoSendTask task = new DoSendTask(url.toString());
                    // The request runs on its own thread so network I/O never blocks the Handler's
                    // thread.
                    task.start();
                }
            }

            // reset
            mHandler.postDelayed(mSendTask, DELAY_TIME);
        }
    }

    /**
     * One-shot worker thread that issues the GET and ignores the response body; exceptions are
     * only logged.
     */
    private class DoSendTask extends Thread {
        private String mUrl;

        public DoSendTask(String url) {
            this.mUrl = url;
        }

        @Override
        public void run() {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(mUrl);
                HttpResponse response = client.execute(get);
                int reponseCode = response.getStatusLine().getStatusCode();
                if (reponseCode == HttpStatus.SC_OK) {
                    Log.d("report", "success");
                }
            } catch (Exception e) {
                Logger.debug(this, e.toString());
            } finally {
                // Shuts down the connection manager on every path, so each thread releases its
                // connections.
                client.getConnectionManager().shutdown();
            }
        }
    }
}
