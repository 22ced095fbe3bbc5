/*
 * Keeps one full-screen login dialog per Activity, hosting a LoginViewFlipper that switches
 * between the account and registration views. getInstance first stores the context in a static
 * field, then reuses the cached dialog when its weakly held context is the same object, and
 * otherwise builds a new one. init reads that static field, so construction relies on getInstance
 * having set it first. The static close and removeDialog methods let other screens dismiss or drop
 * the shared instance, and dismiss hides the keyboard and notifies one listener before closing.
 */
package com.duowan.pad.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.duowan.pad.R;
import com.duowan.pad.dialog.view.LoginViewFlipper;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.ui.utils.UIUtils;

import java.lang.ref.WeakReference;

/**
 * 登陆对话框
 */
public class LoginDialog extends Dialog {

    /**
     * Cached dialog, replaced whenever a different context asks for one and cleared only by
     * removeDialog.
     */
    private static LoginDialog sLoginDialog = null;
    private LoginViewFlipper mLoginViewFlipper = null;
    private OnLoginDialogDismissListener mOnLoginDialogDismissListener;
    /**
     * Compared by identity in getInstance; once the referent is collected, get() returns null and
     * the next request builds a new dialog.
     */
    private WeakReference<Context> mBaseContext;
    /**
     * Last context passed to getInstance, read by init to build the flipper and by close to check
     * the HomePage shade.
     */
    private static Context context;

    private LoginDialog(Context context) {
        super(context, android.R.style.Theme);
        // The context must be an Activity, or this cast throws ClassCastException.
        setOwnerActivity((Activity) context);
        mBaseContext = new WeakReference<Context>(context);
        init();
    }

    public static LoginDialog getInstance(Context context) {
        LoginDialog.context = context;
        // A new dialog is built when none exists or its context differs or has been collected; the
        // same context only refreshes the existing flipper through updateView.
        if (sLoginDialog == null || sLoginDialog.mBaseContext == null || sLoginDialog.mBaseContext.get() != context) {
            sLoginDialog = new LoginDialog(context);
        } else {
            sLoginDialog.mLoginViewFlipper.updateView();
        }
        // Runs on both paths, so the text is reinitialised on every request.
        sLoginDialog.mLoginViewFlipper.initTextContext();
        return sLoginDialog;
    }

    /**
     * 关闭login dialog界面
     */
    public static void close() {
        // && binds tighter than ||, so the dialog is dismissed when it is showing, or when the
        // context is a HomePage whose shade view is showing, even if the dialog itself reports
        // hidden.
        if (sLoginDialog != null && (sLoginDialog.isShowing() || context instanceof HomePage && ((HomePage) context).shadeViewShowing())) {
            sLoginDialog.dismiss();
        }
    }

    public static void removeDialog() {
        sLoginDialog = null;
    }

    private void init() {
        Window loginWindow = getWindow();
        loginWindow.setBackgroundDrawableResource(R.color.transparent);
        // requestFeature has to happen before any content is set, which is why setContentView
        // comes last in init.
        loginWindow.requestFeature(Window.FEATURE_NO_TITLE);
        loginWindow.setWindowAnimations(R.style.alpah_show_hide);
        loginWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCanceledOnTouchOutside(true);

        mLoginViewFlipper = new LoginViewFlipper(context);
        setContentView(mLoginViewFlipper);
    }

    public void setOnLoginDialogDismissListener(OnLoginDialogDismissListener l) {
        mOnLoginDialogDismissListener = l;
    }

    public void showLogin() {
        // Resets the flipper to the account view before showing, so a login never opens on the
        // page left from a previous use.
        mLoginViewFlipper.displayAccountAdminView(false);
        super.show();
    }

    @Override
    public void dismiss() {
        // The focused view is read before the window goes away; the listener runs on every dismiss
        // path, including close() and outside taps.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            UIUtils.hideKeyboard(focusView);
        }

        if (mOnLoginDialogDismissListener != null) {
            mOnLoginDialogDismissListener.onLoginDialogDismiss();
        }

        super.dismiss();
    }

    // 点击返回按钮时，如果是注册界面则回到登录界面，否则关闭login dialog
    @Override
    public void onBackPressed() {
        // The register flag is cleared after sliding back, so the next back press closes the
        // dialog.
        if (mLoginViewFlipper.getIsRegister()) {
            mLoginViewFlipper.showView(R.anim.left_in, R.anim.right_out, LoginViewFlipper.ACCOUNT_ADMIN_VIEW);
            mLoginViewFlipper.setIsRegister(false);
        } else {
            super.onBackPressed();
        }
    }

    public interface OnLoginDialogDismissListener {
        public void onLoginDialogDismiss();
    }

}
