/*
 * Feeds two system messages to ChannelInformModule and expects only the first to become an inform.
 * That inform's activity name is fetched from the web services, its channel id comes from the
 * message, and the unread count rises by one. The shared inform list and unread count are reset
 * first, because they live in static Properties.
 */
package com.duowan.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.ark.app.BaseApp;
import com.duowan.sdk.def.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** An inform notice fetches its activity from the stand-in; other system messages are ignored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelInformModuleTest {

    @Test
    public void onlyInformNoticesAddAnUnreadInform() throws Exception {
        WebServices.start().reset();
        BaseApp.gContext = RuntimeEnvironment.getApplication();
        ChannelInformModule module = new ChannelInformModule();
        Properties.informs.clear();
        Properties.unreadInformsCount.set(0);

        // The two calls differ in their second argument and their aid; only the first must add an
        // inform, with that argument as its channel id.
        module.onSystemMsgInfo(7, 2001, 0, 2, 0, "<msg><aid>9001</aid></msg>");
        module.onSystemMsgInfo(7, 2000, 0, 2, 0, "<msg><aid>9002</aid></msg>");
        // Polls up to 200 times at 25 ms until the fetched inform arrives.
        for (int i = 0; i < 200 && Properties.informs.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra wait gives any second inform time to arrive, so the size check can show that
        // none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Properties.informs.size());
        assertEquals("Cup Semi-final", Properties.informs.get(0).name);
        assertEquals(2001L, Properties.informs.get(0).channelId);
        assertEquals(1, (int) Properties.unreadInformsCount.get());
    }
}
