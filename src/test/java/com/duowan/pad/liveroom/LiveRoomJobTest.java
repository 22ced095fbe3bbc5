/*
 * Drives the app's home page under Robolectric: a test signs in through Ln.call, opens a channel
 * from the home page or by its number, then works the live room's views and checks what they show.
 * The checks cover the member list and user info dialog, chat with a smiley, a password-locked sub
 * channel, the mic queue, flowers, follow, full screen, the title bar menu, network loss and
 * leaving the room. Each test assigns the shared controller `shown`, and close shuts it down after
 * the test. The waiting and text-finding helpers come from HomePageJobTest.
 */
package com.duowan.pad.liveroom;

import static com.duowan.pad.homepage.HomePageJobTest.await;
import static com.duowan.pad.homepage.HomePageJobTest.findText;
import static com.duowan.pad.homepage.HomePageJobTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.content.Content;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.report.ReportDialog;
import com.duowan.pad.ui.widget.VideoPlayer;
import com.duowan.sdk.channel.ChannelFavoriteModule;
import com.duowan.sdk.def.E_Interface_Biz;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** The live room job: a channel opened from the home page, with its lists, chat, password, mic queue, flowers and full screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomJobTest {

    /**
     * Runs once for the class, before any test, so every sign-in and all channel data the tests
     * read are served from the start.
     */
    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start();
    }

    /**
     * The cast expects a TextView, so an id that names another kind of view fails with
     * ClassCastException.
     */
    static String text(HomePage home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Each test must assign this before it ends, because close drives this controller through the
     * rest of the activity lifecycle.
     */
    private ActivityController<HomePage> shown;

    /** As in a new start of the app, no content page that an earlier home page kept is left. */
    @Before
    public void forgetPages() throws Exception {
        // The map is static, so get(null) reads it without an instance; clearing the same map
        // object keeps Content pointing at it while dropping its entries.
        Field pages = Content.class.getDeclaredField("fragmentHashMap");
        pages.setAccessible(true);
        ((Map<?, ?>) pages.get(null)).clear();
    }

    /** Closes the home page, so that the pages and dialogs it keeps for the next one are free again. */
    @After
    public void close() {
        shown.pause().stop().destroy();
    }

    /** Signs in as carol and clicks "Dance Hall" in the home page's recommended rows. */
    HomePage enterDanceHall() throws InterruptedException {
        // setup() creates, starts and resumes the activity, so its views exist before the sign-in
        // call and the search for the channel.
        shown = Robolectric.buildActivity(HomePage.class).setup();
        HomePage home = shown.get();
        Ln.call(E_Interface_Biz.E_userLogin, "carol", "pw");
        enter(home, "Dance Hall");
        return home;
    }

    /** Clicks the channel of that name on the home page and waits for its room. */
    static void enter(HomePage home, String name) throws InterruptedException {
        // The found view is usually a text inside a row whose click listener sits on an ancestor,
        // so the loop climbs parents until it reaches a view that can take the click.
        View item = await(home.findViewById(R.id.content_frame), name);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // The room counts as open once its channel_name view shows the same name.
        await(home.findViewById(R.id.channel_name), name);
    }

    /** The device's network goes down or comes back, as the system tells it. */
    static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the connectivity manager report no network, while up
        // installs a connected Wi-Fi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow alone notifies nobody; the broadcast lets receivers of
        // CONNECTIVITY_ACTION see the change, with EXTRA_NO_CONNECTIVITY true only when going
        // down.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    /** Taps the view once at each of the given delays from now. */
    static void tap(View view, long... delays) {
        // All taps are timed from one base time. For example, tap(player, 0, 100) sends a down at
        // t and another at t+100, each followed by an up 30 ms later, which gives two quick taps;
        // a single delay gives one tap.
        long t = SystemClock.uptimeMillis();
        for (long delay : delays) {
            long at = t + delay;
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void aLiveOfTheHomePageOpensItsRoomWithMembersAndChat() throws Exception {
        HomePage home = enterDanceHall();
        assertEquals("Dance Hall", text(home, R.id.channel_name));
        assertEquals("Mei", text(home, R.id.speaker_name));
        // The flower count can arrive after the room opens, so the test waits for it instead of
        // reading it at once.
        assertNotNull(await(home.findViewById(R.id.flower_count), "40"));
        home.findViewById(R.id.btn_channel_member_list).performClick();
        ((View) await(home.findViewById(R.id.liveroom_list), "Mei").getParent()).performClick();
        run(500);
        // The user info dialog is a single instance, and its window's decor view holds the shown
        // name and birth date.
        assertNotNull(await(UserInfoDialog.getInstance().getDialog().getWindow().getDecorView(), "Mei"));
        assertNotNull(findText(UserInfoDialog.getInstance().getDialog().getWindow().getDecorView(), "1990-01-01"));
        UserInfoDialog.getInstance().dismiss();
        run(500);
        // one's own info offers no follow
        View self = await(home.findViewById(R.id.liveroom_list), "carol");
        // The own row is found by climbing parents, in the same way as enter finds a channel.
        while (!self.hasOnClickListeners()) {
            self = (View) self.getParent();
        }
        self.performClick();
        run(500);
        View own = UserInfoDialog.getInstance().getDialog().getWindow().getDecorView();
        assertNotNull(await(own, "carol"));
        assertEquals(View.GONE, own.findViewById(R.id.attent).getVisibility());
        UserInfoDialog.getInstance().dismiss();

        // a text with a smiley picked from the smiley pager comes back on the chat board
        home.findViewById(R.id.send_button).performClick();
        // Sending with an empty input only shows the err_empty_text toast.
        assertEquals(home.getString(R.string.err_empty_text), ShadowToast.getTextOfLatestToast());
        ((TextView) home.findViewById(R.id.input_edit)).setText("hello ");
        home.findViewById(R.id.smile_button).performClick();
        run(300);
        // The first child of the smiley pager is its first page, and item 0 on it is the first
        // smiley.
        AdapterView<?> smileys = (AdapterView<?>) ((ViewGroup) home.findViewById(R.id.guidePages)).getChildAt(0);
        smileys.performItemClick(smileys.getChildAt(0), 0, 0);
        home.findViewById(R.id.send_button).performClick();
        // The chat board shows the sent line as the typed text followed by the picked smiley's
        // code.
        View said = await(home.findViewById(R.id.channel_chat_browser), "hello /{wx}");
        // A successful send clears the input.
        assertEquals("", text(home, R.id.input_edit));
        // "hello /{wx}" is 6 + 5 = 11 characters, so the span search covers the whole line; an
        // ImageSpan there means the smiley is drawn as a picture.
        assertTrue(((Spanned) ((TextView) said).getText()).getSpans(0, 11, ImageSpan.class).length > 0);
    }

    @Test
    public void theFullScreenBarTellsThatAFollowFailed() throws Exception {
        shown = Robolectric.buildActivity(HomePage.class).setup();
        HomePage home = shown.get();
        Ln.call(E_Interface_Biz.E_userLogin, "carol", "pw");
        // The second of waiting gives the sign-in time to finish before the channel is opened.
        run(1000);
        // a channel opened by its number, whose host has no live that the live service could follow
        StartActivity.channel(home, 9009L, 0L, "");
        assertNotNull(await(home.findViewById(R.id.speaker_name), "Host of 9009"));
        // Toast counts taken before and after each follow click let the test compare how many
        // toasts each path shows.
        int toasts = ShadowToast.shownToastCount();
        home.findViewById(R.id.favor).performClick();
        run(1000);
        assertEquals(home.getString(R.string.attent_fail), ShadowToast.getTextOfLatestToast());
        // told is the number of toasts that the title bar's follow produced.
        int told = ShadowToast.shownToastCount() - toasts;
        // in full screen the bar tells it as well
        View player = home.findViewById(R.id.major_video);
        // The taps must reach the VideoPlayer itself, so the loop climbs from major_video to it.
        while (!(player instanceof VideoPlayer)) {
            player = (View) player.getParent();
        }
        tap(player, 0, 100); // a double tap to full screen
        run(500);
        tap(player, 0); // a tap shows the bar
        run(1000);
        View favor = null;
        // The full screen tool bar lives in a dialog, so the loop keeps the last showing dialog
        // that holds fsct_favor.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            favor = d.isShowing() && d.findViewById(R.id.fsct_favor) != null ? d.findViewById(R.id.fsct_favor) : favor;
        }
        toasts = ShadowToast.shownToastCount();
        favor.performClick();
        run(1000);
        // The bar's follow must produce one more toast than the title bar's did; for example, if
        // told is 1, this click must show 2.
        assertEquals(told + 1, ShadowToast.shownToastCount() - toasts);
    }

    @Test
    public void aLockedRoomTakesOnlyItsPassword() throws Exception {
        HomePage home = enterDanceHall();
        home.findViewById(R.id.btn_sub_channel_list).performClick();
        ((View) await(home.findViewById(R.id.liveroom_list), "Room 3").getParent()).performClick();
        run(1000);
        ChannelPasswordDialog dialog = ChannelPasswordDialog.getInstance();
        TextView password = (TextView) dialog.getDialog().findViewById(R.id.password_edit);
        password.setText("wrong");
        dialog.getDialog().findViewById(R.id.confirm_btn).performClick();
        run(1000);
        // The toast joins the failure text and the password error with ": ".
        assertEquals(home.getString(R.string.to_sub_channel_fail) + ": " + home.getString(R.string.sub_channel_changed_result_password_error),
                ShadowToast.getTextOfLatestToast());
        // After a wrong password the dialog stays open and the room is unchanged.
        assertTrue(dialog.isVisible());
        assertEquals("Dance Hall", text(home, R.id.channel_name));

        password.setText("pass900000003");
        dialog.getDialog().findViewById(R.id.confirm_btn).performClick();
        // With the right password the room switches to Room 3 and the dialog closes.
        assertNotNull(await(home.findViewById(R.id.channel_name), "Room 3"));
        assertFalse(dialog.isVisible());
    }

    @Test
    public void micQueueFlowersFollowFullScreenAndTitleBar() throws Exception {
        HomePage home = enterDanceHall();
        home.findViewById(R.id.btn_mic_list).performClick();
        run(500);
        home.findViewById(R.id.join_mic_queue).performClick();
        // Joining the mic queue adds the signed-in user to the queue list.
        assertNotNull(await(home.findViewById(R.id.liveroom_list), "carol"));

        // The user starts with 5 flowers, so sending one must leave 4.
        assertEquals("5", text(home, R.id.my_flower_count));
        home.findViewById(R.id.send_flower).performClick();
        assertNotNull(await(home.findViewById(R.id.my_flower_count), "4"));
        home.findViewById(R.id.favor).performClick();
        run(1000);
        // A successful follow leaves the favor button selected.
        assertTrue(home.findViewById(R.id.favor).isSelected());

        View player = home.findViewById(R.id.major_video);
        while (!(player instanceof VideoPlayer)) {
            player = (View) player.getParent();
        }
        tap(player, 0, 100); // a double tap to full screen
        run(500);
        // Full screen hides the message board.
        assertFalse(home.findViewById(R.id.message_board).isShown());
        tap(player, 0); // a single tap shows the full screen's tool bar
        run(1000);
        View count = null;
        // As in the follow test, the count view is taken from the last showing dialog that has it,
        // and it must show the same 4 as the title bar.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.fsct_flower_count) != null) count = d.findViewById(R.id.fsct_flower_count);
        }
        assertNotNull(await(count, "4"));
        // A second double tap leaves full screen, which brings the message board back.
        tap(player, 0, 100);
        run(500);
        assertTrue(home.findViewById(R.id.message_board).isShown());

        // More -> Report takes the video's poster, the speaker's photo
        for (int i = 0; i < 100 && ((VideoPlayer) player).getPoster().getDrawable() == null; i++) {
            run(100);
        }
        findText(home.findViewById(R.id.room_title), home.getString(R.string.room_menu)).performClick();
        // The report item lives in the latest popup window, which the room menu click opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_report).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReportDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // the network drops and comes back: the room goes offline and back with the same user
        long carol = Ln.getUid();
        network(false);
        run(500);
        assertTrue(home.findViewById(R.id.network_unavailable).isShown());
        assertFalse(home.findViewById(R.id.send_flower).isEnabled());
        network(true);
        // Waits up to 100 runs of 100 ms for the room to come back online, shown by the flower
        // button being enabled again.
        for (int i = 0; i < 100 && !home.findViewById(R.id.send_flower).isEnabled(); i++) {
            run(100);
        }
        assertTrue(home.findViewById(R.id.send_flower).isEnabled());
        assertTrue(home.findViewById(R.id.favor).isEnabled());
        assertFalse(home.findViewById(R.id.network_unavailable).isShown());
        assertEquals(carol, Ln.getUid());

        // the title bar's menu keeps the channel among the favourites; leaving goes back home
        findText(home.findViewById(R.id.room_title), home.getString(R.string.room_menu)).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.collect_channel).performClick();
        run(500);
        assertTrue(ChannelFavoriteModule.isMyFavorite());
        findText(home.findViewById(R.id.room_title), home.getString(R.string.room_quit)).performClick();
        run(500);
        // Child 0 of the home page flipper is the home view, so leaving the room returns there.
        assertEquals(0, ((ViewFlipper) home.findViewById(R.id.homepage_flipper)).getDisplayedChild());

        // the next channel's chat is open
        enter(home, "Late Radio");
        run(500);
        // After leaving one room, the next room's input and send button must both be enabled.
        assertTrue(home.findViewById(R.id.input_edit).isEnabled());
        assertTrue(home.findViewById(R.id.send_button).isEnabled());
    }
}
