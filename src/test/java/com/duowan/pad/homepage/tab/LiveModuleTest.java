/*
 * Calls LiveModule.queryLiveList for four list URLs and checks the parsed ChannelInfo items. A
 * bare Application replaces the app's own, so BaseApp's static context and HTTP client are set by
 * hand in setUp. load polls YData.Lives, which holds a pair of the requested URL and its list, and
 * accepts a list only when the URL matches.
 */
package com.duowan.pad.homepage.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.duowan.ark.app.BaseApp;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.sdk.util.UrlBuild;
import com.loopj.android.http.AsyncHttpClient;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** The home-page lists load from the web-services stand-in and parse into channel items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveModuleTest {

    @Before
    public void setUp() throws Exception {
        WebServices.start().reset();
        // Set before each test because LiveModule reads these static fields instead of getting a
        // context.
        BaseApp.gContext = RuntimeEnvironment.getApplication();
        BaseApp.gAsyncHttpClient = new AsyncHttpClient();
    }

    @SuppressWarnings("unchecked")
    private List<ChannelInfo.Base> load(String url, LiveModule.ChannelType type) throws Exception {
        LiveModule.getInstance().queryLiveList(url, type);
        // Up to 200 rounds of 25 ms, about 5 seconds; the reply arrives on another thread and is
        // posted to the main looper, hence the idle each round.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Pair<String, List<ChannelInfo.Base>> pair = (Pair<String, List<ChannelInfo.Base>>) YData.Lives.getValue();
            // Matching the URL keeps a list from an earlier request from being taken as this
            // one's.
            if (pair != null && pair.first.equals(url)) {
                return pair.second;
            }
        }
        throw new AssertionError("no list for " + url);
    }

    @Test
    public void recommendedRowsSearchProgramsAndRecordsLoad() throws Exception {
        List<ChannelInfo.Base> games = load("http://lis.media.example/static/gameLiveData.jsonp", LiveModule.ChannelType.RecommendLive);
        assertEquals(2, games.size());
        ChannelInfo.Live first = (ChannelInfo.Live) games.get(0);
        assertEquals("Strategy Cup Finals", first.name);
        assertEquals(2001, first.sid);
        assertEquals(4200, first.users);
        // The second game is checked by its subSid.
        assertEquals(2005, games.get(1).subSid);

        List<ChannelInfo.Base> found = load(UrlBuild.defaultArgs().setPrefix("http://live.media.example/live/search")
                .arg("content", URLEncoder.encode("night", "UTF-8")).getUrl(), LiveModule.ChannelType.Live);
        assertEquals(1, found.size());
        assertEquals("Night Songs", found.get(0).name);

        List<ChannelInfo.Base> programs = load("http://programs.example/allProgramFile", LiveModule.ChannelType.Program);
        ChannelInfo.Program onAir = (ChannelInfo.Program) programs.get(0);
        assertEquals(3, programs.size());
        assertEquals("Morning Music Hour", onAir.name);
        assertEquals("08:00", onAir.start);
        // The first program is both in progress and cyclic.
        assertTrue(onAir.inProgress && onAir.cycle);

        // The request's JSON is URL-encoded into the data argument: 100 game records sorted by
        // play times.
        String data = URLEncoder.encode("{\"count\":100,\"type\":\"game\",\"sort\":\"playTimes\"}", "UTF-8");
        List<ChannelInfo.Base> records = load(UrlBuild.recordUrlBuild("video/list").arg("data", data).getUrl(), LiveModule.ChannelType.Record);
        assertEquals(2, records.size());
        assertEquals("r201", ((ChannelInfo.Record) records.get(0)).programId);
        assertEquals(3100, ((ChannelInfo.Record) records.get(0)).playTimes);
    }
}
