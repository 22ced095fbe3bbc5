/*
 * Drives sign-in through the home page's login dialog under Robolectric. Each test starts from a
 * freshly set-up HomePage, fills the dialog's fields or clicks its controls, and lets the main
 * looper run. It then checks the login state through YY, Properties.loginMode and LoginModel's
 * account history. Core events that the UI only reacts to, such as a wrong password, a kick-off or
 * an IM link closing, are raised by calling the observers registered in NotificationCenter
 * directly. The static run helper is also imported by the other dialog and viewer tests.
 */
package com.duowan.pad.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.dialog.view.RegisterWebView;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.ImKickOutInBackground;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.login.LoginModule;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ImCallback;
import com.yy.sdk.callback.LoginCallback;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import webservices.WebServices;

/** Sign in from the home page through the login dialog, against the native-core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    /**
     * Kept so a test can move the activity through later lifecycle steps, as the background kick
     * does with pause().
     */
    private ActivityController<HomePage> controller;
    private HomePage home;

    @Before
    public void openHome() throws Exception {
        // setup() creates, starts and resumes the activity, and run(300) then lets the work it
        // posted finish before any test step.
        controller = Robolectric.buildActivity(HomePage.class).setup();
        home = controller.get();
        run(300);
    }

    /**
     * Pumps the main looper every 20 ms until at least the given time has passed, then once more,
     * so tasks posted near the end also run; with 0 it still idles twice and sleeps once.
     */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialog() {
        // The dialog is looked up through getInstance(home) each time rather than kept, and all
        // field lookups go through its decor view.
        return LoginDialog.getInstance(home).getWindow().getDecorView();
    }

    private TextView signIn(String name, String password) throws Exception {
        // The avatar is clicked only when the dialog is not showing, so a second sign-in in the
        // same test reuses the open dialog.
        if (!LoginDialog.getInstance(home).isShowing()) {
            home.findViewById(R.id.avatar).performClick();
        }
        ((EditText) dialog().findViewById(R.id.account_edit)).setText(name);
        ((EditText) dialog().findViewById(R.id.password_edit)).setText(password);
        dialog().findViewById(R.id.login_button).performClick();
        // The tip is read after the looper has run, so it holds what the input checks or the
        // core's answer put there.
        run(300);
        return (TextView) dialog().findViewById(R.id.tip_text);
    }

    @Test
    public void signInWithNameAndPasswordThenLogOut() throws Exception {
        // Before any sign-in the app is in guest mode.
        assertEquals(LoginModule.LoginMode.LM_GuestLogin, Properties.loginMode.get());
        assertFalse(YY.isUserLogined());
        signIn("Rosa_T", "secret1");
        assertTrue(YY.isUserLogined());
        assertEquals(LoginModule.LoginMode.LM_UserLogin, Properties.loginMode.get());
        // The typed name had capitals, but the history holds it in lower case.
        assertEquals("rosa_t", LoginModel.accountsHistory().get(0).name);
        Button button = (Button) dialog().findViewById(R.id.login_button);
        assertEquals(home.getString(R.string.logout), button.getText().toString());

        // the next start of the app signs the same account in
        LoginModel.logout();
        // The logout goes through LoginModel directly, not the dialog, and the second HomePage
        // built below must sign the account in again by itself.
        run(300);
        assertFalse(YY.isUserLogined());
        Robolectric.buildActivity(HomePage.class).setup();
        run(300);
        assertTrue(YY.isUserLogined());

        // The same button now reads as logout, so clicking it signs out and turns its label back
        // to login.
        button.performClick();
        run(300);
        assertFalse(YY.isUserLogined());
        assertEquals(home.getString(R.string.login), button.getText().toString());
        // the core goes on as a guest by itself
        assertTrue(Ln.isOnline());
        assertEquals(LoginModule.LoginMode.LM_GuestLogin, Properties.loginMode.get());
    }

    @Test
    public void inputChecksAndWrongPassword() throws Exception {
        // Each bad input sets its own tip: an empty name, an empty password, a three-letter name
        // and a five-character password, and none of them signs the user in.
        assertEquals(home.getString(R.string.null_account), signIn("", "secret1").getText().toString());
        assertEquals(home.getString(R.string.null_password), signIn("alice", "").getText().toString());
        assertEquals(home.getString(R.string.error_length_account), signIn("abc", "secret1").getText().toString());
        assertEquals(home.getString(R.string.error_length_password), signIn("alice", "12345").getText().toString());
        assertFalse(YY.isUserLogined());

        // the core turns the password down: the tip tells it and the password is cleared
        ((EditText) dialog().findViewById(R.id.account_edit)).setText("carol");
        ((EditText) dialog().findViewById(R.id.password_edit)).setText("secret1");
        // The click sends this sign-in, and the wrong-password answer is then delivered by hand
        // through the Login observer before the looper runs, so the dialog treats it as the reply.
        dialog().findViewById(R.id.login_button).performClick();
        NotificationCenter.INSTANCE.getObserver(LoginCallback.Login.class)
                .onLogin("carol", TypeInfo.LoginResult.LoginResultPasswdError);
        run(300);
        TextView tip = (TextView) dialog().findViewById(R.id.tip_text);
        assertEquals(home.getString(R.string.error_account_or_password), tip.getText().toString());
        assertEquals("", ((EditText) dialog().findViewById(R.id.password_edit)).getText().toString());
    }

    @Test
    public void accountHistoryLogsInAgainAndIsRemoved() throws Exception {
        // The sign-in puts the account into the history, and the click below signs it out so the
        // history list can be opened.
        signIn("bobby", "secret1");
        dialog().findViewById(R.id.login_button).performClick(); // log out
        run(300);

        dialog().findViewById(R.id.popupwindow).performClick();
        // The history list is taken from the latest popup window recorded by the application
        // shadow, which the click above opened.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bobby", ((TextView) row.findViewById(R.id.yyAccount)).getText().toString());
        // Clicking the saved name signs in with it, with no password typed.
        row.findViewById(R.id.yyAccount).performClick();
        run(300);
        assertTrue(YY.isUserLogined());
        dialog().findViewById(R.id.login_button).performClick();
        run(300);

        dialog().findViewById(R.id.popupwindow).performClick();
        list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Deleting an entry asks for confirmation; the positive button removes it from the
        // history, empties the adapter and clears the account field.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteImage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertTrue(LoginModel.accountsHistory().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", ((EditText) dialog().findViewById(R.id.account_edit)).getText().toString());
    }

    @Test
    public void registerPageSignsTheNewAccountIn() throws Exception {
        home.findViewById(R.id.avatar).performClick();
        dialog().findViewById(R.id.register_textview).performClick();
        WebView web = (WebView) dialog().findViewById(R.id.register_webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The assert message is the loaded address, so a failure shows what the web view was
        // given.
        assertTrue(url, url.startsWith("https://register.example/"));
        // the page the web view loads: its form hands name, password and the page's token to the bridge
        WebServices.start();
        String html;
        // The page is fetched directly over HTTP, and its script is searched for the bridge
        // command and for a token.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the quoted value after "token:" in the page's script; it is passed back in the
        // bridge call so that it matches what the page issued.
        Matcher token = Pattern.compile("token: \"([^\"]+)\"").matcher(html);
        assertTrue(html, html.contains("external.sendCommand(\"loginYYClientByReg\"") && token.find());
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // The object registered under the name the page calls is taken from the shadow and called
        // directly with the JSON the form would send: name, password, token and passport.
        RegisterWebView.MyJavaScriptInterface page = (RegisterWebView.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("external");
        page.sendCommand("loginYYClientByReg", "{\"uname\":\"dave\",\"acctInfo\":\"pw\",\"token\":\"" + token.group(1) + "\",\"passport\":\"dave\"}");
        run(300);
        assertTrue(YY.isUserLogined());
        assertEquals("dave", LoginModel.accountsHistory().get(0).name);
    }

    @Test
    public void kickedAndOfflineDialogs() throws Exception {
        // Signs in and closes the login dialog, so the kick dialog becomes the latest AlertDialog.
        signIn("erin", "secret1");
        LoginDialog.close();
        NotificationCenter.INSTANCE.getObserver(LoginCallback.KickOff.class)
                .onKickOff(TypeInfo.KickOffReason.KickOffReasonMultiLogin, "");
        run(200);
        // The same dialog object receives the later freeze and offline events, and only its title
        // and buttons change, so the title view is read once and checked again below.
        AlertDialog kicked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(kicked.isShowing());
        TextView title = (TextView) shadowOf(kicked).getCustomTitleView();
        assertEquals(home.getString(R.string.login_in_other_equipment), title.getText().toString());
        assertEquals(View.VISIBLE, kicked.findViewById(R.id.login_again).getVisibility());
        // the dialog is tall enough for all of its buttons
        Rect shownPart = new Rect();
        View guest = kicked.findViewById(R.id.tourists_visit);
        // getGlobalVisibleRect returns true with a rect as tall as the button only when no part of
        // it is cut off.
        assertTrue(guest.getGlobalVisibleRect(shownPart) && shownPart.height() == guest.getHeight());
        kicked.findViewById(R.id.login_again).performClick(); // signs in again with the saved account
        run(300);
        assertTrue(YY.isUserLogined());

        NotificationCenter.INSTANCE.getObserver(LoginCallback.KickOff.class)
                .onKickOff(TypeInfo.KickOffReason.KickOffReasonFreeze, "");
        run(200);
        assertEquals(home.getString(R.string.account_freeze), title.getText().toString());
        // For a frozen account the login-again button is hidden.
        assertEquals(View.GONE, kicked.findViewById(R.id.login_again).getVisibility());

        // An IM login ack with the link closed is shown in the same dialog, as an offline notice.
        NotificationCenter.INSTANCE.getObserver(ImCallback.ImLogin.class)
                .onImLoginAck(TypeInfo.LoginResult.LoginResultLinkdClosed, 0);
        run(200);
        assertEquals(home.getString(R.string.account_offline), title.getText().toString());
        kicked.findViewById(R.id.tourists_visit).performClick(); // go on as a guest
        run(300);
        assertFalse(YY.isUserLogined());
        assertTrue(Ln.isOnline());

        // in the background a kick opens its own screen
        controller.pause();
        // With the home page paused, a global-ban kick must start ImKickOutInBackground, carrying
        // the reason as an int extra that must equal 3 for this reason.
        NotificationCenter.INSTANCE.getObserver(LoginCallback.KickOff.class)
                .onKickOff(TypeInfo.KickOffReason.KickOffReasonGlobalBan, "");
        run(200);
        android.content.Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ImKickOutInBackground.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("reason", 0));
    }
}
