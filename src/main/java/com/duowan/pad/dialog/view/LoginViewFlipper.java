/*
 * Hosts the login dialog's pages in one ViewFlipper and switches between them by child index. The
 * constants ACCOUNT_ADMIN_VIEW through GROUP_MESSAGE_MODE must match the child order in the
 * inflated layout. Each child page gets this object through setParentView and moves between pages
 * by calling the display methods here, which switch pages through showView. One progress dialog is
 * built once and shown or hidden by the progress methods, and startTimer arms a Timer that closes
 * LoginDialog after a delay. The two checkout overloads validate login and registration input and
 * write the first failing rule into a tip TextView.
 */
package com.duowan.pad.dialog.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.pad.ui.widget.YYProgressHud;

import java.util.Timer;
import java.util.TimerTask;

/**
 * LoginDialog 的内容
 *
 */
public class LoginViewFlipper extends FrameLayout {
    /** 用户信息 */
    public static final String USER_INFO = "user_info";
    /** 启动闪屏展示时长 */
    public static final long SPLASH_TICKS_TIME = 5000;

    /** 帐号管理 - 下标 0 */
    public static final int ACCOUNT_ADMIN_VIEW = 0;
    /** 设置 - 下标 1 */
    public static final int SETTING_VIEW = 1;
    /** 注册 - 下标 2 */
    public static final int REGISTER_VIEW = 2;
    /** 反馈 - 下标 3 */
    public static final int FEEDBACK_VIEW = 3;
    /** 更换聊天背景 - 下标 4 */
    public static final int CHAT_BG_VIEW = 4;
    /** 消息通知 - 下标 5 */
    public static final int MESSAGE_NOTIFICATION_VIEW = 5;
    /** 声音设置 - 下标 6 */
    public static final int VOICE_SETTING_VIEW = 6;
    /** 聊天组模式列表 - 下标 7 */
    public static final int GROUP_MODE_LIST = 7;
    /** 选择聊天组模式 - 下标 8 */
    public static final int GROUP_MESSAGE_MODE = 8;

    /** 序列分别是 -> ACCOUNT_ADMIN_VIEW、SETTING_VIEW、REGISTER_VIEW、FEEDBACK_VIEW、CHAT_BG_VIEW、MESSAGE_NOTIFICATION_VIEW、VOICE_SETTING_VIEW、GROUP_MODE_LIST、GROUP_MESSAGE_MODE **/
    private ViewFlipper mViewFlipper = null;

    /**
     * The child pages are found by id in initViews. Each one holds a reference back to this
     * flipper, and the first four are public for direct access.
     */
    public AccountAdminView mAccountAdminView = null;
    public SettingView mSettingView = null;
    public RegisterWebView mRegisterView = null;
    public FeedbackView mFeedbackView = null;
    private ChooseChatBgView mChooseChatBgView = null;
    private MessageNotificationView mMsgNotifyView;
    private VoiceSettingView mVoiceSettingView = null;
    private GroupSettingListView mGroupSettingListView = null;
    private ChooseGroupMsgMode mChooseGroupMsgMode = null;

    private SharedPreferences mUserInfo = null;
    /**
     * A single dialog reused by every showProgressHud and closeProgressHud call. mLoadingProgress
     * is the progress view inside it.
     */
    private Dialog mProgressHudDialog = null;
    private YYProgressHud mLoadingProgress = null;

    private Timer mTimer = null;  // 延时关闭登录对话框
    /**
     * Only stored and returned through setIsRegister and getIsRegister; no code in this class
     * reads it.
     */
    private boolean isRegister = false;

