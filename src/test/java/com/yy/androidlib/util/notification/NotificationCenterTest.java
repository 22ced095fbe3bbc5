package com.yy.androidlib.util.notification;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    public interface Events {
        interface Ping {
            void onPing(String text);
        }
    }

    public interface Unregistered {
        void onPing(String text);
    }

    static class Listener implements Events.Ping, Unregistered {
        final List<String> heard = new ArrayList<String>();

        @Override
        public void onPing(String text) {
            heard.add(text);
        }
    }

    @Test
    public void reachesEachObserverOfARegisteredNestedTypeUntilRemoved() {
        NotificationCenter.INSTANCE.addCallbacks(Events.class);
        Listener a = new Listener();
        Listener b = new Listener();
        NotificationCenter.INSTANCE.addObserver(a);
        NotificationCenter.INSTANCE.addObserver(b);
        NotificationCenter.INSTANCE.addObserver(a);

        NotificationCenter.INSTANCE.getObserver(Events.Ping.class).onPing("one");
        NotificationCenter.INSTANCE.removeObserver(b);
        NotificationCenter.INSTANCE.getObserver(Events.Ping.class).onPing("two");
        NotificationCenter.INSTANCE.getObserver(Unregistered.class).onPing("three");
        NotificationCenter.INSTANCE.removeObserver(a);

        assertEquals("[one, two]", a.heard.toString());
        assertEquals("[one]", b.heard.toString());
    }
}
