package com.duowan.pad.base.datareport;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservices.WebServices;

/** The data report after sign-in and the heartbeat, as the app sends them to the replacement. */
@RunWith(RobolectricTestRunner.class)
public class ReportModuleTest {
    private List<String> uploads;

    @Before
    public void startWebServices() throws Exception {
        WebServices services = WebServices.start();
        // the modules of apps made for earlier tests are held weakly by the event table: let them go
        System.gc();
        run(Duration.ZERO);
        services.reset();
        uploads = services.uploads;
    }

    /** Lets the clock run on by the given time, then waits for what it sent to arrive. */
    private static void run(Duration clock) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(clock);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aSignInSendsTheDataReportOnce() throws Exception {
        run(Duration.ofSeconds(2));
        assertTrue(uploads.isEmpty());

        Ln.call(E_Interface_Biz.E_userLogin, "alice", "secret1");
        run(Duration.ofSeconds(2));
        assertEquals(1, uploads.size());
        String report = uploads.get(0);
        assertTrue(report, report.startsWith("/c.gif {") && report.contains("act=padyyinfo")
                && report.contains("uid=" + Ln.getUid()) && report.contains("tpp=5"));

        // the module's update comes each second; the next report waits fifteen minutes
        run(Duration.ofSeconds(5));
        assertEquals(1, uploads.size());
    }

    private List<String> beats() {
        List<String> beats = new ArrayList<String>();
        for (String upload : uploads) {
            if (upload.contains("act=padyydo")) {
                beats.add(upload);
            }
        }
        return beats;
    }

    @Test
    public void theHeartbeatSendsWhatItCountedEveryFifteenMinutesAndWhenTheAppEnds() throws Exception {
        HeartBeatUtil heartBeat = HeartBeatUtil.getInstance();
        Event.AppTerminate.send();
        run(Duration.ZERO);
        assertEquals(1, beats().size());

        heartBeat.put(Constant.SMN, 1);
        heartBeat.put(Constant.SMN, 1);
        heartBeat.put(Constant.VT, 42);
        run(Duration.ofMinutes(14));
        assertEquals(1, beats().size());
        run(Duration.ofMinutes(1));
        String beat = beats().get(1);
        assertTrue(beat, beat.contains("smn=2") && beat.contains("vt=42") && beat.contains("sin=0")
                && beat.contains("uid=" + Ln.getUid()));

        run(Duration.ofMinutes(15));
        assertTrue(beats().get(2), beats().get(2).contains("smn=0") && beats().get(2).contains("vt=0"));
    }
}
