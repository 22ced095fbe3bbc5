/*
 * Exercises the settings pages of the home page's login dialog under Robolectric. Each test builds
 * a HomePage, signs in through ModuleCenter, and clicks the seventh child of the tab bar to show
 * the dialog on its settings page. It then drives the ViewFlipper by clicking views by id and
 * checks which child is displayed. Choices are checked where NotificationUtil stores them, and
 * feedback through its tip and toast. The update check is judged by the dialog it shows, the
 * download notice and the install intent it starts, all against the local web services reset once
 * for the class.
 */
package com.duowan.pad.dialog.view;

import static com.duowan.pad.dialog.LoginDialogTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.net.UpdateModule;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** The settings dialog of the home page: notices, voice, chat background, feedback, update. */
@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {
    private HomePage home;
    private View dialog;
    private ViewFlipper pages;

    @BeforeClass
    public static void web() throws Exception {
        // Started and reset once for the class, since the feedback and update checks reach these
        // services.
        WebServices.start().reset();
    }

    @Before
    public void openSettings() throws Exception {
        home = Robolectric.buildActivity(HomePage.class).setup().get();
        // Signs in through the interface call rather than the dialog, and run lets the result
        // arrive before the settings tab is opened.
        ModuleCenter.callInterface(E_Interface_Biz.E_userLogin, "henry", "secret1");
        run(300);
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(6).performClick(); // the settings tab
        // The decor view is kept for every click in the test; the settings tab reuses the login
        // dialog, which must be showing with SETTING_VIEW displayed.
        dialog = LoginDialog.getInstance(home).getWindow().getDecorView();
        pages = (ViewFlipper) dialog.findViewById(R.id.view_flipper);
        assertTrue(LoginDialog.getInstance(home).isShowing());
        assertEquals(LoginViewFlipper.SETTING_VIEW, pages.getDisplayedChild());
    }

    private void click(int id) {
        // Looks the id up in the whole dialog, so it reaches views on any flipper page, shown or
        // not.
        dialog.findViewById(id).performClick();
    }

    @Test
    public void noticeVoiceAndChatBackgroundChoicesAreKept() {
        click(R.id.msg_notify);
        assertEquals(LoginViewFlipper.MESSAGE_NOTIFICATION_VIEW, pages.getDisplayedChild());
        click(R.id.buddy_voice_setting);
        assertEquals(LoginViewFlipper.VOICE_SETTING_VIEW, pages.getDisplayedChild());
        // The sound setting is read first, so the test holds whichever way it starts: one click
        // must flip it, and the open icon must be gone when it was on and visible when it was off.
        boolean on = NotificationUtil.isNewBuddyMsgSoundNofifyOn(home);
        click(R.id.buddy_voice);
        assertEquals(!on, NotificationUtil.isNewBuddyMsgSoundNofifyOn(home));
        assertEquals(on ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.iv_buddy_voice_open).getVisibility());
        click(R.id.msg_setting_back);
        assertEquals(LoginViewFlipper.MESSAGE_NOTIFICATION_VIEW, pages.getDisplayedChild());
        click(R.id.msg_notification_back);
        assertEquals(LoginViewFlipper.SETTING_VIEW, pages.getDisplayedChild());

        click(R.id.choose_chat_bg);
        assertEquals(LoginViewFlipper.CHAT_BG_VIEW, pages.getDisplayedChild());
        GridView grid = (GridView) dialog.findViewById(R.id.chat_bg_grid_view);
        // Picking position 2 of the grid stores the drawable id of that background, as a string,
        // under CHAT_BACKGROUND_SELECTED.
        grid.performItemClick(null, 2, 2);
        assertEquals(String.valueOf(R.drawable.background_facula), NotificationUtil.getCommonPreference(home)
                .getString(ChooseChatBgView.CHAT_BACKGROUND_SELECTED, null));
    }

    @Test
    public void feedbackIsCheckedAndSent() throws Exception {
        click(R.id.feedback_button);
        assertEquals(LoginViewFlipper.FEEDBACK_VIEW, pages.getDisplayedChild());
        View feedback = dialog.findViewById(R.id.feedback);
        TextView tip = (TextView) feedback.findViewById(R.id.feedback_tip_text);
        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText("   ");
        // Text of spaces only counts as empty, so the tip says the feedback cannot be empty.
        feedback.findViewById(R.id.feedback_button).performClick();
        assertEquals(home.getString(R.string.feedback_cannot_null), tip.getText().toString());

        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText("The channel list is slow");
        ((CheckBox) feedback.findViewById(R.id.feedback_log)).setChecked(true);
        // With text entered and the log box checked, the feedback is sent, and success shows a
        // toast and closes the dialog.
        feedback.findViewById(R.id.feedback_button).performClick();
        run(300);
        assertEquals(home.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertFalse(LoginDialog.getInstance(home).isShowing());
    }

    @Test
    public void updateCheckFindsTheNewVersionAndDownloadsIt() throws Exception {
        click(R.id.check_version_update_layout);
        // Polls until the latest dialog both shows and holds an update_now view, which marks the
        // update prompt, or until about five seconds pass.
        for (int i = 0; i < 100 && !dialogShows(R.id.update_now); i++) run(50);
        View update = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The prompt text must carry the release notes that the update check served.
        assertTrue(((TextView) update.findViewById(R.id.update_info_Prompts)).getText().toString().contains("Faster home page"));
        update.findViewById(R.id.update_now).performClick();
        // its notice shows from the start
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The downloading notice with id 3 must exist right after the click, before any looper
        // run.
        assertEquals(home.getString(R.string.file_downloading),
                shadowOf(shadowOf(manager).getNotification(3)).getContentText().toString());
        Intent install = null;
        // Polls for up to about five seconds for the installer intent started on the application.
        for (int i = 0; i < 100 && install == null; i++) {
            run(50);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the package through the app's provider, not from a file uri
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void updateCheckWhenThereIsNone() throws Exception {
        // With the installed version name raised and the update configuration read again, the
        // check must find nothing to offer and show the not-available toast.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionName = "1.0.1";
        UpdateModule.initAppUpdateConfiguration(); // as at the start of the newer version
        click(R.id.check_version_update_layout);
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) run(50);
        assertEquals(home.getString(R.string.update_not_available), ShadowToast.getTextOfLatestToast());
    }

    private static boolean dialogShows(int id) {
        // The latest dialog may be null before any is shown, and the lookup by id tells the update
        // prompt apart from other dialogs.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }
}
