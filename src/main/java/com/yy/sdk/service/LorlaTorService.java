package com.yy.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.yy.sdk.util.Log;

/**
 * Hosts the one YYClient of the process and hands it out to YYGlobals as its binder. Started
 * with CLOCKTICK by SleepyDetector's alarms and with NETWORK_AVAILABLE by YYReceiver.
 */
public class LorlaTorService extends Service {
    private static final String TAG = "lorlator-svc";
    public static final String ACTION_CLOCKTICK = "com.yy.sdk.service.CLOCKTICK";
    public static final String ACTION_NETWORK_AVAILABLE = "com.yy.sdk.service.NETWORK_AVAILABLE";

    private YYClient mClient;

    /**
     * Keeps the service started, not only bound, so the client and its link outlive the app's
     * binding while it stays logged in.
     */
    public static void check(Context ctx) {
        ctx.startService(new Intent(ctx, LorlaTorService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "LorlaTorService created.");
        mClient = new YYClient(this);
        mClient.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mClient;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CLOCKTICK.equals(action)) {
            mClient.sleepDetector().sleepCheck();
        } else if (ACTION_NETWORK_AVAILABLE.equals(action)) {
            mClient.reconnector().reconnectNow();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "LorlaTorService destroyed.");
        mClient.deinit();
        super.onDestroy();
    }
}
