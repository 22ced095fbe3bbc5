/*
 * A dialog anchored at the bottom-end corner with a text field, a send button and a smiley grid
 * for composing chat messages. showTextEdit or showSmilePager sets the start mode, and
 * onCreateView reads it to either show the smiley pager or focus the field and open the keyboard.
 * Sending passes the trimmed text to the OnChatToolbarListener, and only a true result clears the
 * field and closes the dialog. Dismissal is also reported to the listener.
 */
package com.duowan.pad.liveroom.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.duowan.Ln;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.base.datareport.HeartBeatUtil;
import com.duowan.pad.base.smile.DefaultSmile;
import com.duowan.pad.dialog.view.SmileViewPager;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.sdk.util.UserActionReportHelper;

public class ChatToolbar extends DialogFragment {
    private static final String TAG = "ChatToolBar";

    /**
     * onSendText returns whether the text was accepted; the return value of onDismiss is not used
     * here.
     */
    public interface OnChatToolbarListener {
        boolean onSendText(final String text);

        boolean onDismiss();
    }

    private ImageButton mSmileBtn;
    private Button mSendBtn;
    private EditText mInputEdit;
    private SmileViewPager mSmilePager;

    private RelativeLayout mRootView;

    private OnChatToolbarListener mOnChatToolbarListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FullScreenDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager m = (WindowManager) LiveShowApp.gContext.getSystemService(Context.WINDOW_SERVICE);
        m.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Only the height is changed, from a dimension resource; the width keeps the theme's
        // value.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = (int) getResources().getDimension(R.dimen.ndp_320);
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.END);
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (RelativeLayout) inflater.inflate(R.layout.liveroom_chat_toolbar, container, false);
        mSendBtn = (Button) mRootView.findViewById(R.id.send_button);
        mInputEdit = (EditText) mRootView.findViewById(R.id.input_edit);
        mSmileBtn = (ImageButton) mRootView.findViewById(R.id.smile_button);
        mSmilePager = (SmileViewPager) mRootView.findViewById(R.id.smile_view_pager);

        // Each grid tap appends the smiley's spannable form for the clicked key at the end of the
        // input.
        mSmilePager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String key = (String) ((GridView) parent).getAdapter().getItem(position);
                mInputEdit.append(DefaultSmile.getSpannableString(getActivity(), key));
            }
        });

        initListeners();

        // mInitMode has to be set before show, because it is read only here.
        if (mInitMode == InitMode.SMILE) {
            switchToSmileMode();
        } else {
            switchToEditMode();
            mInputEdit.setFocusable(true);
            mInputEdit.requestFocus();
            UIUtils.showKeyboard(mInputEdit);
        }

        return mRootView;
    }

    public void setOnChatToolbarListener(OnChatToolbarListener listener) {
        mOnChatToolbarListener = listener;
    }

    /**
     * Works as a toggle: when the pager is already visible, the whole dialog closes. Otherwise it
     * hides the keyboard and shows the pager 100 ms later.
     */
    public void switchToSmileMode() {
        if (mSmilePager.getVisibility() == View.VISIBLE) {
            dismiss();
        } else {
            UIUtils.hideKeyboard(mInputEdit);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mSmilePager.setVisibility(View.VISIBLE);
                }

            }, 100);
        }
    }

    /**
     * Edit mode only hides the pager; the keyboard comes from the field's own touch handling.
     */
    private void switchToEditMode() {
        hideSmilePager();
    }

    private void hideInput() {
        hideSmilePager();
        UIUtils.hideKeyboard(mInputEdit);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnChatToolbarListener != null) {
            mOnChatToolbarListener.onDismiss();
        }
    }

    public void hideSmilePager() {
        if (mSmilePager.getVisibility() == View.VISIBLE) {
            mSmilePager.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is trimmed, so input made only of spaces reaches the listener as an
                // empty string.
                String text = mInputEdit.getText().toString().trim();
                if (mOnChatToolbarListener != null) {
                    // Only an accepted send clears and closes the dialog, and a rejected one keeps
                    // the text. The event reports below run either way whenever a listener is set.
                    if (mOnChatToolbarListener.onSendText(text)) {
                        mInputEdit.setText("");
                        hideInput();
                        dismiss();
                    }
                    Ln.reportEvent("channel-sendmessage");
                    UserActionReportHelper.getInstance().put("0x10000788", 1);
                    HeartBeatUtil.getInstance().put("&smn=", 1);
                }
            }
        });

        mSmileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchToSmileMode();
            }
        });

        mInputEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switchToEditMode();
                }
                // Returning false lets the EditText still handle the touch itself.
                return false;
            }
        });

    }

    private enum InitMode {
        TEXT_EDIT, SMILE;
    }

    /**
     * Defaults to text edit until one of the show methods sets it.
     */
    private InitMode mInitMode = InitMode.TEXT_EDIT;

    /**
     * The mode is set before show, since onCreateView reads it when the view is built.
     */
    public void showTextEdit(FragmentManager fragmentManager) {
        mInitMode = InitMode.TEXT_EDIT;
        show(fragmentManager, TAG);
    }

    public void showSmilePager(FragmentManager fragmentManager) {
        mInitMode = InitMode.SMILE;
        show(fragmentManager, TAG);
    }
}
