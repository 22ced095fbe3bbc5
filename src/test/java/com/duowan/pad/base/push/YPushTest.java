package com.duowan.pad.base.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.duowan.pad.LiveShowApp;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import webservices.WebServices;

/** The push list the app fetches at start: a notice for each app not yet installed, then its download. */
@RunWith(RobolectricTestRunner.class)
public class YPushTest {

    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start().reset();
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        run(2000);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        System.out.println("NOTES " + all.size());
        for (Notification n : all) {
            System.out.println("NOTE " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
        if (!all.isEmpty()) {
            all.get(0).contentIntent.send();
            run(3000);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("STARTED " + started);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("NOTE2 " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
            }
        }
        System.out.println("UPLOADS " + WebServices.start().uploads);
    }
}
