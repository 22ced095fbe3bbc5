/*
 * Checks EventNotifyCenter, which keeps receivers per source class and calls their
 * MessageHandler-marked methods for a message id, passing along the notify arguments. A plain
 * object is called at once on the notifying thread. A CallbackHandler bound to the main looper
 * gets its call only when that looper runs. Notifying under another source class reaches neither
 * receiver, and receivers that have been removed hear nothing.
 */
package com.duowan.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventNotifyCenterTest {

    /**
     * Empty class used only as a source key.
     */
    private static class Source {
    }

    @Test
    public void deliversToTheMarkedMethodOfEachReceiverOfTheSource() {
        final List<String> heard = new ArrayList<String>();
        Object plain = new Object() {
            @EventNotifyCenter.MessageHandler(message = 7)
            public void onSeven(String text, int n) {
                heard.add("plain " + text + n);
            }

            @EventNotifyCenter.MessageHandler(message = 8)
            public void onEight() {
                heard.add("eight");
            }
        };
        CallbackHandler onMain = new CallbackHandler(Looper.getMainLooper()) {
            @EventNotifyCenter.MessageHandler(message = 7)
            public void onSeven(String text, int n) {
                heard.add("main " + text + n);
            }
        };
        EventNotifyCenter.add(Source.class, plain);
        EventNotifyCenter.add(Source.class, onMain);

        EventNotifyCenter.notifyEvent(Source.class, 7, "x", 1);
        // Same message id, but under Object.class, for which no receiver was added.
        EventNotifyCenter.notifyEvent(Object.class, 7, "other source", 0);
        // Only the plain receiver has run so far; the handler's call is still queued on the main
        // looper.
        assertEquals("[plain x1]", heard.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[plain x1, main x1]", heard.toString());

        EventNotifyCenter.remove(plain);
        EventNotifyCenter.remove(onMain);
        // Message 8 would reach onEight if plain were still registered, yet the size stays at 2.
        EventNotifyCenter.notifyEvent(Source.class, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }
}
