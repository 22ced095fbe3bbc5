package com.yy.sdk.sleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * In sleep (push) mode the linkd connection is kept up by an alarm that wakes the SDK's service
 * every KEEP_ALIVE_INTERV with the KEEPALIVE action; the service then sends a sleep ping.
 */
public class KeepAliveUtil {
    public static final String ACTION_KEEPALIVE = "com.yy.sdk.service.KEEPALIVE";
    public static final long KEEP_ALIVE_INTERV = 4 * 60 * 1000;

    private static PendingIntent intent(Context ctx) {
        Intent i = new Intent(ACTION_KEEPALIVE);
        i.setClassName(ctx, "com.yy.sdk.service.LorlaTorService");
        return PendingIntent.getService(ctx, 1, i, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void startKeepAlives(Context ctx) {
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = intent(ctx);
        mgr.cancel(pi);
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERV, KEEP_ALIVE_INTERV, pi);
    }

    public static void stopKeepAlives(Context ctx) {
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(intent(ctx));
    }
}
