/*
 * Drives the home page end to end under Robolectric against the web services started once for the
 * class. Each test launches through the splash screen, hands the intent it started to a HomePage,
 * then clicks tabs, the tab bar, the search box and sub-tabs and waits for expected text. Waiting
 * comes from run, which advances both real time and the main looper's clock in 20 ms steps so
 * answers from other threads and delayed posts arrive, and from await, which polls findText. start
 * sets the shown controller that close tears down after each test, and forgetPages clears
 * Content's static page map before each, so no test sees pages kept by an earlier home page.
 */
package com.duowan.pad.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.splash.SplashActivity;
import com.duowan.pad.homepage.content.Content;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.callback.ImCallback;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** The home page job: the start, the home page's tabs and content pages, records and search. */
@RunWith(RobolectricTestRunner.class)
public class HomePageJobTest {

    /**
     * Runs once per class, so server state such as reservations, favourites and sign-ins is shared
     * by all tests here.
     */
    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start();
    }

    /** Lets the main looper and its clock run, so answers of other threads and delayed posts come in. */
    public static void run(long millis) throws InterruptedException {
        // Sleeping lets background threads deliver their answers, and idleFor then runs what they
        // posted plus any delayed task now due; with millis 100 this gives about five steps, fewer
        // if sleeps overrun, and millis 0 or less runs nothing.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The shown view under root whose text is text, or null. */
    public static View findText(View root, String text) {
        // An invisible or gone root cuts off its whole subtree, so text on hidden tabs or pages
        // never matches; INVISIBLE counts the same as GONE here.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters of any CharSequence, so spanned or styled text matches
        // too; the search is depth-first and the first match in child order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The instanceof check sits in the loop condition, so a plain view returns null without
        // entering the loop.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the looper until a view under root shows text (at most 20 seconds), and returns it. */
    public static View await(View root, String text) throws InterruptedException {
        View found = null;
        // At most 200 rounds of run(100), about 20 seconds; on timeout null is returned, which
        // callers assert on or climb from.
        for (int i = 0; i < 200 && (found = findText(root, text)) == null; i++) {
            run(100);
        }
        return found;
    }

    /**
     * Set by start; every test here calls start, so close always has a controller to tear down.
     */
    private ActivityController<HomePage> shown;

    /** As in a new start of the app, no content page that an earlier home page kept is left. */
    @Before
    public void forgetPages() throws Exception {
        // The map is static in Content and outlives each activity, hence reflection and get(null)
        // on the class rather than an instance.
        Field pages = Content.class.getDeclaredField("fragmentHashMap");
        pages.setAccessible(true);
        ((Map<?, ?>) pages.get(null)).clear();
    }

    /** Closes the home page, so that the pages it keeps for the next one are free again. */
    @After
    public void close() {
        // Walks the lifecycle down in order; destroy is what lets the pages kept for the next home
        // page be released.
        shown.pause().stop().destroy();
    }

    HomePage start() throws InterruptedException {
        // setup runs create through resume; the splash then asks to start its next activity, which
        // Robolectric records instead of launching, so that intent is replayed here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        shown = Robolectric.buildActivity(HomePage.class, next).setup();
        // the start's own clicks on the first tab, half a second after the tabs come, are over
        await(shown.get().findViewById(R.id.channel_tabs), "Games");
        // One second of looper clock covers the half-second delay with margin; without it the
        // start's click could land later and switch the page under a test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown.get();
    }

    @Test
    public void theLauncherOpensTheRecommendedPageForTheSignedInGuest() throws Exception {
        HomePage home = start();
        View page = home.findViewById(R.id.content_frame);
        // banners with the items beside them, then the section rows that load after them
        assertNotNull(await(page, home.getString(R.string.game)));
        // The section rows load after the banners, so once await has found them the banner items
        // can be checked with plain findText.
        assertNotNull(findText(page, "Night Songs"));
        assertNotNull(findText(page, "Late Radio"));
        assertNotNull(findText(home.findViewById(R.id.channel_tabs), "Games"));
        // of seven recommended shows, those beside the banners stay on the screen
        View banners = findText(page, "Late Radio");
        // Climbs from the card's text up the parents until it reaches the Banners view holding the
        // cards.
        while (!(banners instanceof Banners)) {
            banners = (View) banners.getParent();
        }
        ((Banners) banners).set(shows(7));
        run(300);
        for (String name : new String[]{"Show 5", "Show 6"}) {
            View card = findText(banners, name);
            int[] at = new int[2];
            card.getLocationInWindow(at);
            // The card's right edge in window coordinates must not pass the root view's width, so
            // the last two of seven cards fit on screen.
            assertTrue(name, at[0] + card.getWidth() <= page.getRootView().getWidth());
        }
        // The launcher signs nobody in but still reports online, which is the guest state the test
        // name refers to.
        assertTrue(Ln.isOnline());
        assertFalse(Ln.isUserLogined());
        // The search results panel stays gone until a search runs.
        assertEquals(View.GONE, page.findViewById(R.id.search_layout).getVisibility());

        // the guest is asked to sign in before the followed pages open
        ((View) findText(home.findViewById(R.id.channel_tabs), "Following").getParent()).performClick();
        // The tab switch is held back for sign-in, so the recommended page with its banners
        // remains, as the next line checks.
        assertTrue(LoginDialog.getInstance(home).isShowing());
        assertNotNull(findText(page, "Late Radio"));
    }

    @Test
    public void aSingleShowBesideTheBannersIsShown() throws Exception {
        // The Banners is built on the started home page's context and never attached to a window;
        // findText checks only visibility flags, so Show 1 is found without any layout.
        Banners banners = new Banners(start());
        banners.set(shows(2));
        assertNotNull(findText(banners, "Show 1"));
    }

    /** Shows named "Show 0", "Show 1", ... with no picture. */
    private static List<ChannelInfo.Base> shows(int count) {
        List<ChannelInfo.Base> shows = new ArrayList<ChannelInfo.Base>();
        for (int i = 0; i < count; i++) {
            ChannelInfo.Live show = new ChannelInfo.Live();
            show.name = "Show " + i;
            show.thumb = "";
            shows.add(show);
        }
        return shows;
    }

    @Test
    public void tabsRecordsAndSearchShowTheirPages() throws Exception {
        HomePage home = start();
        View page = home.findViewById(R.id.content_frame);
        ((View) await(home.findViewById(R.id.channel_tabs), "Games").getParent()).performClick();
        View speedrun = await(page, "Speedrun Practice");
        assertNotNull(speedrun);
        // Opening the Games tab replaces the recommended content, so its banner text is no longer
        // among shown views.
        assertNull(findText(page, "Night Songs"));
        // a grid shows its items side by side
        View grid = speedrun;
        while (!(grid instanceof GridView)) {
            grid = (View) grid.getParent();
        }
        int[] first = new int[2];
        int[] second = new int[2];
        speedrun.getLocationInWindow(first);
        findText(grid, "Strategy Cup Finals").getLocationInWindow(second);
        // Two items in the same grid row share a y coordinate; one item per row would give
        // different values.
        assertEquals(first[1], second[1]);

        // offline, a first visit tells so; online again the page loads, and a refresh that fails keeps it
        ConnectivityManager net = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept to restore later; setting null makes the app see no
        // connection.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        ((View) await(home.findViewById(R.id.channel_tabs), "TV").getParent()).performClick();
        // content_alert_g is the message the first visit shows while offline.
        assertNotNull(await(page, home.getString(R.string.content_alert_g)));
        shadowOf(net).setActiveNetworkInfo(online);
        // Restoring the network info alone goes unnoticed; the connectivity broadcast is what
        // makes the page reload.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(await(page, "City TV News"));
        shadowOf(net).setActiveNetworkInfo(null);
        ArrayList<View> refresh = new ArrayList<View>();
        // Refresh buttons are found by content description; several pages may hold one, so only
        // those on screen are clicked.
        page.findViewsWithText(refresh, home.getString(R.string.refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View button : refresh) {
            if (button.isShown()) {
                button.performClick();
            }
        }
        // The failed refresh shows a toast while the list loaded before stays, as the next line
        // checks.
        assertEquals("Loading failed", ShadowToast.getTextOfLatestToast());
        assertNotNull(findText(page, "City TV News"));
        shadowOf(net).setActiveNetworkInfo(online);
        // The network is back for the rest of the test, again announced by the broadcast.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // programs tell when they are on: every day, a day of each week, or once on a date
        ((View) findText(home.findViewById(R.id.channel_tabs), home.getString(R.string.program)).getParent()).performClick();
        // Three ways of telling when a program is on: every day, every week plus a weekday, and a
        // time from program_time with zhou and a weekday in brackets.
        assertNotNull(await(page, home.getString(R.string.everyday)));
        assertNotNull(findText(page, home.getString(R.string.every_week) + "Fri"));
        assertNotNull(findText(page, home.getString(R.string.program_time, "11", "15") + "(" + home.getString(R.string.zhou) + "Wed)"));

        ViewGroup tabBar = (ViewGroup) home.findViewById(R.id.tab_bar);
        // Child 1 of the tab bar opens the records, whose channel tabs include Popular records.
        tabBar.getChildAt(1).performClick();
        assertNotNull(await(page, "Cup Finals game 1"));
        assertNotNull(findText(home.findViewById(R.id.channel_tabs), "Popular records"));
        // A second of running lets the records page finish before the search replaces it.
        run(1000);

        TextView searchBox = (TextView) ((ViewGroup) home.findViewById(R.id.search_box)).getChildAt(0);
        searchBox.setText("night");
        // onEditorAction(0) fires the box's editor action as a keyboard action key would.
        searchBox.onEditorAction(0);
        assertNotNull(await(page, "Night Songs"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_layout).getVisibility());
        // Results for "night" leave out Dance Hall, which a later channel-number search finds.
        assertNull(findText(page, "Dance Hall"));
        searchBox.setText("zzz");
        searchBox.onEditorAction(0);
        // A query with no match shows the empty-list text instead of results.
        assertNotNull(await(page, "Nothing here yet"));

        // an empty search is refused; a channel number opens that channel's room
        home.findViewById(R.id.search).performClick();
        assertEquals(home.getString(R.string.input_search_info), ShadowToast.getTextOfLatestToast());
        ((TextView) home.findViewById(R.id.search_text)).setText("1002");
        home.findViewById(R.id.search).performClick();
        assertNotNull(await(home.findViewById(R.id.channel_name), "Dance Hall"));
        assertEquals(1, ((ViewFlipper) home.findViewById(R.id.homepage_flipper)).getDisplayedChild());
    }

    @Test
    public void theFollowedPagesShowTheSignedInUsersChannels() throws Exception {
        HomePage home = start();
        // Ln.call sends the sign-in to the SDK, whose answer comes on another thread; the runs
        // after each call give replies time to arrive before the next step needs them.
        Ln.call(E_Interface_Biz.E_userLogin, "dave", "pw");
        run(1000);
        // dave visits a channel, keeps it among his favourites and follows its host
        Ln.call(E_Interface_Biz.E_joinChannel, 2001L, 2001L, true, true);
        run(500);
        Ln.call(E_Interface_Biz.E_addFavorite, 2001L, "", "Strategy Cup Finals");
        Ln.call(E_Interface_Biz.E_attentLive, 601L);
        run(1000);
        // Leaving the channel returns to the home page, whose Following tab then lists the
        // favourite.
        Ln.call(E_Interface_Biz.E_quitChannel);
        ((View) await(home.findViewById(R.id.channel_tabs), "Following").getParent()).performClick();
        View page = home.findViewById(R.id.content_frame);
        assertNotNull(await(page, "Strategy Cup Finals"));
        // The followed page's sub-tabs: child 1 lists favourites, shown with cancel_favorite, and
        // child 2 followed hosts, shown with cancel_attent.
        ViewGroup subTabs = (ViewGroup) page.findViewById(R.id.channel_sub_tabs).findViewById(R.id.items_layout);
        subTabs.getChildAt(1).performClick();
        assertNotNull(await(page, home.getString(R.string.cancel_favorite)));
        subTabs.getChildAt(2).performClick();
        assertNotNull(await(page, home.getString(R.string.cancel_attent)));

        // a program's notice tells how long ago it started
        NotificationCenter.INSTANCE.getObserver(ImCallback.SystemMsg.class).onSystemMsgInfo(0, 2000, 0, 2, 0, "<msg><aid>9002</aid></msg>");
        for (int i = 0; i < 100 && Properties.informs.isEmpty(); i++) {
            run(100);
        }
        // The notification sub-tab is found by its label rather than a fixed index.
        for (int i = 0; i < subTabs.getChildCount(); i++) {
            if (findText(subTabs.getChildAt(i), home.getString(R.string.notification)) != null) {
                subTabs.getChildAt(i).performClick();
            }
        }
        View program = await(page, "Cup Semi-final");
        // Climbs from the program's title to the row that holds its start_time view.
        while (program.findViewById(R.id.start_time) == null) {
            program = (View) program.getParent();
        }
        String started = ((TextView) program.findViewById(R.id.start_time)).getText().toString();
        // Whole minutes since the fixed instant the program is expected to have started; one fewer
        // is also accepted, since a minute can tick between the page writing its text and this
        // line.
        long minutes = (System.currentTimeMillis() - 1700050000000L) / 60000;
        assertTrue(started, started.equals(home.getString(R.string.started_time, String.valueOf(minutes)))
                || started.equals(home.getString(R.string.started_time, String.valueOf(minutes - 1))));
        // The last sub-tab opens the recharge page, checked by its recharge view.
        subTabs.getChildAt(subTabs.getChildCount() - 1).performClick();
        run(500);
        assertNotNull(page.findViewById(R.id.recharge));
    }

    @Test
    public void aReservationCancelledElsewhereNoLongerShows() throws Exception {
        HomePage home = start();
        Ln.call(E_Interface_Biz.E_userLogin, "erin", "pw");
        run(1000);
        // The reservation is made straight on the program service for erin's uid, as another
        // device would, before the program page opens.
        String reserve = "http://program.service.example/program/subscribeJSonP?callback=cb&aid=9002&uid=" + Ln.getUid();
        new URL(reserve).openStream().close();
        ((View) findText(home.findViewById(R.id.channel_tabs), home.getString(R.string.program)).getParent()).performClick();
        View page = home.findViewById(R.id.content_frame);
        assertNotNull(await(page, home.getString(R.string.cancel_reserve)));
        // erin cancels it on another device; the page's refresh shows it as not reserved
        new URL(reserve + "&cancel=1").openStream().close();
        ArrayList<View> refresh = new ArrayList<View>();
        page.findViewsWithText(refresh, home.getString(R.string.refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View button : refresh) {
            if (button.isShown()) {
                button.performClick();
            }
        }
        // Three seconds for the refresh to finish, after which no program shows cancel_reserve.
        run(3000);
        assertNull(findText(page, home.getString(R.string.cancel_reserve)));
    }
}
