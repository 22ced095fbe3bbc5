/*
 * Wraps the SDK login calls and records, in the auto_login config flag, whether the last
 * successful login was by account or as a guest. Account login through userLogin runs on the
 * shared Helper pool, while logout and guest login run on the caller's thread. The
 * LoginCallback.Login methods react to results, and start and stop only defer to BizModel.
 */
package com.duowan.biz;

import com.duowan.ark.util.Config;
import com.duowan.biz.ui.BizModel;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.LoginCallback;

import java.util.Map;

public class HelperModel extends BizModel implements LoginCallback.Login {
    /**
     * Runs the account login on the shared Helper pool instead of the caller's thread, always
     * requesting online status.
     */
    public static void userLogin(final String user, final String pass) {
        Helper.run(new Runnable() {
            @Override
            public void run() {
                TypeInfo.LoginOption loginOption = new TypeInfo.LoginOption();
                loginOption.onlineStatus = TypeInfo.OnLineStatus.OnlineStatusOnline;
                LoginModel.login(user, pass, loginOption);
            }
        });
    }

    public static void updateMyInfo(final Map<TypeInfo.ChangeMyInfoType, Object> infoMap) {
        Helper.run(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void logout() {
        LoginModel.logout();
    }

    public void guestLogin() {
        LoginModel.guestLogin();
    }

    @Override
    public void onLogin(String user, TypeInfo.LoginResult result) {
        if (result == TypeInfo.LoginResult.LoginResultSucceeded) {
            // A successful account login turns auto_login on and a successful guest login turns it
            // off, so the flag tracks which kind succeeded last.
            Config.getInstance().setBoolean("auto_login", true);
        }
    }

    @Override
    public void onLoginBroken(String user, TypeInfo.LoginResult result) {
    }

    @Override
    public void onGuestLogin(TypeInfo.LoginResult result) {
        if (result == TypeInfo.LoginResult.LoginResultSucceeded) {
            Config.getInstance().setBoolean("auto_login", false);
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Same login as userLogin, but run synchronously on the calling thread.
     */
    private void pUserLogin(String user, String pass) {
        TypeInfo.LoginOption loginOption = new TypeInfo.LoginOption();
        loginOption.onlineStatus = TypeInfo.OnLineStatus.OnlineStatusOnline;
        LoginModel.login(user, pass, loginOption);
    }

    private String getUploadAvatarUrl(int uid) {
        // Picks one of six hosts from the uid. For uid 12345: 12345 % 100 = 45, 45 % 6 = 3, and
        // adding 1 gives host 4. A non-negative uid always lands in 1 to 6.
        return "http://uplogo" + (uid % 100 % 6 + 1) + ".upload.example:8080/album/upload";
    }

    /**
     * Interface fields are implicitly static and final.
     */
    public static interface CallbackMessage {
        public final int UPLOAD_AVATAR_RESULT   = 0;
        public final int NETWORK_CHANGE         = 1;
    }
}
