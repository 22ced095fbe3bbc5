/*
 * Runs LoginModel and ChannelModel operations through Core and checks the callbacks they end in.
 * setUp initialises Core with a main-looper Handler, registers the LoginCallback and
 * ChannelCallback interfaces with NotificationCenter and adds the Recorder as an observer;
 * tearDown removes it. Callbacks are posted to that handler, so nothing is recorded until next()
 * idles the looper, returns the newest event and clears the list.
 */
package com.yy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.callback.ChannelCallback;
import com.yy.sdk.callback.LoginCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Model operations through the native-core stand-in to the callbacks they end in. */
@RunWith(RobolectricTestRunner.class)
public class LoginModelTest {

    /**
     * Implements the callback interfaces so NotificationCenter delivers login and channel events
     * to it; it records short strings only for the events the tests check and ignores the rest.
     */
    static class Recorder implements LoginCallback.Login, ChannelCallback.JoinQuitChannel, ChannelCallback.ChannelText {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onLogin(String account, TypeInfo.LoginResult result) {
            events.add("login " + account + " " + result);
        }

        @Override
        public void onLoginBroken(String account, TypeInfo.LoginResult result) {
            events.add("broken " + account);
        }

        @Override
        public void onGuestLogin(TypeInfo.LoginResult result) {
            events.add("guest " + result);
        }

        @Override
        public void onJoinChannel(TypeInfo.JoinChannelResult result, long asid, long sid) {
            events.add("join " + result + " " + sid);
        }

        @Override
        public void onQuitChannel(boolean success, long sid) {
            events.add("quit " + sid);
        }

        @Override
        public void onKickOff(TypeInfo.ChannelKickOffReason reason, long sid, long subSid, long admin, long to, String info) {
        }

        @Override
        public void onSetChannelText(long sid, long uid, TypeInfo.ChannelTextStatus status) {
        }

        @Override
        public void onTextArrived(long uid, String nick, long subSid, String text, long time, TypeInfo.ChannelChatUserExtInfo ext, Map<String, String> map) {
            events.add("text " + nick + ": " + text);
        }

        @Override
        public void onTextChatServiceResult(TypeInfo.ChannelTextReject reject) {
        }

        @Override
        public void onWhisperChatNotify(long uid, String nick, String text) {
        }

        @Override
        public void onWhisperChatAuthNotify(long sid, TypeInfo.ChannelWhisperAuth auth) {
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Core gets a main-looper Handler, which is why callbacks land only once the looper is
        // idled.
        Core.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), TypeInfo.ProtocolType.ProxyBProtocol);
        NotificationCenter.INSTANCE.addCallbacks(LoginCallback.class);
        NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.class);
        NotificationCenter.INSTANCE.addObserver(recorder);
    }

    @After
    public void tearDown() {
        // NotificationCenter.INSTANCE is shared, so without this a finished test's recorder would
        // keep receiving later tests' events.
        NotificationCenter.INSTANCE.removeObserver(recorder);
    }

    /**
     * Returns null if nothing was recorded; only the newest event is returned, and any earlier
     * ones from the same idle are discarded.
     */
    private String next() {
        shadowOf(Looper.getMainLooper()).idle();
        String last = recorder.events.isEmpty() ? null : recorder.events.get(recorder.events.size() - 1);
        recorder.events.clear();
        return last;
    }

    @Test
    public void guestLoginReachesTheCallback() {
        LoginModel.guestLogin();
        // Checked before next(): the guest result is still waiting on the main looper.
        assertTrue("events wait for the handler", recorder.events.isEmpty());
        assertEquals("guest LoginResultSucceeded", next());
        assertTrue(LoginModel.isLogined());
        // A guest counts as logged in but not as a user login.
        assertFalse(LoginModel.isUserLogin());
    }

    @Test
    public void aNameSignsInJoinsTheHistoryAndSignsOut() {
        LoginModel.login("alice", "secret", new TypeInfo.LoginOption());
        assertEquals("login alice LoginResultSucceeded", next());
        assertTrue(LoginModel.isUserLogin());

        LoginModel.loginByAccountHistory("alice", new TypeInfo.LoginOption());
        assertEquals("login alice LoginResultSucceeded", next());
        // The login puts the account first in the history.
        assertEquals("alice", LoginModel.accountsHistory().get(0).name);

        LoginModel.removeAccount("alice");
        // Removing the only account leaves the history empty.
        assertEquals(0, LoginModel.accountsHistory().size());
        // signed out, the core goes on as a guest
        LoginModel.logout();
        // Logging out is followed by a guest login, reported like guestLogin's.
        assertEquals("guest LoginResultSucceeded", next());
        assertFalse(LoginModel.isUserLogin());
    }

    @Test
    public void aSignedInUserJoinsAChannelAndChatReachesIt() {
        LoginModel.login("carol", "pw", new TypeInfo.LoginOption());
        next();
        ChannelModel.joinChannel(5000, 0, true, "", null);
        // Idled directly instead of through next(), because the join may record several events and
        // only the join line is checked with contains.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.events.contains("join JoinChannelResultSuccess 5000"));
        recorder.events.clear();
        assertEquals(5000, ChannelModel.sid());

        // sendText answers at once with its result; the echoed text arrives later as a callback.
        TypeInfo.SendTextResultInfo res = ChannelModel.sendText(ChannelModel.subSid(), "hello", 0);
        assertEquals(TypeInfo.SendTextResult.SendTextResultOk, res.result);
        assertEquals("text carol: hello", next());

        ChannelModel.quitChannel();
        assertEquals("quit 5000", next());
        // After quitting, sid reads 0.
        assertEquals(0, ChannelModel.sid());
    }
}
