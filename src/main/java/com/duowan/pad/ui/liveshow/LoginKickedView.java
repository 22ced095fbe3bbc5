/*
 * Content view of the kicked dialog, with a login-again button, a tourist-visit button and a
 * separate progress HUD dialog. Login again needs a network: without one it only toasts and
 * dismisses. With one it subscribes to network changes, asks for a forced re-login, dismisses the
 * dialog and shows the HUD. The HUD is closed by onNetworkStatusChanged when the network is lost,
 * or by the hosting activity on login success. setDialog must be called before the buttons are
 * used, since both dismiss mDialog.
 */
package com.duowan.pad.ui.liveshow;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.pad.ui.widget.YYProgressHud;
import com.duowan.sdk.def.E_Interface_Biz;

/**
 * Kickout dialog
 */
public class LoginKickedView extends LinearLayout {
    /**
     * Progress widget inside mProgressHudDialog, shown and hidden together with it.
     */
    private YYProgressHud mLoadingProgress;
    private Button loginAgainBtn = null;
    private Button touristsVisitBtn = null;
    private Dialog mDialog = null;
    /**
     * Created in init with the HUD layout; outside touches do not close it.
     */
    public Dialog mProgressHudDialog = null;

    public LoginKickedView(Context context) {
        super(context);
        init(context);
    }

    public LoginKickedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoginKickedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    private void init(Context context) {
        // Inflated into this view with attach set to true, so findViewById below finds the
        // buttons.
        LayoutInflater.from(context).inflate(R.layout.dialog_login_kicked, this, true);

        mProgressHudDialog = new Dialog(getContext(), R.style.dialog);
        mProgressHudDialog.setContentView(R.layout.global_progress_hud_view);
        mProgressHudDialog.setCanceledOnTouchOutside(false);
        mLoadingProgress = (YYProgressHud) mProgressHudDialog.findViewById(R.id.logining_progress);

        loginAgainBtn = (Button) findViewById(R.id.login_again);
        touristsVisitBtn = (Button) findViewById(R.id.tourists_visit);
        loginAgainBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Ln.isNetworkAvailable()) {
                    YToast.show(R.string.network_unavailable);
                    mDialog.dismiss();
                    return;
                }

                // The method-name string must match onNetworkStatusChanged below; that handler
                // unsubscribes after its first notification.
                Event.NetworkStatusChanged.connect(LoginKickedView.this, "onNetworkStatusChanged");
                ModuleCenter.callInterface(E_Interface_Biz.E_forceReUserLogin);
                mDialog.dismiss();
                showProgressHud();

            }
        });
        touristsVisitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tourist visit logs out and clears the saved auto-login user.
                ModuleCenter.callInterface(E_Interface_Biz.E_logout);
                saveLogoutState();
                mDialog.dismiss();
            }
        });
    }

    private void saveLogoutState() {
        SharedPreferences settings = getContext().getSharedPreferences("yyHD", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AUTO_LOGIN_USER", "");
        editor.commit();
    }



    /**
     * Handles a single network change: on loss it closes the HUD and shows a toast, and in every
     * case it then unsubscribes. On a restored network the HUD stays until login success closes
     * it.
     */
    public void onNetworkStatusChanged(Boolean status) {
        if(!status) {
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


    /**
     * Shows the dialog before making the progress widget visible; closeProgressHud undoes both in
     * reverse order.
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
     * Used by the activity to hide this button for reasons where logging in again is not offered.
     */
    public Button getLoginAgainBtn() {
        return loginAgainBtn;
    }
}
