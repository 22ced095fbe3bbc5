/*
 * Asks for a channel password in a shared dialog fragment and passes the entered text to a
 * listener. The Confirm button and the keyboard's Go action both call confirm, which shows a toast
 * for an empty field and otherwise hands the text to onConfirm. Cancel tells the listener and then
 * dismisses. Dismissing hides the keyboard and clears the field. onDestroy drops the listener and
 * the static instance, so the next getInstance call builds a new dialog.
 */
package com.duowan.pad.liveroom;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.ui.YDialogFragment;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;

@IAFragment(R.layout.dialog_channel_pwd)
public class ChannelPasswordDialog extends YDialogFragment {
    private static ChannelPasswordDialog mInstance;
    private OnPasswordConfirmListener mOnPasswordConfirmListener;

    private YView<EditText> mPasswordEdit;
    private YView<Button> mCancelBtn;
    private YView<Button> mConfirmBtn;

    /**
     * One shared instance until it is destroyed. The listener and field text carry over between
     * shows, so set the listener before each use.
     */
    public static ChannelPasswordDialog getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelPasswordDialog();
        }
        return mInstance;
    }

    public void setOnPwdConfirmListener(OnPasswordConfirmListener listener) {
        mOnPasswordConfirmListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOnPasswordConfirmListener = null;
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Override
    public void dismiss() {
        // On a dialog that is not visible, this returns early, so the keyboard, the text and
        // super.dismiss are all left alone.
        if (!isVisible()) {
            return;
        }
        UIUtils.hideKeyboard(mPasswordEdit.get());
        mPasswordEdit.get().setText(null);
        super.dismiss();
    }

    public void reset() {
        // Does nothing while the field wrapper is still null.
        if (mPasswordEdit != null) {
            mPasswordEdit.get().setText(null);
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean isFirst) {
        super.onInit(savedInstanceState, isFirst);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPasswordConfirmListener != null) {
                    mOnPasswordConfirmListener.onCancel();
                }
                dismiss();
            }
        });

        mPasswordEdit.get().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    confirm();
                }

                // Returns false even after confirming, so the editor's default Go handling still
                // runs.
                return false;
            }
        });

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // Only Cancel or a dismiss call closes it; a touch outside is ignored.
        getDialog().setCanceledOnTouchOutside(false);
    }

    private void confirm() {
        // With no listener set, confirm does nothing, not even the empty-password toast.
        if (mOnPasswordConfirmListener == null) {
            return;
        }
        String password = mPasswordEdit.get().getText().toString();
        if (FP.empty(password)) {
            YToast.show(R.string.null_password);
        } else {
            // confirm does not dismiss, so the dialog stays open after onConfirm until the caller
            // closes it.
            mOnPasswordConfirmListener.onConfirm(mPasswordEdit.get().getText().toString());
        }
    }

    public interface OnPasswordConfirmListener {
        void onConfirm(String pwd);

        void onCancel();
    }
}