    public LoginViewFlipper(Context context) {
        super(context);
        // initViews must run before updateView, which needs mSettingView. updateView opens
        // SETTING_VIEW without animation as the first page, so the close timer is not armed at
        // start.
        initViews();
        updateView();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_login_viewflipper, this);
        setBackgroundResource(R.color.bg_dialog);
        // 0xe6 is 230 of 255, so the dialog background is about 90% opaque.
        getBackground().setAlpha(0xe6);
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        mAccountAdminView = (AccountAdminView) findViewById(R.id.account_admin);
        mSettingView = (SettingView) findViewById(R.id.setting_view);
        mRegisterView = (RegisterWebView) findViewById(R.id.register);
        mFeedbackView = (FeedbackView) findViewById(R.id.feedback);
        mChooseChatBgView = (ChooseChatBgView) findViewById(R.id.chat_bg);
        mMsgNotifyView = (MessageNotificationView) findViewById(R.id.message_notify);
        mVoiceSettingView = (VoiceSettingView) findViewById(R.id.voice_setting);
        mGroupSettingListView = (GroupSettingListView) findViewById(R.id.group_setting_list);
        mChooseGroupMsgMode = (ChooseGroupMsgMode) findViewById(R.id.choose_group_msg_mode);

        // Each page gets this flipper so its buttons can call showView and the display methods. A
        // click on a page before this line would find a null parent.
        mAccountAdminView.setParentView(this);
        mSettingView.setParentView(this);
        mRegisterView.setParentView(this);
        mChooseChatBgView.setParentView(this);
        mMsgNotifyView.setParentView(this);
        mVoiceSettingView.setParentView(this);
        mFeedbackView.setParentView(this);
        mGroupSettingListView.setParentView(this);
        mChooseGroupMsgMode.setParentView(this);

