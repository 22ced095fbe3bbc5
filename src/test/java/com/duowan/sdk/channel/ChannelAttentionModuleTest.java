/*
 * Follows and unfollows an anchor through ChannelAttentionModule and records the business events
 * it fires, in order, as strings. The signed-in test logs in through LoginModel and waits for a
 * uid, then sets the user login mode. It then checks the attent state and count properties after
 * each call. The guest test sets the no-login mode and expects the login dialog event before the
 * follow failure.
 */
package com.duowan.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.login.LoginModule;
import com.yy.sdk.LoginModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** Follow and unfollow an anchor through the web-services stand-in, and the guest rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelAttentionModuleTest {
    /**
     * Each event is kept as its E_Event_Biz name, followed by a space and the first argument when
     * there are arguments.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private ChannelAttentionModule mModule;

    public void onEvent(Integer evt, Object[] args) {
        // evt is the event's ordinal in E_Event_Biz.
        mEvents.add(E_Event_Biz.values()[evt].name() + (args != null ? " " + args[0] : ""));
    }

    @Before
    public void setUp() throws Exception {
        WebServices.start().reset();
        BaseApp.gContext = RuntimeEnvironment.getApplication();
        mModule = new ChannelAttentionModule();
        for (E_Event_Biz e : new E_Event_Biz[]{E_Event_Biz.E_AttentLiveSuccess, E_Event_Biz.E_AttentLiveFail,
                E_Event_Biz.E_CancelAttentLiveSuccess, E_Event_Biz.E_ShowLoginDialog}) {
            // ModuleCenter calls onEvent by name for each of the four events the tests check.
            ModuleCenter.addEventTo(e, this, "onEvent");
        }
    }

    /**
     * Polls up to 200 times, sleeping 25 ms and idling the main looper each time, which is about 5
     * s, until count events have arrived.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && mEvents.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void followingAnAnchorSetsStateAndCountAndUnfollowingClearsThem() throws Exception {
        LoginModel.login("alice", "secret", new TypeInfo.LoginOption());
        // Login finishes asynchronously, so the test waits until the uid is non-zero.
        for (int i = 0; i < 200 && SelfInfoModel.uid() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The module reads the login mode, so it is set to user login before following.
        Properties.loginMode.set(LoginModule.LoginMode.LM_UserLogin);

        mModule.attentLive(601L);
        await(1);
        assertEquals("E_AttentLiveSuccess 601", mEvents.get(0));
        assertTrue(Properties.attentState.get());
        // Following sets the state true and the count to 1; unfollowing sets them back to false
        // and 0.
        assertEquals(1, (int) Properties.attentUsersNum.get());

        mModule.cancelAttentLive(601L);
        await(2);
        assertEquals("E_CancelAttentLiveSuccess 601", mEvents.get(1));
        assertFalse(Properties.attentState.get());
        assertEquals(0, (int) Properties.attentUsersNum.get());
    }

    @Test
    public void aGuestIsAskedToLogInAndTheFollowFails() {
        Properties.loginMode.set(LoginModule.LoginMode.LM_NoLogin);
        mModule.attentLive(601L);
        // For a guest both events fire inside the call and in this order, so no wait is needed.
        assertEquals("[E_ShowLoginDialog, E_AttentLiveFail 601]", mEvents.toString());
    }
}
