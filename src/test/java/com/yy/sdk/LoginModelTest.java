package com.yy.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.login.LoginUtils;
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

    static class Recorder implements LoginCallback.Login, ChannelCallback.JoinQuitChannel, ChannelCallback.ChannelText {
        final List<String> events = new ArrayList<String>();
        long uidAtLogin;

        @Override
        public void onLogin(String account, TypeInfo.LoginResult result) {
            uidAtLogin = SelfInfoModel.uid();
            events.add("login " + account + " " + result);
        }

        @Override
        public void onLoginBroken(String account, TypeInfo.LoginResult result) {
            events.add("broken " + account);
        }

        @Override
        public void onGuestLogin(TypeInfo.LoginResult result) {
            uidAtLogin = SelfInfoModel.uid();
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
        Core.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), TypeInfo.ProtocolType.ProxyBProtocol);
        NotificationCenter.INSTANCE.addCallbacks(LoginCallback.class);
        NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.class);
        NotificationCenter.INSTANCE.addObserver(recorder);
    }

    @After
    public void tearDown() {
        NotificationCenter.INSTANCE.removeObserver(recorder);
    }

    private String next() {
        shadowOf(Looper.getMainLooper()).idle();
        String last = recorder.events.isEmpty() ? null : recorder.events.get(recorder.events.size() - 1);
        recorder.events.clear();
        return last;
    }

    @Test
    public void guestLoginReachesTheCallbackWithAGuestUid() {
        LoginModel.guestLogin();
        assertTrue("events wait for the handler", recorder.events.isEmpty());
        assertEquals("guest LoginResultSucceeded", next());
        assertTrue(LoginUtils.isGuestUid((int) recorder.uidAtLogin));
        assertTrue(LoginModel.isLogined());
        assertFalse(LoginModel.isUserLogin());
    }

    @Test
    public void eachNameKeepsItsOwnUidAndJoinsTheHistory() {
        LoginModel.login("alice", "secret", new TypeInfo.LoginOption());
        assertEquals("login alice LoginResultSucceeded", next());
        long alice = recorder.uidAtLogin;
        assertFalse(LoginUtils.isGuestUid((int) alice));
        assertTrue(LoginModel.isUserLogin());

        LoginModel.login("bob", "other", new TypeInfo.LoginOption());
        next();
        assertNotEquals(alice, recorder.uidAtLogin);

        LoginModel.loginByAccountHistory("alice", new TypeInfo.LoginOption());
        assertEquals("login alice LoginResultSucceeded", next());
        assertEquals(alice, recorder.uidAtLogin);
        assertEquals("alice", LoginModel.accountsHistory().get(0).name);

        LoginModel.removeAccount("alice");
        assertEquals(1, LoginModel.accountsHistory().size());
        // signed out, the core goes on as a guest
        LoginModel.logout();
        assertEquals("guest LoginResultSucceeded", next());
        assertFalse(LoginModel.isUserLogin());
        assertTrue(LoginUtils.isGuestUid((int) SelfInfoModel.uid()));
    }

    @Test
    public void emptyPasswordOrUnknownHistoryNameIsRefused() {
        LoginModel.login("alice", "", new TypeInfo.LoginOption());
        assertEquals("login alice LoginResultPasswdError", next());
        LoginModel.loginByAccountHistory("nobody", new TypeInfo.LoginOption());
        assertEquals("login nobody LoginResultUserNonexist", next());
        assertFalse(LoginModel.isLogined());
    }

    @Test
    public void joiningAChannelNeedsALoginThenChatReachesTheChannel() {
        ChannelModel.joinChannel(5000, 0, true, "", null);
        assertEquals("join JoinChannelResultFail 5000", next());

        LoginModel.login("carol", "pw", new TypeInfo.LoginOption());
        next();
        ChannelModel.joinChannel(5000, 0, true, "", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.events.contains("join JoinChannelResultSuccess 5000"));
        recorder.events.clear();
        assertEquals(5000, ChannelModel.sid());
        assertEquals(3, ChannelModel.subChannelChildrenBySid(5000).size());
        assertEquals(TypeInfo.ChannelRole.ChannelRoleNormal, ChannelModel.userChannelRole());

        TypeInfo.SendTextResultInfo res = ChannelModel.sendText(ChannelModel.subSid(), "hello", 0);
        assertEquals(TypeInfo.SendTextResult.SendTextResultOk, res.result);
        assertEquals("text carol: hello", next());

        assertFalse(ChannelModel.canSpeak());
        ChannelModel.joinMicQueue();
        assertEquals(2, ChannelModel.micQueueUids().size());

        ChannelModel.quitChannel();
        assertEquals("quit 5000", next());
        assertEquals(0, ChannelModel.sid());
    }
}
