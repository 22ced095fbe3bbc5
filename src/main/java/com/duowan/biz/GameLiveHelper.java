/*
 * Bridges to a separate companion app. It checks whether that app is installed at version 1.2.1 or
 * newer, launches its channel screen with the channel ids and optional login data as intent
 * extras, and downloads and installs its APK. A single shared instance backs all the static entry
 * points. A download runs on a worker thread and posts START, IN_PROGRESS, END or ERROR messages
 * to a Handler on the calling thread, which forwards them to the listener. Each download has its
 * own running flag, held in mRunning, and stopDownload clears it to end the read loop and silence
 * further callbacks.
 */
package com.duowan.biz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameLiveHelper {
    public static final int RESULT_CODE = 0x1631E;
    /**
     * Request code passed to startActivityForResult when joining from an Activity, so that
     * activity can match the result in onActivityResult.
     */
    public static final int REQUEST_CODE = 0x1631E;
    /**
     * Five seconds in milliseconds; it applies only to connecting, since no read timeout is set.
     */
    public static final int CONNECT_TIME_OUT = (int) TimeUnit.SECONDS.toMillis(5);

    /**
     * Intent extra names under which enterGameLive puts the GameLiveInfo fields.
     */
    public static final String KEY_SID = "sid";
    public static final String KEY_SUB_SID = "sub_sid";
    public static final String KEY_SNAPSHOT = "snapshot";
    public static final String KEY_GAME_ID = "game_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";

    /**
     * Created eagerly at class load; every static method delegates to it, so its mRunning field is
     * shared by all callers.
     */
    private static GameLiveHelper mInstance = new GameLiveHelper();

    private final String PACKAGE_NAME = "com.duowan.kiwi";
    private final String CHANNEL_NAME = "com.duowan.kiwi.channelpage.ChannelPage";
    private final String APK_URL = "http://download.example/apk/live.apk";
    private final String APK_NAME = "live.apk";

    /**
     * Lowest accepted installed version as major, minor, patch; packageIsExist compares it part by
     * part.
     */
    private final int[] MIN_VERSION = new int[]{1, 2, 1};

    /**
     * Message codes from the download thread to the Handler: arg1 carries bytes read so far, arg2
     * the content length, and obj the file or the exception.
     */
    private final int MSG_START = 0;
    private final int MSG_IN_PROGRESS = 1;
    private final int MSG_END = 2;
    private final int MSG_ERROR = 3;

    /**
     * Running flag of the most recent download; each download replaces it with a fresh flag, so
     * stopDownload affects only the latest one.
     */
    private AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * Data for joining a channel. The constructor sets only sid and subSid; the other fields stay
     * null or zero unless the caller fills them, and they are sent as extras either way.
     */
    public static class GameLiveInfo {
        public long sid;
        public long subSid;
        public String snapshot;
        public int gameID;
        public String username;
        public String password;

        public GameLiveInfo(long sid, long subSid) {
            this.sid = sid;
            this.subSid = subSid;
        }
    }

    public interface OnJoinChannelListener {
        public void onStartActivity();
        public void onInexistence();
    }

    public static interface OnDownloadListener {
        public void onStart();
        public void onProgress(int progress, int total);
        public void onEnd(File file);
        public void onError(Exception e);
    }

    public static boolean appExist(Context context) {
        return mInstance.packageIsExist(context);
    }

    public static void joinChannel(Context context, long sid, long subSid) {
        joinChannel(context, new GameLiveInfo(sid, subSid));

    }

    public static void joinChannel(Context context, GameLiveInfo live) {
        mInstance.enterGameLive(context, live);
    }

    public static void download(Context context, OnDownloadListener listener) {
        mInstance.downloadGameLive(context, listener);
    }

    public static void stopDownload() {
        mInstance.mRunning.set(false);
    }

    public static void install(Context context, File apk) {
        mInstance.pInstall(context, apk);
    }

    /**
     * Targets the channel activity by explicit component. An Activity context uses
     * startActivityForResult so the result returns to it; any other context uses startActivity. If
     * the package is absent, the start call throws ActivityNotFoundException, so callers can check
     * appExist first.
     */
    private void enterGameLive(Context context, GameLiveInfo info) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(PACKAGE_NAME, CHANNEL_NAME);
        intent.setComponent(comp);
        intent.putExtra(KEY_SID, info.sid);
        intent.putExtra(KEY_SUB_SID, info.subSid);
        intent.putExtra(KEY_SNAPSHOT, info.snapshot);
        intent.putExtra(KEY_GAME_ID, info.gameID);
        intent.putExtra(KEY_USERNAME, info.username);
        intent.putExtra(KEY_PASSWORD, info.password);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    private boolean packageIsExist(Context context) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo packInfo = pm.getPackageInfo(PACKAGE_NAME, 0);

                // The version name needs at least three dot-separated numeric parts. For example,
                // "1.3.0" passes because minor 3 > 2, while "1.2.0" fails because patch 0 < 1. Any
                // exception (missing package, fewer parts, or a non-numeric part) leaves result
                // false.
                String[] versions = packInfo.versionName.split("\\.");
                int major = Integer.valueOf(versions[0]);
                int minor = Integer.valueOf(versions[1]);
                int patch = Integer.valueOf(versions[2]);
                // compare as a version number, most significant part first
                result = major > MIN_VERSION[0]
                        || (major == MIN_VERSION[0] && (minor > MIN_VERSION[1]
                        || (minor == MIN_VERSION[1] && patch >= MIN_VERSION[2])));
            }
        } catch (Exception e) {
        }
        return result;
    }

    @SuppressLint("HandlerLeak")
    private void downloadGameLive(Context context, final OnDownloadListener listener) {
        // A new flag per download, published in mRunning before DownloadGameLive is built, because
        // that class copies mRunning in its field initializer; reversing the order would bind the
        // worker to the previous download's flag.
        final AtomicBoolean running = new AtomicBoolean(true);
        mRunning = running;
        // onStart is called synchronously on the caller's thread, before any network work.
        if (listener != null) listener.onStart();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread; listener callbacks then run there.
        // Messages arriving after the flag is cleared are dropped.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!running.get() || listener == null) return;
                switch (msg.what) {
                    case MSG_START:
                        listener.onProgress(0, msg.arg2);
                        break;
                    case MSG_IN_PROGRESS:
                        listener.onProgress(msg.arg1, msg.arg2);
                        break;
                    case MSG_END:
                        listener.onEnd((File) msg.obj);
                        break;
                    case MSG_ERROR:
                        listener.onError((Exception) msg.obj);
                        break;
                }
            }
        };

        // Starts the worker. The file goes to the app-specific external files directory and
        // replaces any earlier download with the same name.
        ExecutorService thread = Executors.newCachedThreadPool();
        thread.execute(new DownloadGameLive(new File(context.getExternalFilesDir(null), APK_NAME), handler));
    }

    /**
     * Hands the file to the system package installer through ACTION_VIEW with the APK MIME type.
     */
    private void pInstall(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private class DownloadGameLive implements Runnable {
        private File mFile;
        private Handler mHandler;
        /**
         * Captures the flag current at construction, so later downloads that replace mRunning do
         * not affect this one.
         */
        private final AtomicBoolean mActive = mRunning;

        public DownloadGameLive(File file, Handler handler) {
            mFile = file;
            mHandler = handler;
        }

        @Override
        public void run() {
            // Any failure, including connection or write errors, becomes an ERROR message; it
            // reaches the listener only if the flag is still set.
            try {
                download();
            } catch (Exception e) {
                mHandler.obtainMessage(MSG_ERROR, e).sendToTarget();
            }
        }

        private void download() throws IOException {
            URL url = new URL(APK_URL);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            InputStream inputStream = null;
            FileOutputStream buffer = null;
            boolean running;
            try {
                urlConn.setConnectTimeout(CONNECT_TIME_OUT);
                inputStream = urlConn.getInputStream();
                // This is -1 when the server sends no length, so listeners may receive a negative
                // total.
                int contentLength = urlConn.getContentLength();
                // START is sent even if the download was already stopped; the Handler then drops
                // it.
                mHandler.obtainMessage(MSG_START, 0, contentLength).sendToTarget();

                // Opens and truncates the target file before the flag is checked, so a download
                // stopped at this point leaves an empty file.
                buffer = new FileOutputStream(mFile);
                running = mActive.get();
                if (running) {
                    if (inputStream != null) {
                        byte[] tmp = new byte[4096];
                        int l;
                        int count = 0;
                        // The flag is checked before every read, so a stop takes effect within one
                        // 4096-byte chunk. count is cumulative: with full reads, a 10000-byte file
                        // reports 4096, 8192, then 10000.
                        while (((running = mActive.get()) == true)
                                && ((l = inputStream.read(tmp)) != -1)) {
                            count += l;
                            buffer.write(tmp, 0, l);
                            mHandler.obtainMessage(MSG_IN_PROGRESS, count, contentLength).sendToTarget();
                        }
                        buffer.flush();
                    }
                }
            } finally {
                // Nested finally blocks close the input, then the output, then disconnect; each
                // step runs even if an earlier close throws.
                try {
                    if (inputStream != null) inputStream.close();
                } finally {
                    try {
                        if (buffer != null) buffer.close();
                    } finally {
                        urlConn.disconnect();
                    }
                }
            }
            // END is sent only when the loop reached end of stream and no stop arrived meanwhile;
            // a stopped download sends neither END nor ERROR.
            if (running && mActive.get()) {
                mHandler.obtainMessage(MSG_END, mFile).sendToTarget();
            }
        }

    }
}
