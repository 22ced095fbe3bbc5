/*
 * Reacts to account and update events delivered to its @IAEvent and @IAYSignal methods, mostly by
 * showing dialogs. Kick-out and IM-offline events both go to showLoginKickedDialog. On first use
 * it builds one AlertDialog around a LoginKickedView and a title TextView; later calls only change
 * the title and the login-again button. Login success closes the progress HUD that LoginKickedView
 * opened for a re-login, and logging out from the dialog also clears the saved auto-login user.
 */
package com.duowan.pad.ui.liveshow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.ui.widget.ArkAlert;
import com.duowan.ark.util.DensityUtil;
import com.duowan.pad.R;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.dialog.UpdateDialog;
import com.duowan.pad.ui.YActivity;
import com.duowan.pad.ui.annotation.IAEvent;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.net.UpdateModule;

public class LiveShowActivity extends YActivity {

    /**
     * Created with the kicked dialog on first need and reused after; null until then, so handlers
     * check it before use.
     */
    private LoginKickedView mLoginKickedView = null;
    // title of the kicked dialog, kept so later kicks can update its text
    private TextView mKickedTitleTV = null;

    /**
     * Reason codes expected as the E_KickOut argument. Any other value, including the -1 sent for
     * IM offline, shows the generic offline text.
     */
    private final int LOGIN_EVENT_NOTIFY_UNKNOWN_ERROR = 1;
    private final int LOGIN_EVENT_NOTIFY_SERVER_BROKEN = 2;
    private final int LOGIN_EVENT_NOTIFY_GLOBALBAN_KICK = 3;
    private final int LOGIN_EVENT_NOTIFY_KICKOUT = 4;
    private final int LOGIN_EVENT_NOTIFY_FREEZE_KICK = 5;

    @IAEvent(E_Event_Biz.E_UpdateResult_Arrived)
    public void onSetUpdateResult(Integer evt, Object[] args) {
        // args[0] is the update result and args[1] the note text, both passed on to the update
        // dialog.
        UpdateModule.UpdateResult result = (UpdateModule.UpdateResult) args[0];
        String note = (String) args[1];
        UpdateDialog.getInstance(this).showUpdateResult(result, note);
    }

    @IAEvent(E_Event_Biz.E_KickOut)
    public void onKickOut(Integer evt, Object[] args) {
        int reason = (Integer) args[0];
        showLoginKickedDialog(reason);
    }

    @IAEvent(E_Event_Biz.E_LoginEvent)
    public void onLoginEvent(Integer evt, Object[] args) {
        // The note is HTML, and LinkMovementMethod lets links in it be tapped; the padding is 13dp
        // converted to pixels.
        String kicknote = (String)args[0];
        ArkAlert.Builder builder = new ArkAlert.Builder(this);
        TextView titleTV = new TextView(this);
        titleTV.setText(Html.fromHtml(kicknote));
        titleTV.setTextSize(18);
        titleTV.setTextColor(Color.BLACK);
        int padding = DensityUtil.dip2px(this, 13);
        titleTV.setPadding(padding, padding, padding, padding);
        titleTV.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setCustomTitle(titleTV);
        builder.setPositiveButton(android.R.string.ok, null).show();
    }

    @IAEvent(E_Event_Biz.E_LoginSuccessful)
    public void onLoginSuccessful(Integer evt, Object[] args) {
        // The HUD is closed through ModuleCenter.runAsync; if no kicked dialog was ever built,
        // there is no HUD to close.
        ModuleCenter.runAsync(new Runnable() {
            @Override
            public void run() {
                if(mLoginKickedView != null) {
                    mLoginKickedView.closeProgressHud();
                }
            }
        });
    }

