/*
 * Runs the account login panel of the login dialog. It inflates its layout, wires clicks, touches
 * and text watchers, and starts logins through ModuleCenter interface calls. Each attempt connects
 * the login-result, image-code and dkey events plus network status, then shows the parent
 * flipper's progress HUD. Results reach endLogin, which picks a tip message or the logged-in
 * display, resets the verification rows and disconnects again. A shared adapter of remembered
 * accounts feeds the drop-down popup and the check that chooses a history login over a fresh one.
 * mIsLogged marks fields filled by a login or a history pick, so the next edit clears the
 * password.
 */
package com.duowan.pad.dialog.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.ormlite.SqlHelper;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YArrayAdapter;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.def.Tables;
import com.duowan.sdk.login.LoginModule;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click and touch listener, so popup dismissal can run before any other handling.
 */
public class AccountAdminView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    private YView<EditText> mAccountEdit = null;
    private YView<EditText> mPasswordEdit = null;
    private YView<TextView> mForgetPassword = null;
    private YView<TextView> mRegisterText = null;
    private YView<TextView> mTipText = null;
    private YView<ImageButton> mGoBackButton = null;
    private YView<ImageView> mPopupImageButton = null;
    private YView<Button> mLoginButton = null;
    private YView<RelativeLayout> mAccountLayout = null;
    private YView<LinearLayout> mIdentifyingLayout = null;
    private YView<EditText> mIdentifyingEdit = null;
    private YView<ImageView> mIdentifyingImage = null;
    private YView<ImageView> mDefaultAvatar = null;
    private YView<LinearLayout> mDKeyVerifyLayout = null;
    private YView<EditText> mDKeyVerifyEdit = null;

    private YView<Avatar> mAvatar = null;

    /**
     * Rows come from asyncQuery and saveUserData. checkHistoryAccount, isRepeatingData,
     * displayFakeInfo and the popup list all read from this same adapter.
     */
    private YArrayAdapter<Tables.UserLoginData> mAccountsAdapter = null;

    /**
     * Snapshot of the typed password, taken by login() or setFakeInfo.
     */
    public String mCurrentPassword = null;
    public String mCurrentAccount = null;

    /**
     * Non-null only while a popup built by showPopupWindow exists; every dismissal path sets it
     * back to null, so each open builds a new window.
     */
    private PopupWindow mPopupWindow = null;

    private LoginViewFlipper mLoginViewFlipper = null;// 父容器，用来执行父容器中的属性和方法

    private ListView mListView = null;

    private boolean mIsLogged = false;// 刚登录或填入历史账号后为 true，再次编辑时清空密码

    /**
     * Both are filled by onLoginImageCodeReq, and requestContext also by onDKeyReq; login() sends
     * a typed code only when the needed values are non-empty.
     */
    private String pid; // 保存的获取图片验证码信息
    private String requestContext;

    public AccountAdminView(Context context) {
        super(context);
        init(context);
    }

    public AccountAdminView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountAdminView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Invoked by name through the event registration in addLoginEvent, so the method name must
     * match the string there.
     */
    public void onLoginSuccessful(Integer evt, Object[] args) {
        endLogin(TypeInfo.LoginResult.LoginResultSucceeded);
    }

    /**
     * args[0] carries the LoginResult that endLogin maps to a message.
     */
    public void onLoginFailed(Integer evt, Object[] args) {
        endLogin((TypeInfo.LoginResult) args[0]);
    }

    // 登录验证码请求
    public void onLoginImageCodeReq(Integer evt, Object[] args) {
        // Argument layout for this event: [0] picture id, [1] encoded image bytes, [2] request
        // context, all reused by login() when the code is submitted.
        pid = (String) args[0];
        requestContext = (String) args[2];
        byte[] imageByte = (byte[]) args[1];

        // login() showed the HUD before sending; the server now waits for user input, so it is
        // closed here.
        mLoginViewFlipper.closeProgressHud();

        // A visible code row means a code was already submitted and a new picture was requested,
        // so the tip reports a wrong code.
        if (mIdentifyingLayout.getVisibility() == View.VISIBLE) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    mTipText.get().setText(getResources().getString(R.string.verification_code_error));
                }
            });
        } else {
            // 第一次返回验证图，设置显示
            mIdentifyingLayout.setVisibility(View.VISIBLE);
        }

        // 设置验证图
        mIdentifyingImage.get().setImageBitmap(BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length));
    }

    // dkey 验证请求
    public void onDKeyReq(Integer evt, Object[] args) {
        // For this event args[0] is only the request context; login() passes it back with the
        // typed dkey answer.
        requestContext = (String) args[0];

        mLoginViewFlipper.closeProgressHud();
        // Same pattern as the image code: a second request while the row is visible means the last
        // answer was rejected.
        if (mDKeyVerifyLayout.getVisibility() == View.VISIBLE) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    mTipText.get().setText(getResources().getString(R.string.verification_code_error));
                    mTipText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // 第一次请求，显示
            mDKeyVerifyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a drop to false shows anything, but the listener is disconnected in both cases, so it
     * reacts at most once per connection.
     */
    public void onNetworkStatusChanged(Boolean status) {
        if (!status) {
            ModuleCenter.runAsync(new Runnable() {
                @Override
                public void run() {
                    mLoginViewFlipper.closeProgressHud();
                    YToast.show(R.string.network_exception);
                }
            });
        }
        removeNetworkStatusChangedEvent();
    }

    private void init(Context context) {
        // Inflating with attachToRoot true must come first, because initViews looks up every view
        // id inside this layout.
        LayoutInflater.from(context).inflate(R.layout.dialog_account_admin_view, this, true);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        mAccountEdit = new YView<EditText>(this, R.id.account_edit);
        mPasswordEdit = new YView<EditText>(this, R.id.password_edit);
        mLoginButton = new YView<Button>(this, R.id.login_button);
        mGoBackButton = new YView<ImageButton>(this, R.id.account_admin_back);
        mPopupImageButton = new YView<ImageView>(this, R.id.popupwindow);
        mTipText = new YView<TextView>(this, R.id.tip_text);
        mRegisterText = new YView<TextView>(this, R.id.register_textview);
        mForgetPassword = new YView<TextView>(this, R.id.forget_password);
        mAccountLayout = new YView<RelativeLayout>(this, R.id.account_layout);
        mIdentifyingLayout = new YView<LinearLayout>(this, R.id.identifying_layout);
        mIdentifyingEdit = new YView<EditText>(this, R.id.identifying_edit);
        mIdentifyingImage = new YView<ImageView>(this, R.id.identifying_image);
        mDKeyVerifyLayout = new YView<LinearLayout>(this, R.id.d_key_verify_layout);
        mDKeyVerifyEdit = new YView<EditText>(this, R.id.d_key_verify_edit);
        mDefaultAvatar = new YView<ImageView>(this, R.id.not_logged_in_default);
        mAvatar = new YView<Avatar>(this, R.id.avatar);
        // Binds the avatar view to the portrait property, so it updates without code in this
        // class.
        Binding.register(mAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);
    }

    private void initData() {
        // Builds the history adapter and its ListView once; the popup reuses that ListView every
        // time it opens.
        newListView();
    }

    private void initListeners() {
        mGoBackButton.get().setOnClickListener(this);
        mPopupImageButton.setOnClickListener(this);
        mRegisterText.get().setOnClickListener(this);
        mForgetPassword.get().setOnClickListener(this);
        mLoginButton.get().setOnClickListener(this);

        // Touches on either field or on the panel itself close an open popup; onTouch returns
        // false, so the touch still reaches the view.
        mAccountEdit.get().setOnTouchListener(this);
        mPasswordEdit.get().setOnTouchListener(this);
        setOnTouchListener(this);

        mAccountEdit.get().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
                // Emptying the account field also empties the password, since a password without
                // an account is meaningless here.
                if (mAccountEdit.get().length() == 0) {
                    mPasswordEdit.get().setText("");
                }
                // 用来每次输入字符时把编辑框中的密码清空
                if (mIsLogged) {
                    // The flag is cleared before setText, because setText fires the password
                    // watcher again and would otherwise repeat the clear.
                    mIsLogged = false;
                    mPasswordEdit.get().setText("");
                }

                // Any account edit hides the previous error and closes the popup.
                mTipText.get().setVisibility(View.INVISIBLE);
                mTipText.get().setText("");
                popupWindowIsShowing();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        mPasswordEdit.get().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // 用来每次输入字符时把编辑框中的密码清空
                if (mIsLogged) {
                    // Example: after a history pick, typing one character into the password wipes
                    // the whole field, including that character. The flag is reset first, so the
                    // re-entrant onTextChanged from setText does nothing.
                    mIsLogged = false;
                    mPasswordEdit.get().setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        mPasswordEdit.get().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action starts the same login() as the button; other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * 设置嵌套的父容器
     *
     * @param parent
     */
    public void setParentView(LoginViewFlipper parent) {
        // Must be called before any click or login, since nearly every path dereferences
        // mLoginViewFlipper.
        mLoginViewFlipper = parent;
    }

    @Override
    public void onClick(View v) {
        // While the popup is open, a click only closes it and the tapped action is dropped.
        if (!popupWindowIsShowing()) {
            switch (v.getId()) {
                case R.id.account_admin_back:
                    mLoginViewFlipper.displaySettingView(true);
                    break;
                case R.id.popupwindow:
                    // Refreshes the account list first, so the popup shows the current history.
                    asyncQuery();
                    showPopupWindow();
                    break;
                case R.id.login_button:
                    // The same button toggles between logout and login, decided by the current
                    // login state, not by the button label.
                    if (Ln.isUserLogined()) {
                        logout();
                    } else {
                        login();
                    }
                    break;
                case R.id.forget_password:
                    mLoginViewFlipper.openWebPage(getResources().getString(R.string.forget_password_url));
                    break;
                case R.id.register_textview:
                    mLoginViewFlipper.displayRegisterView();
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        popupWindowIsShowing();
        return false;
    }

    /**
     * Returns true only when it actually dismissed a popup; it also restores the plain arrow icon.
     */
    private boolean popupWindowIsShowing() {
        boolean rtn = false;
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupImageButton.get().setImageResource(R.drawable.icon_login_dropdown);
            mPopupWindow.dismiss();
            mPopupWindow = null;
            rtn = true;
        }
        return rtn;
    }

    /**
     * 显示List列表
     */
    private void showPopupWindow() {
        // The highlighted arrow appears only when there are remembered accounts, yet the popup is
        // still created for an empty list.
        if (mAccountsAdapter != null && !mAccountsAdapter.isEmpty()) {
            mPopupImageButton.get().setImageResource(R.drawable.icon_login_dropdown_blue);
        }
        if (mPopupWindow == null) {
            // The popup width matches the account row, and the popup anchors directly below it.
            mPopupWindow = new PopupWindow(mListView, mAccountLayout.get().getWidth(), LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_border_rounded_bg));
            mPopupWindow.showAsDropDown(mAccountLayout.get());
        }
    }

    /**
     * 创建历史登录列表
     */
    private void newListView() {
        // Each row shows a username with a delete icon; tapping the name fills the fields and
        // starts a history login for it.
        mAccountsAdapter = new YArrayAdapter<Tables.UserLoginData>(getContext(), R.layout.popup) {
            @Override
            protected void bindView(View view, final Tables.UserLoginData item) {
                TextView username = (TextView) view.findViewById(R.id.yyAccount);
                ImageView closeBtn = (ImageView) view.findViewById(R.id.deleteImage);
                username.setText(item.username);

                 /*监听列表中的yy帐号，单击时，获得本对象acount，给account，password赋值*/
                username.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fields are filled before historyLogin, so the fields and
                        // mCurrentAccount show the account being logged in.
                        setFakeInfo(item);
                        historyLogin(item.username);

                        if (mPopupWindow != null) {
                            mPopupWindow.dismiss();
                            mPopupWindow = null;
                        }
                    }
                });

                // 监听closebtn，单击时弹出确认删除当前列表中yy账号的dialog
                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.is_delete_account))
                                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setPositiveButton(getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String delName = item.username;
                                // If the deleted account is the one currently typed, both fields
                                // are cleared so its password is no longer shown.
                                if (delName.equals(mAccountEdit.get().getText().toString())) {
                                    mAccountEdit.get().setText("");
                                    mPasswordEdit.get().setText("");
                                }

                                // The account is removed from the login model, deleted from the
                                // database asynchronously, and then dropped from the adapter.
                                LoginModel.removeAccount(delName);
                                SqlHelper.asyncDelete(getContext(), new Tables.UserLoginData[]{item});
                                removeData(item);
                            }
                        }).create().show();
                    }
                });
            }
        };

        // Fills the adapter once at construction, before the ListView is attached.
        asyncQuery();

        mListView = new ListView(getContext());
        mListView.setAdapter(mAccountsAdapter);
        // A light gray divider one pixel high separates the rows.
        mListView.setDivider(new ColorDrawable(Color.rgb(220, 220, 220)));
        mListView.setDividerHeight(1);
    }

    @SuppressLint("DefaultLocale")
    private void login() {
        // Branch order matters: a remembered exact match wins first, then field validation, then a
        // pending image code, then a pending dkey answer, and only then a fresh login.
        mTipText.setVisibility(View.GONE);
        mCurrentAccount = mAccountEdit.get().getText().toString();
        mCurrentPassword = mPasswordEdit.get().getText().toString();

        // Example: the adapter holds ("abc","pw1"). Fields "abc"/"pw1" log in by name through
        // historyLogin; fields "abc"/"pw2" fall through to the later branches.
        if (checkHistoryAccount(mCurrentAccount, mCurrentPassword)) {
            historyLogin(mCurrentAccount);
            mIsLogged = true;
        } else if (!mLoginViewFlipper.checkout(mAccountEdit.get(), mPasswordEdit.get(), null, mTipText.get(), false)) {
            startAvatarAnimation();
            mTipText.setVisibility(View.VISIBLE);
        } else if (mIdentifyingLayout.getVisibility() == View.VISIBLE && !FP.empty(pid) && !FP.empty(requestContext)) {
            // 输入了图片验证码
            String code = mIdentifyingEdit.get().getText().toString();
            // Sends the typed code back with the picture id and request context saved in
            // onLoginImageCodeReq. The login events stay connected from the original attempt, so
            // the answer still reaches this view.
            ModuleCenter.callInterface(E_Interface_Biz.E_sendImageCode, new Object[]{pid, code, requestContext});

            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));

        } else if (mDKeyVerifyLayout.getVisibility() == View.VISIBLE && !FP.empty(requestContext)) {
            // 输入了 dkey 验证信息
            String code = mDKeyVerifyEdit.get().getText().toString();
            // Answers the dkey challenge with the context saved in onDKeyReq; the HUD stays up
            // until the next result or request event.
            LoginModule.answerDkeyVerify(requestContext, code);

            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));
        } else {
            // The account is lower-cased with the English locale, so "Abc" and "abc" log in alike,
            // free of locale-specific case rules; endLogin saves the same lower-cased form.
            String account = mAccountEdit.get().getText().toString().toLowerCase(Locale.ENGLISH);
            String password = mPasswordEdit.get().getText().toString();
            startLogin(account, password);
        }
    }

    private void logout() {
        // Stops the parent's timer and stores an empty auto-login user before switching the UI and
        // calling logout.
        mLoginViewFlipper.cancelTimer();
        saveAutoLoginUser("");
        displayNotLogin();
        ModuleCenter.callInterface(E_Interface_Biz.E_logout, new Object[0]);
    }

    private void startLogin(String account, String password) {
        // Without a network only a toast is shown, and no events are connected.
        if (!Ln.isNetworkAvailable()) {
            YToast.show(R.string.network_unavailable);
        } else {
            // Listeners are connected before the login call, so a fast result event is not missed.
            addNetworkStatusChangedEvent();
            addLoginEvent();
            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));
            logining(account, password);
            // Marks the fields as used by a login, so a later edit clears the password.
            mIsLogged = true;
        }
    }

    private void logining(String account, String password) {
        mTipText.get().setVisibility(View.INVISIBLE);
        mTipText.get().setText("");
        ModuleCenter.callInterface(E_Interface_Biz.E_userLogin, new Object[]{account, password});
    }

    /**
     * Handles both success and failure events; every path ends by resetting the verification rows
     * and disconnecting all listeners.
     */
    private void endLogin(final TypeInfo.LoginResult loginAckResult) {
        L.error(this, " NotLoggedInView endLogin = " + loginAckResult.name());
        if (loginAckResult == TypeInfo.LoginResult.LoginResultSucceeded) {
            // A success event while Ln still reports no login is treated like a wrong account or
            // password.
            if (Ln.isUserLogined()) {
                // Saves the lower-cased account as the auto-login user, shows the logged-in state
                // and starts the parent's timer with a 500 ms delay.
                saveAutoLoginUser(mAccountEdit.get().getText().toString().toLowerCase(Locale.ENGLISH));
                mLoginViewFlipper.closeProgressHud();
                displayLoggedIn();
                mLoginViewFlipper.startTimer(500L);
            } else {
                asyncRun(R.string.error_account_or_password);
            }
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultPasswdError || loginAckResult == TypeInfo.LoginResult.LoginResultUserNonexist) {
            asyncRun(R.string.error_account_or_password);
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultUserGlobalban) {
            asyncRun(R.string.user_global_ban);
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultUserFreeze) {
            asyncRun(R.string.user_freeze);
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultUserKick) {
            asyncRun(R.string.login_in_other_equipment);
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultAccountNotAvailable) {
            asyncRun(R.string.account_not_available);
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultTimeout) {
            asyncRun(R.string.login_timeout);
        } else if (loginAckResult == TypeInfo.LoginResult.LoginResultNoNetwork) {
            asyncRun(R.string.str_join_net);
        } else {
            asyncRun(R.string.login_failed);
        }

        // 一次登录操作终止后 要重置
        mIdentifyingLayout.setVisibility(View.GONE);
        mIdentifyingEdit.get().setText("");
        mDKeyVerifyLayout.setVisibility(View.GONE);
        mDKeyVerifyEdit.get().setText("");

        // Disconnecting here makes each connection serve exactly one login attempt.
        removeLoginEvent();
        removeNetworkStatusChangedEvent();
    }

    /**
     * The default avatar's background must be an AnimationDrawable; stop then start replays it
     * from the first frame, followed by a 200 ms vibration.
     */
    private void startAvatarAnimation() {
        ((AnimationDrawable) mDefaultAvatar.get().getBackground()).stop();
        ((AnimationDrawable) mDefaultAvatar.get().getBackground()).start();
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200L);
    }

    /**
     * Shows the given message id in the tip, clears the password and shakes the avatar, all inside
     * one runnable passed to runAsync.
     */
    private void asyncRun(final int id) {
        ModuleCenter.runAsync(new Runnable() {
            @Override
            public void run() {
                mLoginViewFlipper.closeProgressHud();
                startAvatarAnimation();
                mTipText.get().setText(getResources().getString(id));
                mTipText.get().setVisibility(View.VISIBLE);
                mPasswordEdit.get().setText("");
            }
        });
    }

    private void asyncQuery() {
        // Fetches the account list with a direct interface call and maps each entry to a name and
        // password row.
        List<TypeInfo.AccountInfo> accountArray = (List<TypeInfo.AccountInfo>) ModuleCenter.callInterface(E_Interface_Biz.E_GetAccountList);
        if (accountArray != null) {
            List<Tables.UserLoginData> datas = new ArrayList<Tables.UserLoginData>();
            for (TypeInfo.AccountInfo s : accountArray) {
                Tables.UserLoginData data = new Tables.UserLoginData();
                data.username = s.name;
                data.password = s.password;
                datas.add(data);
            }
            // The adapter contents are replaced, not merged; a null list leaves the adapter as it
            // was.
            if (!mAccountsAdapter.isEmpty()) {
                mAccountsAdapter.clear();
            }
            mAccountsAdapter.addAll(datas);
            mAccountsAdapter.notifyDataSetChanged();
            L.error(this, "accountArray length = " + accountArray.size());

        } else {
            L.error(this, "accountArray == null;");
        }
    }

    /**
     * 显示未登录页面
     */
    public void displayNotLogin() {
        // Resets the panel to its login state: tip cleared, avatar hidden, drop-down shown, fields
        // editable, button labeled login.
        mTipText.get().setVisibility(View.INVISIBLE);
        mTipText.get().setText("");
        mAvatar.setVisibility(View.GONE);
        mPopupImageButton.setVisibility(View.VISIBLE);
        mAccountEdit.setEnabled(true);
        mPasswordEdit.setEnabled(true);
        mLoginButton.get().setText(getResources().getString(R.string.login));
        mLoginButton.get().setBackgroundResource(R.color.YTabWidget_item_bg);
    }

    /**
     * 显示已经登录页面
     */
    public void displayLoggedIn() {
        // If the account field is empty, the list is refreshed and the first remembered row is
        // written into both fields.
        mAccountEdit.setEnabled(true);
        mPasswordEdit.setEnabled(true);
        if (mAccountEdit.get().getText().toString().isEmpty()) {
            asyncQuery();
            mAccountEdit.get().setText(mAccountsAdapter.getItem(0).username);
            mPasswordEdit.get().setText(mAccountsAdapter.getItem(0).password);
        }
        // The fields are then disabled, so the shown account cannot be edited while logged in.
        mAccountEdit.setEnabled(false);
        mPasswordEdit.setEnabled(false);

        mAvatar.setVisibility(View.VISIBLE);
        mPopupImageButton.setVisibility(View.GONE);
        mLoginButton.get().setText(getResources().getString(R.string.logout));
        mLoginButton.get().setBackgroundResource(R.color.bg_btn_logout);
    }

    /**
     * @param userName 按用户名填入历史账号信息
     */
    public void displayFakeInfo(String userName) {
        // Fills the fields from the first row whose username matches; with no match the fields are
        // left untouched.
        for (int i = 0; i < mAccountsAdapter.getCount(); i++) {
            Tables.UserLoginData userLoginData = mAccountsAdapter.getItem(i);
            if (userName.equals(userLoginData.username)) {
                setFakeInfo(userLoginData);
                break;
            }
        }
    }

    public void setUserEditInfo(String username, String password) {
        L.error(this, "setUserEditInfo ");

        // setText fires both text watchers: if mIsLogged is set, the account change resets it and
        // clears the password before the new password is written.
        mAccountEdit.get().setText(username);
        mPasswordEdit.get().setText(password);
    }

    /**
     * 注册成功后直接调用登陆接口
     */
    public void registerToLogin(String username, String password, String token) {
        // Fills the fields with the new account, then logs in with the token through the
        // third-party login. Unlike startLogin, the account is not lower-cased and mIsLogged is
        // not set.
        mAccountEdit.get().setText(username);
        mPasswordEdit.get().setText(password);

        if (!Ln.isNetworkAvailable()) {
            YToast.show(R.string.network_unavailable);
        } else {
            addNetworkStatusChangedEvent();
            addLoginEvent();
            mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));
            LoginModule.login3rdParty(username, password, token);
        }

    }

    /**
     * @param username 登陆成功后保存用户名和密码
     */
    public void saveUserData(String username, String password) {
        // Stamps the row with the current time in milliseconds, persists it asynchronously and
        // updates the adapter at once.
        Tables.UserLoginData data = new Tables.UserLoginData(username, password, System.currentTimeMillis());
        SqlHelper.asyncCreateOrUpdate(getContext(), new Tables.UserLoginData[]{data});
        addData(data);
    }

    private void setFakeInfo(Tables.UserLoginData data) {
        L.error(this, "setFakeInfo = " + data.username);

        setUserEditInfo(data.username, data.password);

        mCurrentAccount = data.username;
        mCurrentPassword = data.password;
        mIsLogged = true;
    }

    private void addData(Tables.UserLoginData data) {
        // Keeps at most one row per username: an existing same-name row is removed, and the new
        // row is appended at the end.
        Tables.UserLoginData res = isRepeatingData(data);
        if (res != null) {// 已有同名账号则先移除
            mAccountsAdapter.remove(res);
        }

        mAccountsAdapter.add(data);
        mAccountsAdapter.notifyDataSetChanged();
    }

    private void removeData(Tables.UserLoginData data) {
        mAccountsAdapter.remove(data);
        mAccountsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first row with an equal username, or null; the match is case-sensitive.
     */
    private Tables.UserLoginData isRepeatingData(Tables.UserLoginData data) {
        for (int i = 0; i < mAccountsAdapter.getCount(); i++) {
            Tables.UserLoginData item = mAccountsAdapter.getItem(i);
            if (item.username.equals(data.username)) {
                return item;
            }
        }
        return null;
    }

    private boolean checkHistoryAccount(String acount, String password) {
        for (int i = 0; i < mAccountsAdapter.getCount(); i++) {
            // A visible dkey row makes this always false, so a pending dkey answer is never
            // skipped in favor of a history login.
            if (mAccountsAdapter.getItem(i).username.equals(acount) && mAccountsAdapter.getItem(i).password.equals(password) && mDKeyVerifyLayout.getVisibility() != VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private void addLoginEvent() {
        // Handlers are named by string, so these names must stay in step with the public methods
        // and with removeLoginEvent.
        ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccessful");
        ModuleCenter.addEventTo(E_Event_Biz.E_LoginFailed, this, "onLoginFailed");
        ModuleCenter.addEventTo(E_Event_Biz.E_ImageCodeReq, this, "onLoginImageCodeReq");
        ModuleCenter.addEventTo(E_Event_Biz.E_DKeyReq, this, "onDKeyReq");
    }

    private void removeLoginEvent() {
        ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccessful");
        ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginFailed, this, "onLoginFailed");
        ModuleCenter.removeEventFrom(E_Event_Biz.E_ImageCodeReq, this, "onLoginImageCodeReq");
        ModuleCenter.removeEventFrom(E_Event_Biz.E_DKeyReq, this, "onDKeyReq");
    }

    private void historyLogin(String name) {
        if (!Ln.isNetworkAvailable()) {
            YToast.show(R.string.network_unavailable);
        } else {
            // The network listener is connected even when the dkey row is showing; in that case no
            // login events are connected and no request is sent.
            addNetworkStatusChangedEvent();

            if (mDKeyVerifyLayout.getVisibility() != View.VISIBLE) {
                addLoginEvent();
                mLoginViewFlipper.showProgressHud(getResources().getString(R.string.logining));
                mTipText.get().setVisibility(View.INVISIBLE);
                mTipText.get().setText("");
                ModuleCenter.callInterface(E_Interface_Biz.E_HistoryLogin, new Object[]{name});
            }
        }
    }

    /**
     * True only when a non-empty account name in the list equals the given name exactly.
     */
    private boolean isAccountInHistory(String name) {
        List<TypeInfo.AccountInfo> accountArray = (List<TypeInfo.AccountInfo>) ModuleCenter.callInterface(E_Interface_Biz.E_GetAccountList);
        if (accountArray != null) {
            for (TypeInfo.AccountInfo s : accountArray) {
                if (!TextUtils.isEmpty(s.name) && s.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveAutoLoginUser(final String autoLoginUser) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("yyHD", Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether it succeeded; logout passes an empty
        // string here.
        boolean isSuccess = sharedPreferences.edit().putString("AUTO_LOGIN_USER", autoLoginUser).commit();
        Log.d("saveAutoLoginUser", "save auto login user:" + autoLoginUser + ", result:" + isSuccess);
    }

    private void addNetworkStatusChangedEvent() {
        // Connects by method name; removeNetworkStatusChangedEvent must use the same name to
        // disconnect it.
        Event.NetworkStatusChanged.connect(this, "onNetworkStatusChanged");
    }

    private void removeNetworkStatusChangedEvent() {
        Event.NetworkStatusChanged.disconnect(this, "onNetworkStatusChanged");
    }
}
