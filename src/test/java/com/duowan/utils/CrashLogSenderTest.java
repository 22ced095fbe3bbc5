/*
 * Crashes a background thread twice and checks three outputs: the trace file in the app cache, two
 * uploaded reports and a dump upload. crash throws from a worker thread, so the app's
 * uncaught-exception handling runs; uploads polls the services' recorded uploads for one path;
 * field pulls a single name=value pair out of an upload's text.
 */
package com.duowan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservices.WebServices;

/** A crash in any thread of the app is written to the log, then sent as a report and a dump. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogSenderTest {

    private static void load() {
        throw new IllegalStateException("boom");
    }

    /**
     * The IllegalStateException is wrapped so the trace gets a Caused by section. The uncaught
     * handler runs in the dying thread, so join returns only after it has finished.
     */
    private static void crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            try {
                load();
            } catch (IllegalStateException e) {
                throw new RuntimeException("while loading", e);
            }
        });
        thread.start();
        thread.join();
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 seconds), until two uploads start with path. It
     * iterates over a copy because uploads can still be added meanwhile, and returns whatever
     * matched, possibly fewer than two.
     */
    private static List<String> uploads(WebServices services, String path) throws InterruptedException {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < 100 && out.size() < 2; i++) {
            Thread.sleep(50);
            out.clear();
            for (String upload : new ArrayList<String>(services.uploads)) {
                if (upload.startsWith(path)) {
                    out.add(upload);
                }
            }
        }
        return out;
    }

    /**
     * Matches name= after a brace or a space and captures up to the next comma or closing brace;
     * in {report_id=ab, x=1}, report_id gives ab. A missing field fails the test.
     */
    private static String field(String upload, String name) {
        Matcher m = Pattern.compile("[{ ]" + name + "=([^,}]*)").matcher(upload);
        assertTrue(upload, m.find());
        return m.group(1);
    }

    @Test
    public void aCrashIsWrittenThenSentUnderOneIdPerPlace() throws Exception {
        WebServices services = WebServices.start();
        services.reset();
        crash();
        // The second crash comes from the same place, so both reports must carry one id.
        crash();

        // with no external storage here, the trace goes to the app's cache
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "uncaught_exception.txt");
        // The file holds the full trace, including the wrapped cause.
        String written = new String(Files.readAllBytes(log.toPath()));
        assertTrue(written, written.contains("Caused by: java.lang.IllegalStateException: boom"));

        List<String> reports = uploads(services, "/crashreport/crashreport.php");
        assertEquals(2, reports.size());
        assertTrue(field(reports.get(0), "excep_discription").startsWith(" java.lang.IllegalStateException: boom"));
        String id = field(reports.get(0), "report_id");
        assertEquals(id, field(reports.get(1), "report_id"));
        assertNotEquals("9999", id);

        List<String> dumps = uploads(services, "/crashreport/uploaddumpfile.php");
        assertEquals(id, field(dumps.get(0), "report_id"));
        // The dump's files field carries the wrapping RuntimeException's message.
        assertTrue(dumps.get(0), field(dumps.get(0), "files").contains("RuntimeException: while loading"));
    }
}