    @IAEvent(E_Event_Biz.E_LoginFailed)
    public void onLoginFailed(Integer evt, Object[] args) {
        // The failure toast appears only when Ln reports a logged-in user.
        if(Ln.isUserLogined()) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    YToast.show(R.string.login_failed);
                }
            });
        }
    }

    @IAEvent(E_Event_Biz.E_ImOffline)
    public void onImOffline(Integer evt, Object[] args) {
        showLoginKickedDialog(-1);
    }

    /**
     * Title view and dialog are built once. A repeat call reuses them, changes the text and button
     * visibility, and shows the dialog again sized from kick_out_width and kick_out_height.
     */
    private void showLoginKickedDialog(int reason) {
        // Any open login dialog is closed first so that only the kicked dialog is on screen.
        if(LoginDialog.getInstance(this).isShowing()) LoginDialog.close();

        if(mKickedTitleTV == null) {
            mKickedTitleTV = new TextView(this);
            mKickedTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ssp_min));
            mKickedTitleTV.setTextColor(getResources().getColor(R.color.text_blue));
            // Adding 0.5 before the cast rounds to the nearest pixel: 19.6 becomes 20.
            int padding = (int)(getResources().getDimension(R.dimen.ndp_20)+0.5f);
            mKickedTitleTV.setPadding(padding, padding, padding, padding);
        }
        TextView titleTV = mKickedTitleTV;

        if(mLoginKickedView == null) {
            mLoginKickedView = new LoginKickedView(this);
            Dialog dialog = new AlertDialog.Builder(this).
                    setCustomTitle(titleTV).
                    setView(mLoginKickedView).
                    setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel logs out and clears the saved auto-login user, the same as
                            // the tourist button in LoginKickedView.
                            ModuleCenter.callInterface(E_Interface_Biz.E_logout);
                            saveLogoutState();
                        }
                    }).
                    create();
            dialog.getWindow().setGravity(Gravity.CENTER);
            // Outside touches do not close it, so the user must pick an option.
            dialog.setCanceledOnTouchOutside(false);
            // The view keeps the dialog so its own buttons can dismiss it.
            mLoginKickedView.setDialog(dialog);
        }

        // Global ban and freeze hide the login-again button; every other reason keeps it visible.
        switch (reason) {
        case LOGIN_EVENT_NOTIFY_UNKNOWN_ERROR:
            titleTV.setText(R.string.sorry_unknow_error);
            mLoginKickedView.getLoginAgainBtn().setVisibility(View.VISIBLE);
            break;
        case LOGIN_EVENT_NOTIFY_SERVER_BROKEN:
            titleTV.setText(R.string.server_broken);
            mLoginKickedView.getLoginAgainBtn().setVisibility(View.VISIBLE);
            break;
        case LOGIN_EVENT_NOTIFY_GLOBALBAN_KICK:
            titleTV.setText(R.string.account_global_ban);
            mLoginKickedView.getLoginAgainBtn().setVisibility(View.GONE);
            break;
        case LOGIN_EVENT_NOTIFY_KICKOUT:
            titleTV.setText(R.string.login_in_other_equipment);
            mLoginKickedView.getLoginAgainBtn().setVisibility(View.VISIBLE);
            break;
        case LOGIN_EVENT_NOTIFY_FREEZE_KICK:
            titleTV.setText(R.string.account_freeze);
            mLoginKickedView.getLoginAgainBtn().setVisibility(View.GONE);
            break;
        default:
            titleTV.setText(R.string.account_offline);
            mLoginKickedView.getLoginAgainBtn().setVisibility(View.VISIBLE);
            break;
        }
        int width = getResources().getDimensionPixelSize(R.dimen.kick_out_width);
        int heigh = getResources().getDimensionPixelSize(R.dimen.kick_out_height);
        // The window size is set after show, in pixels from dimension resources.
        mLoginKickedView.getDialog().show();
        mLoginKickedView.getDialog().getWindow().setLayout(width, heigh);
    }

    @IAYSignal(YSignal.OpenWeb)
    public void onOpenWeb(String url) {
        StartActivity.web(this, url);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are removed or dismissed before super.onDestroy so that none outlives the
        // activity's window.
        LoginDialog.removeDialog();
        if(mLoginKickedView != null && mLoginKickedView.getDialog().isShowing()) {
            mLoginKickedView.getDialog().dismiss();
        }
        super.onDestroy();
    }

    private void saveLogoutState() {
        // Mode 0 is MODE_PRIVATE; an empty AUTO_LOGIN_USER is written synchronously by commit.
        SharedPreferences settings = getSharedPreferences("yyHD", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AUTO_LOGIN_USER", "");
        editor.commit();
    }
}
