/*
 * Keeps one reusable message dialog and at most one current progress dialog for a context held
 * weakly. Dialogs are built through DialogFactory on the calling thread, while every show and
 * dismiss is handed to ModuleCenter.runAsync. A new progress dialog first requests dismissal of
 * the previous one, and the dismiss helpers can be called when no dialog exists.
 */
package com.duowan.pad.ui.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;

import com.duowan.ark.module.ModuleCenter;

import java.lang.ref.WeakReference;

public class DialogManager {

    /**
     * A WeakReference does not keep the context reachable, so getContext returns null once the
     * context has been collected.
     */
    private WeakReference<Context> mContext;
    private ProgressDialog mProgressDlg;
    private AlertDialog mMessageDlg;

    public DialogManager(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    /**
     * Affects only dialogs built afterwards; an existing message dialog keeps the context it was
     * created with.
     */
    public void setContext(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    protected AlertDialog getMessageDlg() {
        return mMessageDlg;
    }

    public ProgressDialog getProgressDlg() {
        return mProgressDlg;
    }

    public void showErrorMessageDialog(String title, String message) {
        showMessageDialog(title, message);
    }

    public void showMessageDialog(int titleId, int messageId) {
        String title = getContext().getString(titleId);
        String message = getContext().getString(messageId);
        showMessageDialog(title, message);
    }

    /**
     * The first call builds the dialog with a null button listener; later calls reuse it and only
     * replace title and message.
     */
    public void showMessageDialog(String title, String message) {
        if (null == mMessageDlg) {
            mMessageDlg = DialogFactory.messageDlg(getContext(), title, message, null);
        } else {
            mMessageDlg.setTitle(title);
            mMessageDlg.setMessage(message);
        }
        // The runnable reads mMessageDlg when it runs, not when it is posted.
        ModuleCenter.runAsync(new Runnable(){
            @Override
            public void run() {
                mMessageDlg.show();
            }});
    }

    public void dismissMessageDialog() {
        ModuleCenter.runAsync(new Runnable(){
            @Override
            public void run() {
                if (null != mMessageDlg) {
                    mMessageDlg.dismiss();
                }
            }});
    }

    /**
     * Each part returns or guards on null, so this is harmless when neither dialog was ever shown.
     */
    public void dismissDialogs() {
        dismissMessageDialog();
        dismissProgressDialog();
    }

    /**
     * Builds a progress dialog that cannot be cancelled and has no dismiss listener; the
     * two-argument form below passes cancelable as true.
     */
    public void showUncancelProgressDialog(int msgResId) {
        showProgressDialog(msgResId, null, false);
    }

    public void showProgressDialog(int msgResId, OnDismissListener dismissListener) {
        showProgressDialog(msgResId, dismissListener, true);
    }

    protected Context getContext() {
        return mContext.get();
    }

    /**
     * Each call dismisses any earlier dialog, then builds a new one and overwrites mProgressDlg.
     */
    public void showProgressDialog(int msgResId, OnDismissListener dismissListener, boolean cancelable) {
        dismissProgressDialog();
        mProgressDlg = DialogFactory.progressDlg(getContext(), msgResId);
        mProgressDlg.setCancelable(cancelable);
        mProgressDlg.setOnDismissListener(dismissListener);
        ModuleCenter.runAsync(new Runnable(){
            @Override
            public void run() {
                mProgressDlg.show();
            }});
    }

    /**
     * mProgressDlg is not cleared, so later calls repeat the dismissal on the same dialog.
     */
    public void dismissProgressDialog() {
        if (null == mProgressDlg) {
            return;
        }

        // Removing the listener first stops the caller's OnDismissListener from firing on this
        // programmatic dismissal.
        mProgressDlg.setOnDismissListener(null);
        final ProgressDialog dialog = mProgressDlg;
        ModuleCenter.runAsync(new Runnable(){
            @Override
            public void run() {
                // The dialog is captured when the dismissal is requested, so a dialog shown
                // afterwards is not affected.
                dialog.dismiss();
            }});
    }

}
