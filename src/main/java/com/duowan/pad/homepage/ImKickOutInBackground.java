/*
 * Activity shown after the session is lost, which explains the reason passed in the "reason"
 * intent extra and offers re-login, tourist mode or cancel. Re-login checks the network,
 * subscribes to network status changes, requests a forced re-login, hides the alert and shows a
 * progress dialog. A login-success event closes the progress and finishes; a login failure while a
 * user is logged in shows a toast and the alert again; a network loss closes the progress. Tourist
 * mode and cancel both clear the saved auto-login user and mark HomePage as logged out before
 * finishing.
 */
package com.duowan.pad.homepage;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.ui.YActivity;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.pad.ui.widget.YYProgressHud;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;

public class ImKickOutInBackground extends YActivity {
    /**
     * 提示用户登录或者重试的提示框
     */
    private LinearLayout mAlert;

    /**
     * Reason codes matched in showLoginKickedDialog; 1 is also the default when the intent carries
     * no reason.
     */
    private final int LOGIN_EVENT_NOTIFY_UNKNOWN_ERROR = 1;

    private final int LOGIN_EVENT_NOTIFY_SERVER_BROKEN = 2;

    private final int LOGIN_EVENT_NOTIFY_GLOBALBAN_KICK = 3;

    private final int LOGIN_EVENT_NOTIFY_KICKOUT = 4;

    private final int LOGIN_EVENT_NOTIFY_FREEZE_KICK = 5;

    private TextView title;

    private Button loginAgainBtn = null;

    private Button touristsVisitBtn = null;

    private TextView cancel;

    /**
     * Created in initView and shown only during a re-login attempt.
     */
    public Dialog mProgressHudDialog = null;

    private YYProgressHud mLoadingProgress;

    /**
     * APP全局事件
     */
    @IAEvent(E_Event_Biz.E_LoginSuccessful)
    public void onLoginSuccessful(Integer integer, Object[] objects) {
        // Closes the progress dialog and finishes, run through ModuleCenter.runAsync.
        ModuleCenter.runAsync(new Runnable() {

            @Override
            public void run() {
                closeProgressHud();
                finish();
            }
        });
    }

    @IAEvent(E_Event_Biz.E_LoginFailed)
    public void onLoginFailed(Integer integer, Object[] objects) {

        // Failures are reported only while Ln reports a logged-in user; the isShown check skips
        // re-showing an alert already on screen.
        if (Ln.isUserLogined()) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    YToast.show(R.string.login_failed);
                    if (!mAlert.isShown()) {
                        mAlert.setVisibility(View.VISIBLE);
                    }
                }

            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kickout_alert);
        initView();
        initListener();
        // With no extra the reason is 1, giving the unknown-error text with the re-login button
        // visible.
        showLoginKickedDialog(getIntent().getIntExtra("reason", LOGIN_EVENT_NOTIFY_UNKNOWN_ERROR));
    }

    @Override
    protected void onDestroy() {
        // Drops a network subscription that a re-login attempt may still hold.
        Event.NetworkStatusChanged.disconnect(this, "onNetworkStatusChanged");
        super.onDestroy();
    }

    private void initView() {
        mAlert = (LinearLayout)findViewById(R.id.rl_alert);
        title = (TextView)findViewById(R.id.title);
        loginAgainBtn = (Button)findViewById(R.id.login_again);
        touristsVisitBtn = (Button)findViewById(R.id.tourists_visit);
        cancel = (TextView)findViewById(R.id.cancel);
        mProgressHudDialog = new Dialog(this, R.style.dialog);
        mProgressHudDialog.setContentView(R.layout.global_progress_hud_view);
        // Outside taps cannot dismiss the progress; it closes on login success or network loss.
        mProgressHudDialog.setCanceledOnTouchOutside(false);
        mLoadingProgress = (YYProgressHud)mProgressHudDialog.findViewById(R.id.logining_progress);

    }

    private void initListener() {
        loginAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline: a toast only, the alert stays and no subscription or login request is
                // made.
                if (!Ln.isNetworkAvailable()) {
                    YToast.show(R.string.network_unavailable);
                    return;
                }
                // The subscription is made before the login request so a drop during the attempt
                // is reported.
                Event.NetworkStatusChanged.connect(ImKickOutInBackground.this, "onNetworkStatusChanged");
                ModuleCenter.callInterface(E_Interface_Biz.E_forceReUserLogin);
                mAlert.setVisibility(View.GONE);
                showProgressHud();
            }
        });

        touristsVisitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tourist mode and cancel behave the same: log out locally and leave.
                saveLoginOutState();
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLoginOutState();
                finish();
            }
        });
    }

    /**
     * Sets the static HomePage.mLogout flag and stores an empty AUTO_LOGIN_USER in the "yyHD"
     * preferences; commit writes synchronously.
     */
    private void saveLoginOutState() {
        HomePage.mLogout = true;
        SharedPreferences sharedPreferences = getSharedPreferences("yyHD", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("AUTO_LOGIN_USER", "");
        editor.commit();
    }

    private void showLoginKickedDialog(int reason) {
        // Global ban (3) and freeze (5) hide the re-login button; codes 1, 2, 4 and any unlisted
        // code show it, unlisted codes with the account-offline text. E.g. reason 3 shows the ban
        // text with no re-login.
        switch (reason) {
            case LOGIN_EVENT_NOTIFY_UNKNOWN_ERROR:
                title.setText(R.string.sorry_unknow_error);
                loginAgainBtn.setVisibility(View.VISIBLE);
                break;
            case LOGIN_EVENT_NOTIFY_SERVER_BROKEN:
                title.setText(R.string.server_broken);
                loginAgainBtn.setVisibility(View.VISIBLE);
                break;
            case LOGIN_EVENT_NOTIFY_GLOBALBAN_KICK:
                title.setText(R.string.account_global_ban);
                loginAgainBtn.setVisibility(View.GONE);
                break;
            case LOGIN_EVENT_NOTIFY_KICKOUT:
                title.setText(R.string.login_in_other_equipment);
                loginAgainBtn.setVisibility(View.VISIBLE);
                break;
            case LOGIN_EVENT_NOTIFY_FREEZE_KICK:
                title.setText(R.string.account_freeze);
                loginAgainBtn.setVisibility(View.GONE);
                break;
            default:
                title.setText(R.string.account_offline);
                loginAgainBtn.setVisibility(View.VISIBLE);
                break;
        }

    }


    /**
     * The progress view is made visible again each time, since closeProgressHud hides it.
     */
    public void showProgressHud() {
        mProgressHudDialog.show();
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    public void closeProgressHud() {
        mLoadingProgress.setVisibility(View.GONE);
        mProgressHudDialog.dismiss();
    }

    /**
     * On false, closes the progress and shows a network toast; the subscription ends on the first
     * callback whatever its value, so a network-up event also stops monitoring.
     */
    public void onNetworkStatusChanged(Boolean b) {
        if (!b) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    closeProgressHud();
                    YToast.show(R.string.network_exception);
                }
            });
        }
        Event.NetworkStatusChanged.disconnect(this, "onNetworkStatusChanged");
    }
}
