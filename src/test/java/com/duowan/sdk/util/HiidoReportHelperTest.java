/*
 * Checks that a stay in a channel is counted only when the channel is left. After 90 simulated
 * seconds in a channel nothing is logged; quitting logs three counts under the statistics tag, and
 * app termination uploads a user-action record with the stay. run advances the main looper's clock
 * and then drains work posted from other threads; logs reads what ShadowLog captured for a tag.
 */
package com.duowan.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.sdk.def.E_Interface_Biz;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import webservices.WebServices;

/** The stay in a channel, reported to the statistics SDKs and the user-action report when it ends. */
@RunWith(RobolectricTestRunner.class)
public class HiidoReportHelperTest {

    /**
     * idleFor moves the looper's fake clock, which is how 90 seconds pass at once; the 25 rounds
     * of 20 ms sleeps then pick up tasks posted from background threads.
     */
    private static void run(Duration clock) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(clock);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void aChannelStayIsReportedWhenTheChannelIsLeft() throws Exception {
        WebServices services = WebServices.start();
        Ln.call(E_Interface_Biz.E_userLogin, "alice", "secret1");
        run(Duration.ofSeconds(1));
        // Reset only after login has settled, so the upload checked at the end comes from the
        // channel stay.
        services.reset();
        long uid = Ln.getUid();

        Ln.call(E_Interface_Biz.E_joinChannel, 5000L, 0L, true, false);
        run(Duration.ofSeconds(90));
        // Still in the channel: no stay time has been counted yet.
        assertEquals(0, logs("HiidoSDK").stream().filter(m -> m.contains("channel-staytime")).count());
        Ln.call(E_Interface_Biz.E_quitChannel);
        run(Duration.ZERO);
        List<String> hiido = logs("HiidoSDK");
        // A signed-in user gets the general and the login counts of 90.0 seconds, but not the
        // anonymous one.
        assertTrue(hiido.toString(), hiido.contains("count: " + uid + " channel-staytime 90.0 null")
                && hiido.contains("count: " + uid + " channel-staytime-login 90.0 null")
                && !hiido.contains("count: " + uid + " channel-staytime-anonymouslogin 90.0 null"));

        // Termination is what sends the user-action record; its value of 90 matches the stay in
        // seconds.
        Event.AppTerminate.send();
        run(Duration.ZERO);
        assertTrue(services.uploads.toString(), services.uploads.toString().contains("key=0x10000789&subt=4&value=90"));
    }
}
