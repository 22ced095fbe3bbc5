/*
 * Opens dialogs and pop-ups over a home page under Robolectric and checks their text and what
 * their buttons do. Each test gets a fresh home page from the setup step, which the teardown
 * pauses, stops and destroys; run moves the main looper's clock in small steps so delayed posts
 * and results from other threads arrive before the asserts.
 */
package com.duowan.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.duowan.pad.base.utils.YPreferences;
import com.duowan.pad.dialog.BeKickedClientDialog;
import com.duowan.pad.dialog.KickClientDialog;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.QrcodeGuide;
import com.duowan.pad.liveroom.LiveRoom;
import com.duowan.pad.liveroom.view.ChatToolbar;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs and pop-ups no job test opens, each shown the way its caller shows it. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {
    private ActivityController<HomePage> shown;
    private HomePage home;

    @Before
    public void openHomePage() throws Exception {
        shown = Robolectric.buildActivity(HomePage.class).setup();
        home = shown.get();
        run(300);
    }

    @After
    public void close() {
        shown.pause().stop().destroy();
    }

    /** Runs the main looper and its clock, so delayed posts and the answers of other threads come in. */
    static void run(long millis) throws InterruptedException {
        // Each round advances the looper's clock by 20 ms and runs what falls due, then sleeps 20
        // ms of real time so other threads can post; the final idle runs what is already due. A
        // call of run(100) makes about five rounds, fewer if the work itself takes real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kickClientDialogAsksToTakeTheChannelOver() {
        KickClientDialog.newInstance(home.getString(R.string.kick_other_equipment)).show(home.getFragmentManager(), "dialog");
        // Showing through the fragment manager commits later, so the looper must idle before the
        // dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.kick_other_equipment),
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // The negative button closes the dialog, which the next idle carries out.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void beKickedClientDialogLeavesTheLiveRoom() {
        LiveRoom room = Robolectric.buildActivity(LiveRoom.class).setup().get();
        BeKickedClientDialog kicked = BeKickedClientDialog.newInstance(room.getString(R.string.bekicked_other_equipment));
        // Made uncancelable as its caller makes it, so back presses and outside touches cannot
        // close it.
        kicked.setCancelable(false);
        kicked.show(room.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) kicked.getDialog();
        assertEquals(room.getString(R.string.bekicked_other_equipment), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button finishes the live room the dialog was shown on.
        assertTrue(room.isFinishing());
    }

    @Test
    public void backOnTheHomePageAsksBeforeQuitting() {
        // No looper idle is needed: the quit dialog is already showing right after the back press.
        home.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertEquals(home.getString(R.string.quit_app), ((TextView) quit.findViewById(R.id.message)).getText().toString());
        assertEquals(home.getString(R.string.confirm), ((TextView) quit.findViewById(R.id.ok_btn)).getText().toString());
    }

    @Test
    public void qrcodeGuideKeepsItsNoMorePromptChoice() throws Exception {
        QrcodeGuide guide = new QrcodeGuide();
        guide.show(home.getFragmentManager(), "qrcode");
        run(100);
        ((CheckBox) guide.getDialog().findViewById(R.id.no_more_prompt)).setChecked(true);
        guide.getDialog().findViewById(R.id.qrcode_scan).performClick();
        run(100);
        // The read defaults to true, so the test passes only if the checked box made the scan
        // click store false.
        assertFalse(YPreferences.getBoolean(home, YPreferences.QRCODE_PROMPT, true));
    }

    @Test
    public void chatToolbarOpensOnItsSmileys() throws Exception {
        ChatToolbar toolbar = new ChatToolbar();
        toolbar.showSmilePager(home.getFragmentManager());
        run(300);
        View pager = toolbar.getDialog().findViewById(R.id.smile_view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
    }
}