        mProgressHudDialog = new Dialog(getContext(), R.style.dialog);
        mProgressHudDialog.setContentView(R.layout.global_progress_hud_view);
        // The progress dialog cannot be dismissed by touching outside it, so it stays up until
        // closeProgressHud runs.
        mProgressHudDialog.setCanceledOnTouchOutside(false);
        mLoadingProgress = (YYProgressHud) mProgressHudDialog.findViewById(R.id.logining_progress);
        mLoadingProgress.setAlpha(0.7f);
    }

    public void updateView() {
        displaySettingView(false);
    }

    /** 帐号管理 */
    public void displayAccountAdminView(boolean isAnim) {
        // When isAnim is false, the empty animations switch pages without visible motion.
        if (isAnim) {
            showView(R.anim.right_in, R.anim.left_out, ACCOUNT_ADMIN_VIEW);
        } else {
            showView(R.anim.empty_anim, R.anim.empty_anim, ACCOUNT_ADMIN_VIEW);
        }
        // The page's layout follows the current login state each time it is shown.
        if (Ln.isUserLogined()) {
            mAccountAdminView.displayLoggedIn();
        } else {
            mAccountAdminView.displayNotLogin();
        }
    }

    /** 帐号管理, signed in */
    public void displayLoggedInView(boolean isAnim) {
        // displayAccountAdminView already picks a layout from the login state; this next call
        // applies the logged-in layout whatever that check chose.
        displayAccountAdminView(isAnim);
        mAccountAdminView.displayLoggedIn();
    }

    /** 帐号管理, signed out */
    public void displayNotLoggedInView(boolean isAnim) {
        // This call applies the signed-out layout whatever displayAccountAdminView chose.
        displayAccountAdminView(isAnim);
        mAccountAdminView.displayNotLogin();
    }

    /** 设置 */
    public void displaySettingView(boolean isAnim) {
        // The keyboard of whichever child holds focus, such as a register or feedback field, is
        // hidden so it does not stay open over the settings page.
        View currentFocus = getFocusedChild();
        if (currentFocus != null) {
            UIUtils.hideKeyboard(currentFocus);
        }
        if (isAnim) {
            showView(R.anim.left_in, R.anim.right_out, SETTING_VIEW);
        } else {
            showView(R.anim.empty_anim, R.anim.empty_anim, SETTING_VIEW);
        }
        mSettingView.display();
        // Only the animated return to settings closes the progress dialog and arms the auto-close.
        // For example, MessageNotificationView's back button leads here, and the dialog then
        // closes after SPLASH_TICKS_TIME (5000 ms) unless cancelTimer runs first.
        if(isAnim){
            closeProgressHud();
            startTimer(SPLASH_TICKS_TIME);
        }
    }

    public void startTimer(long time) {
        // The previous timer is cancelled first, so only one pending close exists at a time.
        cancelTimer();
        mTimer = new Timer();
        TimerTask counter = new TimerTask() {
            @Override
            public void run() {
                Log.e("LoginViewFlipper", " LoginDialog.close()");
                // The task runs on the Timer's own background thread. Looper.prepare gives that
                // thread a Looper before LoginDialog.close runs there.
                Looper.prepare();
                LoginDialog.close();
            }
        };
        // A one-shot schedule: the task fires once, time milliseconds after this call.
        mTimer.schedule(counter, time);
    }

    /* *************************** Register  用户注册 ***************************/
    public void displayRegisterView() {
        // Without network, only a toast is shown and the current page stays.
        if (!Ln.isNetworkAvailable()) {
            YToast.show(R.string.livecast_no_network);
        } else {
            showView(R.anim.right_in, R.anim.left_out, REGISTER_VIEW);
            mRegisterView.showRegister();
        }
    }

    public void displayChooseChatBgView() {
        showView(R.anim.right_in, R.anim.left_out, CHAT_BG_VIEW);
    }

    public void displayMessageNotificationView() {
        showView(R.anim.right_in, R.anim.left_out, MESSAGE_NOTIFICATION_VIEW);
    }

    public void displayVoiceSettingView() {
        showView(R.anim.right_in, R.anim.left_out, VOICE_SETTING_VIEW);
    }

    /** 群通知 */
    public void displayGroupMessageSettingView() {
        showView(R.anim.right_in, R.anim.left_out, GROUP_MODE_LIST);
        // The list is rebuilt on each visit, so group mode changes made in the mode chooser show
        // up when this page opens.
        updateGroupList();
    }

    public void updateGroupList() {
        mGroupSettingListView.getList();
    }

    public void displayGroupMsgModeView(GroupSettingListView.BaseGroupInfo groupInfo) {
        showView(R.anim.right_in, R.anim.left_out, GROUP_MESSAGE_MODE);
        // The group info is set after the flip starts, so the chooser page fills in while its
        // enter animation plays.
        mChooseGroupMsgMode.setGroupInfo(groupInfo);
    }
    public void displayFeedBackView() {
        showView(R.anim.right_in, R.anim.left_out, FEEDBACK_VIEW);
    }
    /** 进度条显示 */
    public void showProgressHud() {
        mProgressHudDialog.show();
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    public void showProgressHud(String m) {
        // The message is set before show, so the dialog never appears with a stale message.
        mLoadingProgress.setMessage(m);
        mProgressHudDialog.show();
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    public void closeProgressHud() {
        // Dismiss runs only when the dialog is showing, so this can be called when the progress
        // dialog was never opened.
        mLoadingProgress.setVisibility(View.GONE);
        if (mProgressHudDialog.isShowing())
            mProgressHudDialog.dismiss();
    }

    /**
     * 加载界面
     * 
     * @param enterAnim 进入动画
     * @param exitAnim 退出动画
     * @param showIndex 展示控件的序列号
     */
    public void showView(int enterAnim, int exitAnim, int showIndex) {
        // Asking for the page already shown does nothing, and its animations are left unchanged.
        // For example, with SETTING_VIEW (1) displayed, showView(..., 5) switches to the
        // notification page, while showView(..., 1) is ignored.
        if (mViewFlipper.getDisplayedChild() != showIndex) {
            mViewFlipper.setInAnimation(getContext(), enterAnim);
            mViewFlipper.setOutAnimation(getContext(), exitAnim);
            mViewFlipper.setDisplayedChild(showIndex);
        }
    }

    /* *************************** 打开网页 ***************************/
    public void openWebPage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // resolveActivity returns null when no app can open the URL; the method then does nothing
        // instead of starting an activity that would throw.
        if (getContext() != null && i.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(i);
        }
    }

    public void cancelTimer() {
        // The reference is cleared, so repeated calls and a later startTimer both work from a
        // clean state.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }

    public void setIsRegister(boolean bo) {
        isRegister = bo;
    }

    public boolean getIsRegister() {
        return isRegister;
    }

    public boolean checkout(EditText eAccount, EditText ePassword, EditText eCode, TextView tip, boolean onlyCheckNull) {
        // This is the login check. Account and password must be non-empty; with onlyCheckNull that
        // is enough. Otherwise the account must be 4 to 20 characters, the password 6 to 20, and a
        // non-empty code is needed when eCode is given. For example, account "abc" has length 3
        // and sets error_length_account, returning false.
        boolean bo = false;
        String account = eAccount.getText().toString();
        if (account.isEmpty()) {
            tip.setText(getResources().getString(R.string.null_account));
        } else {
            String password = ePassword.getText().toString();
            if (password.isEmpty()) {
                tip.setText(getResources().getString(R.string.null_password));
            } else {
                // Returning here skips the length and code checks once both fields are non-empty.
                if (onlyCheckNull) {
                    return true;
                }
                if (account.length() < 4 || account.length() > 20) {
                    tip.setText(getResources().getString(R.string.error_length_account));
                } else {
                    if (password.length() < 6 || password.length() > 20) {
                        tip.setText(getResources().getString(R.string.error_length_password));
                    } else {
                        // A null eCode means the form has no code field, so the code check is
                        // skipped.
                        if (eCode != null) {
                            String code = eCode.getText().toString();
                            if (code.isEmpty()) {
                                tip.setText(getResources().getString(R.string.null_identifying_code));
                                return bo;
                            }
                        }
                        bo = true;
                    }
                }
            }
        }
        return bo;
    }

    public boolean checkout(EditText eAccount, EditText ePassword, EditText eAffirmPassword, EditText eCode,
            TextView tip, boolean onlyCheckNull) {
        // This is the registration check, stricter than the login one. The account must be 4 to 16
        // characters with no uppercase, the password 6 to 20 and matching the confirmation, the
        // code non-empty if eCode is given, and the network available. For example, "User1" passes
        // the length check but fails on uppercase.
        boolean bo = false;
        String account = eAccount.getText().toString();
        if (account.isEmpty()) {
            tip.setText(R.string.null_account);
        } else {
            String password = ePassword.getText().toString();
            // The confirmation field is read before any check, so eAffirmPassword must be non-null
            // even when onlyCheckNull is true.
            String affirmPassword = eAffirmPassword.getText().toString();
            if (password.isEmpty()) {
                tip.setText(R.string.null_password);
            } else {
                if (onlyCheckNull) {
                    return true;
                }
                if (account.length() < 4 || account.length() > 16) {
                    tip.setText(R.string.error_length_account);
                } else {
                    if (containUpperCase(account)) {
                        tip.setText(R.string.error_account_refuse_uppercase);
                    } else {
                        if (password.length() < 6 || password.length() > 20) {
                            tip.setText(R.string.error_length_password);
                        } else {
                            if (!affirmPassword.equals(password)) {
                                tip.setText(R.string.error_different_password);
                            } else {
                                if (eCode != null) {
                                    String code = eCode.getText().toString();
                                    if (code.isEmpty()) {
                                        tip.setText(R.string.null_identifying_code);
                                        return bo;
                                    }
                                }
                                // Network state is checked last, so input errors are reported even
                                // while offline.
                                if (!Ln.isNetworkAvailable()) {
                                    tip.setText(R.string.network_unavailable);
                                } else {
                                    bo = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return bo;
    }

    private boolean containUpperCase(String s) {
        // Uses Character.isUpperCase, so uppercase letters outside ASCII also count. An empty
        // string returns false.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isUpperCase(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

	public void initTextContext() {
		// Delegates to the feedback page to set up its text.
		mFeedbackView.initFeedbackText();
	}
}
