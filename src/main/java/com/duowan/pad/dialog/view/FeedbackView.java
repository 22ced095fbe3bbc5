/*
 * Feedback form with a 140-character limit, a log checkbox and a status line. While the user
 * types, a TextWatcher shows how many characters remain and trims input past the limit. Submitting
 * checks the network and validates the text, then registers handleFeedbackResult for
 * E_FeedbackResult_Arrived and calls FeedbackModule.feedback. When the result arrives, a status
 * message is shown, and full success also closes the LoginDialog; either way the handler
 * unregisters itself. The back button returns to settings and clears the form.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.user.FeedbackModule;
import com.yy.sdk.TypeInfo;

public class FeedbackView extends RelativeLayout implements android.view.View.OnClickListener {

    private YView<ImageButton> mBackButton = null;
    private YView<EditText> mFeedBackEdit = null;
    private YView<TextView> mFeedBackTip = null;
    private YView<Button> mFeedBackButton = null;
    private YView<CheckBox> mFeedbackLog = null;

    private LoginViewFlipper mLoginViewFlipper = null;

    /**
     * The single length limit used by both checkout and the TextWatcher.
     */
    private int maxNum = 140;

    public FeedbackView(Context context) {
        super(context);
        init(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public void setParentView(LoginViewFlipper parent) {
        this.mLoginViewFlipper = parent;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.feedback_view, this, true);
        initViews();
        initListeners();
    }

    private void initViews() {
        mBackButton = new YView<ImageButton>(this, R.id.feedback_back);
        mFeedBackEdit = new YView<EditText>(this, R.id.feedback_edit);
        mFeedBackTip = new YView<TextView>(this, R.id.feedback_tip_text);
        mFeedBackButton = new YView<Button>(this, R.id.feedback_button);
        mFeedbackLog = new YView<CheckBox>(this, R.id.feedback_log);
    }

    private void initListeners() {
        mBackButton.setOnClickListener(this);
        mFeedBackButton.setOnClickListener(this);
        mFeedBackEdit.get().addTextChangedListener(mTextWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.feedback_button:
            postFeedBack();
            break;
        case R.id.feedback_back:
            mLoginViewFlipper.displaySettingView(true);
            // Clears the form after switching away, so that reopening it starts empty.
            initFeedbackText();
            break;
        }
    }

    /**
     * 提交反馈
     */
    private void postFeedBack() {
        // Without a network only the tip changes; no handler is registered and nothing is sent.
        if (Ln.isNetworkAvailable()) {
            if (checkout(mFeedBackEdit.get(), mFeedBackTip.get())) {
                // Registers before sending so the result event cannot arrive with no handler;
                // handleFeedbackResult removes it again.
                addFeedbackHandleEvent();
                FeedbackModule.feedback(mFeedBackEdit.get().getText().toString(),
                        mFeedbackLog.get().isChecked());
            }
        } else {
            mFeedBackTip.get().setText(R.string.network_unavailable);
        }
    }

    /**
     * 验证输入内容
     * 
     * @return true 验证成功， false 验证失败
     */
    private boolean checkout(EditText feedback, TextView tip) {
        // For example, "   " trims to empty, so it is cleared and rejected with the
        // cannot-be-empty message; 141 characters is rejected as too long; 1 to 140 characters
        // passes.
        boolean result = false;

        String text = feedback.getText().toString();

        if (FP.empty(text.trim())) {
            feedback.setText(null);
            feedback.requestFocus();
            tip.setText(getResources().getString(R.string.feedback_cannot_null));
        } else if (text.length() > maxNum) {
            tip.setText(getResources().getString(R.string.str_share_text_exceed_max));
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 添加事件
     */
    private void addFeedbackHandleEvent() {
        // The string must match the name of the public handleFeedbackResult method below, which
        // this registration targets.
        ModuleCenter.addEventTo(
                E_Event_Biz.E_FeedbackResult_Arrived, this, "handleFeedbackResult");
    }

    private void removeFeedbackHandleEvent() {
        ModuleCenter.removeEventFrom(
                E_Event_Biz.E_FeedbackResult_Arrived, this, "handleFeedbackResult");
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text so afterTextChanged can measure it.
            temp = s;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            editStart = mFeedBackEdit.get().getSelectionStart();
            // Shows the remaining count; for example, 130 characters typed gives 140 - 130 = 10.
            mFeedBackTip.get().setText(
                    "您还可以输入" + (maxNum - temp.length()) + "个字符");
            mFeedBackTip.setVisibility(VISIBLE);
            // Past the limit, the character just before the cursor is deleted. The text is then
            // set again and the cursor moved back to where it was.
            if (temp.length() > maxNum) {
                mFeedBackTip.get().setText(R.string.str_share_text_exceed_max);
                s.delete(editStart - 1, editStart);
                int tempSelection = editStart;
                mFeedBackEdit.get().setText(s);
                mFeedBackEdit.get().setSelection(tempSelection);

            }
        }

    };

    /**
     * 处理反馈结果事件
     */
    public void handleFeedbackResult(Integer evt, Object[] args) {
        // The first event argument carries the feedback status.
        TypeInfo.YYFeedbackStatus status = (TypeInfo.YYFeedbackStatus) args[0];
        if (status == TypeInfo.YYFeedbackStatus.Success_All) {
            mFeedBackTip.get().setText(R.string.feedback_success);
            mFeedBackTip.get().setVisibility(VISIBLE);
            // Only full success closes the dialog and shows a toast; partial success and failure
            // leave the form open with a message.
            LoginDialog.close();
            YToast.show(R.string.feedback_success);
        } else if (status == TypeInfo.YYFeedbackStatus.Success_Content) {
            mFeedBackTip.get().setText(R.string.feedback_content_only);
            mFeedBackTip.get().setVisibility(VISIBLE);
        } else {
            mFeedBackTip.get().setText(R.string.feedback_failure);
            mFeedBackTip.get().setVisibility(VISIBLE);
        }
        // Unregisters after any status, so the next submit registers exactly once again.
        removeFeedbackHandleEvent();
    }

    // 初始化下
    public void initFeedbackText() {
        // Clearing the text fires the TextWatcher, which shows a remaining-count tip. That is why
        // the tip is hidden and emptied afterwards.
        mFeedBackEdit.get().setText("");
        mFeedBackTip.get().setVisibility(View.INVISIBLE);
        mFeedBackTip.get().setText("");
    }
}
