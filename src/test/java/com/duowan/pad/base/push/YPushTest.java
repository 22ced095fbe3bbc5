package com.duowan.pad.base.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.duowan.pad.R;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservices.WebServices;

/** The push list that the app fetches at start: a notice for each app not installed yet, then its download. */
@RunWith(RobolectricTestRunner.class)
public class YPushTest {

    private static List<Notification> notices(NotificationManager manager, int count) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(manager).getAllNotifications().size() >= count) {
                break;
            }
            Thread.sleep(20);
        }
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aPushForAnAppNotInstalledIsShownAndItsTapDownloadsTheApp() throws Exception {
        WebServices.start();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the list offers two apps: this one, which is installed, and the companion tools
        List<Notification> shown = notices(manager, 2);
        assertEquals(1, shown.size());
        assertEquals("Tools", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Get the companion tools", shadowOf(shown.get(0)).getContentText().toString());

        shown.get(0).contentIntent.send();
        Intent install = null;
        Notification downloading = null;
        for (int i = 0; i < 150 && install == null; i++) {
            Thread.sleep(20);
            // a task at a time, so that the download's notice is seen between its start and its end
            while (install == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                downloading = downloading != null ? downloading : shadowOf(manager).getNotification(2);
                install = shadowOf(app).getNextStartedActivity();
            }
        }
        assertNotNull(downloading);
        assertEquals(app.getString(R.string.file_downloading), shadowOf(downloading).getContentText().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/tools.apk"));
        try (InputStream served = WebServices.class.getResourceAsStream("/webservices/liveshow.apk")) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(Paths.get(install.getData().getPath())));
        }

        // a list of a version already seen shows nothing again
        manager.cancelAll();
        YPush.start(app);
        assertEquals(0, notices(manager, 1).size());
    }
}
