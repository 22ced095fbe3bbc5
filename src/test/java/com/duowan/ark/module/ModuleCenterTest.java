/*
 * Tests ModuleCenter's registry. A Greeter module registered under a parent path is found by its
 * dotted path, answers interface calls described by enum constants, and fires events that
 * ModuleCenter routes to handler methods found by name. Later tests check that a duplicate handler
 * registration connects once and that removal goes by target and method name. They also check that
 * a delegate returning false is dropped and that sendEventMain hops to the main looper. The last
 * test checks that the start interface drives the module start, periodic update and stop events
 * until AppTerminate.
 */
package com.duowan.ark.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.def.E_Event;
import com.duowan.ark.def.E_Interface;
import com.duowan.ark.def.Event;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ModuleCenter is static; instrumentedPackages gives this class a sandbox of its own, so that the
 * modules that other tests' app starts registered don't answer here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.duowan.ark.module")
public class ModuleCenterTest {

    /**
     * Events whose epath is the greeter's path. Greeted has ordinal 0 and Other has ordinal 1, and
     * that ordinal is the Integer evt a handler receives.
     */
    enum Ev implements E_Event_I {
        Greeted, Other;

        @Override
        public String epath() {
            return "test.sub.greeter";
        }
    }

    /**
     * Interface descriptors that name the method greet(String) on a module path. Preset carries
     * its own argument, which callInterface uses when the caller passes none, and Nowhere points
     * at a path with no module.
     */
    enum If implements E_Interface_I {
        Greet("test.sub.greeter", null), Preset("test.sub.greeter", new Object[]{"preset"}), Nowhere("test.none", null);

        private final String mPath;
        private final Object[] mArgs;

        If(String path, Object[] args) {
            mPath = path;
            mArgs = args;
        }

        public String iname() {
            return "greet";
        }

        public String ipath() {
            return mPath;
        }

        public Class<?>[] iparamTypes() {
            return new Class<?>[]{String.class};
        }

        public Object[] iArgs() {
            return mArgs;
        }
    }

    public static class Greeter extends Module {
        Greeter() {
            // The same helper names the ModuleData in the first test, which lookupData then finds
            // under greeter.
            mName = E_Const.moduleName("test.sub.greeter");
        }

        public String greet(String who) {
            sendEvent(Ev.Greeted, who);
            return "hi " + who;
        }
    }

    public static class Listener {
        final List<String> got = new ArrayList<String>();
        Thread thread;

        /**
         * Matches the E_Const.EventArgs signature: the event ordinal, then the argument array,
         * which is null when the event is sent with no arguments. It records the calling thread
         * for the main-thread test.
         */
        public void on(Integer evt, Object[] args) {
            thread = Thread.currentThread();
            got.add(evt + ":" + Arrays.toString(args));
        }
    }

    @Test
    public void modulesAnswerInterfacesAtTheirDottedPathAndKeepData() {
        Greeter greeter = new Greeter();
        // Registering under test.sub makes the module reachable at test.sub.greeter.
        ModuleCenter.register(greeter, "test.sub");
        assertSame(greeter, ModuleCenter.findByPath("test.sub.greeter"));
        Listener l = new Listener();
        ModuleCenter.addEventTo(Ev.Greeted, l, "on");

        assertEquals("hi bob", ModuleCenter.callInterface(If.Greet, "bob"));
        assertEquals("hi preset", ModuleCenter.callInterface(If.Preset));
        // No module is at test.none, so the call returns null instead of throwing.
        assertNull(ModuleCenter.callInterface(If.Nowhere, "x"));
        // Both calls ran greet, which sent Greeted synchronously, so the listener already has both
        // entries in call order.
        assertEquals(Arrays.asList("0:[bob]", "0:[preset]"), l.got);

        ModuleData data = new ModuleData();
        data.mName = E_Const.moduleName("test.sub.greeter");
        greeter.addData(data);
        assertSame(data, greeter.lookupData("greeter"));
        assertTrue(greeter.containsData(data));
        greeter.removeData(data);
        assertNull(greeter.lookupData("greeter"));
    }

    @Test
    public void handlersConnectOnceAndAreRemovedByTargetAndMethod() {
        Greeter greeter = new Greeter();
        Listener l = new Listener();
        ModuleCenter.addEventTo(Ev.Other, l, "on");
        // The second add of the same target and method is ignored, so each send below is heard
        // once.
        ModuleCenter.addEventTo(Ev.Other, l, "on");
        greeter.sendEvent(Ev.Other, 1, "a");
        greeter.sendEvent(Ev.Other);
        // A send with no arguments hands the handler null, not an empty array.
        assertEquals(Arrays.asList("1:[1, a]", "1:null"), l.got);

        ModuleCenter.removeEventFrom(Ev.Other, l, "on");
        greeter.sendEvent(Ev.Other);
        // Removal matched the target and the method name, so the third send is not heard.
        assertEquals(2, l.got.size());
    }

    @Test
    public void aDelegateThatReportsItsTargetGoneIsDropped() throws Exception {
        final int[] calls = {0};
        Listener l = new Listener();
        // The delegate wraps Listener.on but overrides invoke. Returning false makes ModuleCenter
        // drop it after the first delivery, so the second send leaves calls at 1.
        ModuleCenter.addEventTo(Ev.Other, new EventDelegate(l, Listener.class.getMethod("on", E_Const.EventArgs)) {
            @Override
            public boolean invoke(Integer evt, Object[] args) {
                calls[0]++;
                return false;
            }
        });
        new Greeter().sendEvent(Ev.Other);
        new Greeter().sendEvent(Ev.Other);
        assertEquals(1, calls[0]);
    }

    @Test
    public void sendEventMainFromAnotherThreadRunsOnTheMainThread() throws Exception {
        final Greeter greeter = new Greeter();
        Listener l = new Listener();
        ModuleCenter.addEventTo(Ev.Greeted, l, "on");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                greeter.sendEventMain(Ev.Greeted, "late");
            }
        });
        t.start();
        // After join the event has only been posted, and nothing is delivered until the main
        // looper is idled.
        t.join();
        assertTrue(l.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0:[late]"), l.got);
        // Delivery ran on the main looper's thread, not on the thread that sent the event.
        assertSame(Looper.getMainLooper().getThread(), l.thread);
    }

    @Test
    public void startSendsModuleStartThenUpdatesUntilTheAppTerminates() {
        Listener start = new Listener();
        Listener update = new Listener();
        Listener stop = new Listener();
        ModuleCenter.addEventTo(E_Event.E_ModuleStart, start, "on");
        ModuleCenter.addEventTo(E_Event.E_ModuleUpdate, update, "on");
        ModuleCenter.addEventTo(E_Event.E_ModuleStop, stop, "on");

        // The start interface sends ModuleStart at once and schedules an update every
        // UPDATE_PERIOD ms, so idling two periods gives two updates.
        ModuleCenter.callInterface(E_Interface.E_start);
        assertEquals(1, start.got.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ModuleCenter.UPDATE_PERIOD));
        assertEquals(2, update.got.size());

        // Terminating sends ModuleStop and stops the updates: three more periods of idle leave the
        // count at 2.
        Event.AppTerminate.send();
        assertEquals(1, stop.got.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ModuleCenter.UPDATE_PERIOD));
        assertEquals(2, update.got.size());
    }
}
