/*
 * Starts the SDK the way the app does and checks that it ends in a guest login. It initializes
 * SdkConfig, registers the callbacks and drains the main looper, then asserts the login result,
 * that the uid is a guest uid, and that the stored app name equals the product name.
 */
package com.duowan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.ark.app.BaseApp;
import com.duowan.mobile.login.LoginUtils;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.AppModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.LoginCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's SDK start: models set up through the native core, then a guest login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkConfigTest {

    /**
     * Records only the guest login and ignores the other two callbacks. The uid is read inside the
     * callback, so it reflects the state when the login arrived.
     */
    static class GuestListener implements LoginCallback.Login {
        TypeInfo.LoginResult result;
        long uid;

        @Override
        public void onLogin(String account, TypeInfo.LoginResult r) {
        }

        @Override
        public void onLoginBroken(String account, TypeInfo.LoginResult r) {
        }

        @Override
        public void onGuestLogin(TypeInfo.LoginResult r) {
            result = r;
            uid = SelfInfoModel.uid();
        }
    }

    @Test
    public void initSetsUpTheSdkAndEndsInAGuestLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BaseApp.gContext is a static global, so it is pointed at the test application before
        // init.
        BaseApp.gContext = app;
        GuestListener listener = new GuestListener();
        NotificationCenter.INSTANCE.addObserver(listener);
        try {
            // in BizApp's order: the callbacks are registered after init has asked for the login
            SdkConfig.init(app);
            RegisterCallback.startup();
            // Idling the main looper runs the work posted during start, so the guest login
            // callback fires before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The observer is removed in finally, so a failed start does not leave it registered
            // for later tests.
            NotificationCenter.INSTANCE.removeObserver(listener);
        }
        assertEquals(TypeInfo.LoginResult.LoginResultSucceeded, listener.result);
        // The cast narrows the stored long uid to the int that isGuestUid takes.
        assertTrue(LoginUtils.isGuestUid((int) listener.uid));
        // getAppName returns bytes, so they are decoded as UTF-8 before the comparison.
        assertEquals(SdkConfig.productName, new String(AppModel.getAppName(), "UTF-8"));
    }
}
