/*
 * Builds small confirm and prompt dialogs from a layout whose parts are found by fixed ids: title,
 * message, edit, ok_btn, cancel_btn and no_more_check. Builder collects texts and flags into a
 * Param. create inflates the default layout when no content view was given, applies the Param to
 * it, wires the ok and cancel buttons and sets a fixed width. Either button hides the keyboard
 * when an edit field is shown, dismisses the dialog, then reports to the close listener whether ok
 * was pressed. The listener can then read getEdit and isNoMoreAlert, which look those views up in
 * the content view the dialog remembered.
 */
package com.duowan.pad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;

public class SimpleDialog extends Dialog {


    public SimpleDialog(Context context) {
        super(context);
    }

    /**
     * Recorded by the setContentView override; Builder.create always sets it, while a dialog
     * constructed directly has it null until content is set.
     */
    private View mContentView;

    @Override
    public void setContentView(View view) {
        mContentView = view;
        super.setContentView(view);
    }

    private YView<CheckBox> mNoMoreCheck;

    /**
     * The wrapper is created on the first call and reused; when it reports no checkbox in the
     * layout, the answer is false.
     */
    public boolean isNoMoreAlert() {
        if (mNoMoreCheck == null) {
            mNoMoreCheck = new YView<>(mContentView, R.id.no_more_check);
        }
        return mNoMoreCheck.exist() ? mNoMoreCheck.get().isChecked() : false;
    }

    public String getEdit() {
        // Reads the edit view whether or not applyView made it visible, so a layout without
        // R.id.edit would throw here.
        EditText et = (EditText) mContentView.findViewById(R.id.edit);
        return et.getText().toString();
    }

    public interface OnDialogCloseListener {
        public void onClose(boolean isOk, SimpleDialog dialog);
    }

    /**
     * Holds the builder's choices until create applies them; for the buttons, null and empty text
     * mean different things.
     */
    static class Param {
        String mTitle;
        String mMessage;
        String mOkText;
        String mCancleText;
        boolean mHasEdit = false;
        boolean mIsPassword = false;
        OnDialogCloseListener mCloseListener;
        boolean mShowNoMoreCheck = false;

        void applyView(View v) {
            TextView title = (TextView) v.findViewById(R.id.title);
            if (title != null) {
                // A null or empty title hides the view, so the layout does not reserve space for
                // it; the message below follows the same rule.
                if (mTitle != null && !mTitle.isEmpty()) {
                    title.setText(mTitle);
                } else {
                    title.setVisibility(View.GONE);
                }
            }
            TextView message = (TextView) v.findViewById(R.id.message);
            if (message != null) {
                if (mMessage != null && !mMessage.isEmpty()) {
                    message.setText(mMessage);
                } else {
                    message.setVisibility(View.GONE);
                }
            }
            // The edit field and the no-more checkbox are only ever made visible here, never
            // hidden, so when their flags are false the layout's own visibility applies; when a
            // flag is set, the view must exist.
            if (mHasEdit) {
                EditText et = (EditText) v.findViewById(R.id.edit);
                et.setVisibility(View.VISIBLE);
                if (mIsPassword) {
                    et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            Button okBtn = (Button) v.findViewById(R.id.ok_btn);
            // Null text leaves the button as the layout defines it, empty text hides it, and
            // anything else replaces its label; e.g. setOkBtn("") leaves only the cancel button.
            if (okBtn != null && mOkText != null) {
                if (mOkText.isEmpty()) {
                    okBtn.setVisibility(View.GONE);
                } else {
                    okBtn.setText(mOkText);
                }
            }
            Button canleBtn = (Button) v.findViewById(R.id.cancel_btn);
            if (canleBtn != null && mCancleText != null) {
                if (mCancleText.isEmpty()) {
                    canleBtn.setVisibility(View.GONE);
                } else {
                    canleBtn.setText(mCancleText);
                }
            }
            if (mShowNoMoreCheck) {
                View v1 = v.findViewById(R.id.no_more_check);
                v1.setVisibility(View.VISIBLE);
            }
        }
    }

    public static class Builder {
        Param params = new Param();
        View mContentView;
        Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        /**
         * Inflating without a parent drops the root's layout params; the window size is set in
         * create instead.
         */
        public Builder setContentView(int res) {
            mContentView = LayoutInflater.from(mContext).inflate(res, null);
            return this;
        }

        public Builder setTitle(String title) {
            params.mTitle = title;
            return this;
        }

        /**
         * Resource overloads resolve the string immediately through the builder's context and then
         * take the String path.
         */
        public Builder setTitle(int resId) {
            setTitle(mContext.getString(resId));
            return this;
        }

        public Builder setMessage(String message) {
            params.mMessage = message;
            return this;
        }

        public Builder setEdit(boolean hasEdit, boolean isPassword) {
            params.mHasEdit = hasEdit;
            params.mIsPassword = isPassword;
            return this;
        }

        public Builder setOkBtn(String ok) {
            params.mOkText = ok;
            return this;
        }

        public Builder setOkBtn(int resid) {
            setOkBtn(mContext.getString(resid));
            return this;
        }

        public Builder setCancelBtn(String cancel) {
            params.mCancleText = cancel;
            return this;
        }

        public Builder setCancelBtn(int resid) {
            setCancelBtn(mContext.getString(resid));
            return this;
        }

        public Builder setOnCloseListener(OnDialogCloseListener listener) {
            params.mCloseListener = listener;
            return this;
        }

        public Builder setMessage(int resid) {
            return setMessage(mContext.getString(resid));
        }

        public Builder showNoMoreCheck(boolean show) {
            params.mShowNoMoreCheck = show;
            return this;
        }

        /**
         * The content view must be set before applyView and initListener, because both search it
         * for views; the layout size is set afterwards on the dialog's window.
         */
        public SimpleDialog create() {
            SimpleDialog dialog = new SimpleDialog(mContext);
            if (mContentView == null) {
                mContentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_simple, null);
            }
            dialog.setContentView(mContentView);
            params.applyView(mContentView);
            initListener(dialog);

            // Width comes from a dimension in pixels, and height wraps the content.
            int width = mContext.getResources().getDimensionPixelSize(R.dimen.simple_dialog_width);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

        private void initListener(final SimpleDialog dialog) {
            // A custom layout missing either button gets no handler for it, so the close listener
            // only hears about buttons that exist.
            View cancelBtn = mContentView.findViewById(R.id.cancel_btn);
            if (cancelBtn != null) {
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close(false, dialog);
                    }
                });
            }
            View okBtn = mContentView.findViewById(R.id.ok_btn);
            if (okBtn != null) {
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close(true, dialog);
                    }
                });
            }
        }

        /**
         * The keyboard is hidden while the edit field is still attached; the dialog is dismissed
         * before the listener runs, but the listener can still read the edit text and checkbox
         * from the content view.
         */
        private void close(boolean isOk, SimpleDialog dialog) {
            if (params.mHasEdit) {
                EditText et = (EditText) mContentView.findViewById(R.id.edit);
                UIUtils.hideKeyboard(et);
            }
            dialog.dismiss();

            if (params.mCloseListener != null) {
                params.mCloseListener.onClose(isOk, dialog);
            }
        }


    }


}
