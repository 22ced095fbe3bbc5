/*
 * Starts HTTPDModule's two local servers through the app launch event and drives them over real
 * loopback HTTP. The debug port offers echo, switch, log and admin pages, and the file port serves
 * files from the app's files directory. Each test writes a config into BaseApp's static fields
 * before creating the module and sending AppLaunched. AppTerminate is always sent in finally, so
 * the servers stop even when an assertion fails.
 */
package com.duowan.ark.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.duowan.ark.app.ArkConfig;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.def.Event;
import com.duowan.ark.easyxml.EasyXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPDModuleTest {

    /**
     * Gets an unused port by binding port 0 and then closing it. Another process could take that
     * port before the server binds it.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** The status and body of a request to this machine. */
    private static String call(String method, int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (!method.equals("GET")) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // in can be null when an error response has no body, and the result is then just the
        // status and a space.
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return status + " " + out.toString("UTF-8");
    }

    @Test
    public void theDebugServersAnswerFromLaunchUntilTermination() throws Exception {
        int filePort = freePort();
        int debugPort = freePort();
        BaseApp.gContext = RuntimeEnvironment.getApplication();
        BaseApp.gArkConfig = EasyXml.parse(ArkConfig.class, "<ark><common path='t'/><log tag='t'/><httpd filePort='"
                + filePort + "' debugPort='" + debugPort + "'/></ark>");
        File page = File.createTempFile("page", ".txt", RuntimeEnvironment.getApplication().getFilesDir());
        FileOutputStream fo = new FileOutputStream(page);
        fo.write("file body".getBytes("UTF-8"));
        fo.close();

        HTTPDModule module = new HTTPDModule();
        Event.AppLaunched.send();
        try {
            // The test page echoes the request URI without its query string.
            assertTrue(call("GET", debugPort, "/test?x=1").contains("<b>URI -</b> /test"));
            // Setting a switch answers 200 with body 1, and the name arrives URL-decoded, as the
            // SwitchManger check below shows.
            assertEquals("200 1", call("PUT", debugPort, "/api/switch?name=Pause%20PubText&state=true"));
            assertTrue(SwitchManger.instance().state("Pause PubText"));
            // The log endpoint answers a different body with and without the level parameter: 0
            // for level e and 6 with none.
            assertEquals("200 0", call("GET", debugPort, "/api/log?level=e"));
            assertEquals("200 6", call("GET", debugPort, "/api/log"));
            // A GET on the switch path gets a 404, just as an unknown path does.
            assertTrue(call("GET", debugPort, "/api/switch").startsWith("404"));
            assertTrue(call("GET", debugPort, "/nothing").startsWith("404"));
            assertEquals("200 file body", call("GET", filePort, "/" + page.getName()));
        } finally {
            Event.AppTerminate.send();
            page.delete();
        }
        // After AppTerminate the debug port must refuse connections. Getting any response at all
        // fails the test.
        try {
            call("GET", debugPort, "/test");
            throw new AssertionError("still serving");
        } catch (java.io.IOException expected) {
            // the server is down
        }
        // Uses module, so the object stays reachable until the end of the test.
        assertTrue(module != null);
    }

    @Test
    public void theIndexAndAdminPagesShowTheSwitchesAndTheirStates() throws Exception {
        int debugPort = freePort();
        BaseApp.gContext = RuntimeEnvironment.getApplication();
        BaseApp.gArkConfig = EasyXml.parse(ArkConfig.class, "<ark><common path='t'/><log tag='t'/><httpd filePort='"
                + freePort() + "' debugPort='" + debugPort + "'/></ark>");
        HTTPDModule module = new HTTPDModule();
        Event.AppLaunched.send();
        try {
            // The index page links to /admin.
            assertTrue(call("GET", debugPort, "/").contains("<a href=\"/admin\">"));
            // The switch name contains spaces, so it is sent URL-encoded. The admin table lists
            // each switch with its state: the switched one reads true and an untouched one reads
            // false.
            call("PUT", debugPort, "/api/switch?name=Stop%20File%20Log&state=true");
            String admin = call("GET", debugPort, "/admin");
            assertTrue(admin, admin.contains("<tr><td>Stop File Log</td><td>true</td>")
                    && admin.contains("<tr><td>Only Error Logs</td><td>false</td>"));
        } finally {
            Event.AppTerminate.send();
        }
        assertTrue(module != null);
    }
}
