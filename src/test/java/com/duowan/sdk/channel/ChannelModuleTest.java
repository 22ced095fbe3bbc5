/*
 * Passes three refused join results to the channel module found by its path. It checks that each
 * fired event carries the channel id as a long in its last argument. The listener is registered by
 * method name for the banned-id, banned-pc and failed events.
 */
package com.duowan.sdk.channel;

import static org.junit.Assert.assertEquals;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.def.E_Event_Biz;
import com.yy.sdk.TypeInfo.JoinChannelResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservices.WebServices;

/** The join outcomes that the native core reports, as the channel module passes them on. */
@RunWith(RobolectricTestRunner.class)
public class ChannelModuleTest {

    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start();
    }

    public static class Listener {
        /**
         * Keeps the last argument of each event it receives, in arrival order.
         */
        final List<Object> channels = new ArrayList<Object>();

        public void on(Integer evt, Object[] args) {
            channels.add(args[args.length - 1]);
        }
    }

    @Test
    public void aRefusedJoinTellsTheChannelItWasFor() {
        // The module is taken from ModuleCenter by path, so the events go through its registered
        // listeners.
        ChannelModule module = (ChannelModule) ModuleCenter.findByPath("yy.channel");
        Listener l = new Listener();
        ModuleCenter.addEventTo(E_Event_Biz.E_JoinChannelBannedId, l, "on");
        ModuleCenter.addEventTo(E_Event_Biz.E_JoinChannelBannedPc, l, "on");
        ModuleCenter.addEventTo(E_Event_Biz.E_JoinChannelFailed, l, "on");
        // Each result is reported for channel 9009, with 9009 also as the third argument.
        module.onJoinChannel(JoinChannelResult.JoinChannelResultBannedId, 9009, 9009);
        module.onJoinChannel(JoinChannelResult.JoinChannelResultBannedPc, 9009, 9009);
        module.onJoinChannel(JoinChannelResult.JoinChannelResultFail, 9009, 9009);
        // All three events must reach the listener, each carrying 9009 as a Long.
        assertEquals(Arrays.asList(9009L, 9009L, 9009L), l.channels);
    }
}
