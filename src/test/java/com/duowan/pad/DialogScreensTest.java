package com.duowan.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.base.utils.YPreferences;
import com.duowan.pad.dialog.BeKickedClientDialog;
import com.duowan.pad.dialog.KickClientDialog;
import com.duowan.pad.dialog.view.LoggedInView;
import com.duowan.pad.dialog.view.LoginViewFlipper;
import com.duowan.pad.dialog.view.NotLoggedInView;
import com.duowan.pad.dialog.view.RegisterView;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.QrcodeGuide;
import com.duowan.pad.liveroom.LiveRoom;
import com.duowan.pad.liveroom.UserInfoDialog;
import com.duowan.pad.liveroom.view.ChatToolbar;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.widget.VideoPlayer;
import com.duowan.sdk.def.E_Interface_Biz;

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
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view under root whose text is text, or null. */
    static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View await(View root, String text) throws InterruptedException {
        View found = null;
        for (int i = 0; i < 100 && (found = find(root, text)) == null; i++) {
            run(50);
        }
        return found;
    }

    /** Taps the view once at each of the given delays from now. */
    static void tap(View view, long... delays) {
        long t = SystemClock.uptimeMillis();
        for (long delay : delays) {
            view.dispatchTouchEvent(MotionEvent.obtain(t + delay, t + delay, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t + delay, t + delay + 30, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /** Signs in and opens Dance Hall in the home page's room, as a click on a live does. */
    private void enterRoom() throws Exception {
        Ln.call(E_Interface_Biz.E_userLogin, "frank", "pw");
        run(300);
        StartActivity.channel(home, 1002, 2002, null, "Dance Hall");
        assertNotNull(await(home.findViewById(R.id.channel_name), "Dance Hall"));
    }

    @Test
    public void kickClientDialogAsksToTakeTheChannelOver() {
        KickClientDialog.newInstance(home.getString(R.string.kick_other_equipment)).show(home.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.kick_other_equipment),
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void beKickedClientDialogLeavesTheLiveRoom() {
        LiveRoom room = Robolectric.buildActivity(LiveRoom.class).setup().get();
        BeKickedClientDialog kicked = BeKickedClientDialog.newInstance(room.getString(R.string.bekicked_other_equipment));
        kicked.setCancelable(false);
        kicked.show(room.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) kicked.getDialog();
        assertEquals(room.getString(R.string.bekicked_other_equipment), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(room.isFinishing());
    }

    @Test
    public void backOnTheHomePageAsksBeforeQuitting() {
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

    @Test
    public void aMemberOfTheRoomOpensHisUserInfo() throws Exception {
        enterRoom();
        home.findViewById(R.id.btn_channel_member_list).performClick();
        View mei = await(home.findViewById(R.id.liveroom_list), "Mei");
        while (!mei.hasOnClickListeners()) {
            mei = (View) mei.getParent();
        }
        mei.performClick();
        run(500);
        Dialog info = UserInfoDialog.getInstance().getDialog();
        assertNotNull(await(info.findViewById(R.id.nickname), "Mei"));
    }

    @Test
    public void theTitleMenuOffersToCollectTheChannel() throws Exception {
        enterRoom();
        find(home.findViewById(R.id.homepage_flipper), home.getString(R.string.room_menu)).performClick();
        View menu = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(home.getString(R.string.collect_channel), ((TextView) menu.findViewById(R.id.collect_channel)).getText().toString());
    }

    @Test
    public void aTapOnTheFullScreenVideoShowsItsToolBar() throws Exception {
        enterRoom();
        View player = home.findViewById(R.id.major_video);
        while (!(player instanceof VideoPlayer)) {
            player = (View) player.getParent();
        }
        tap(player, 0, 100); // a double tap to full screen
        run(500);
        assertFalse(home.findViewById(R.id.message_board).isShown());
        tap(player, 0);
        run(1000);
        View count = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.fsct_flower_count) != null) count = d.findViewById(R.id.fsct_flower_count);
        }
        assertNotNull(await(count, "5"));
    }

    /** Shows an older login page in a dialog of its own, joined to a login flipper as the pages are. */
    private Dialog page(View view, int id) {
        Dialog dialog = new Dialog(home);
        dialog.setContentView(view);
        dialog.show();
        view.findViewById(id).performClick();
        return dialog;
    }

    @Test
    public void theOlderLoginPagesCheckTheirInput() throws Exception {
        NotLoggedInView login = new NotLoggedInView(home);
        login.setParentView(new LoginViewFlipper(home));
        assertEquals(home.getString(R.string.null_account),
                ((TextView) page(login, R.id.login_button).findViewById(R.id.tip_text)).getText().toString());

        RegisterView register = new RegisterView(home);
        register.setParentView(new LoginViewFlipper(home));
        assertEquals(View.VISIBLE, page(register, R.id.register_button).findViewById(R.id.register_tip_text).getVisibility());

        Ln.call(E_Interface_Biz.E_userLogin, "gina", "pw");
        run(500);
        LoggedInView account = new LoggedInView(home);
        account.setParentView(new LoginViewFlipper(home));
        Dialog shown = page(account, R.id.feedback_button);
        assertEquals("gina", ((TextView) shown.findViewById(R.id.account_name)).getText().toString());
    }
}
