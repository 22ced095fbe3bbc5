/*
 * Settings panel shown inside a LoginViewFlipper. It inflates its layout, binds seven clickable
 * rows and buttons to one onClick dispatcher, and forwards most clicks to the flipper, which owns
 * navigation to sub-views, the close timer and the in-app web page. setParentView has to be called
 * before any click, since most branches use the flipper either directly or through openMarket.
 * display refreshes the version label and the login-dependent rows each time the panel is shown.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.VersionUtil;
import com.duowan.pad.R;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.yy.sdk.SelfInfoModel;

import java.util.List;

public class SettingView extends RelativeLayout implements android.view.View.OnClickListener {

    private YView<RelativeLayout> mCheckUpdateBtn = null;
    private YView<RelativeLayout> mToScoreBtn = null;
    private YView<RelativeLayout> mFeedBackBtn = null;
    private YView<TextView> mVersionNumber = null;
    private YView<ImageButton> mCloseButton = null;
    private YView<RelativeLayout> mChooseChatBg = null;
    private YView<RelativeLayout> mMsgNotify = null;
    private YView<RelativeLayout> mAccountAdmin = null;
    private LoginViewFlipper mLoginViewFlipper = null;

    public SettingView(Context context) {
        super(context);
        init(context);
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot is true, so the layout's children sit directly under this RelativeLayout
        // and the lookups in initViews search this view's own tree.
        LayoutInflater.from(context).inflate(R.layout.dialog_setting_view, this, true);

        initViews();
        initListeners();
    }

    private void initViews() {
        mChooseChatBg = new YView<>(this, R.id.choose_chat_bg);
        mMsgNotify = new YView<>(this, R.id.msg_notify);
        mCheckUpdateBtn = new YView<>(this, R.id.check_version_update_layout);
        mToScoreBtn = new YView<>(this, R.id.score_layout);
        mFeedBackBtn = new YView<>(this, R.id.feedback_button);
        mVersionNumber = new YView<>(this, R.id.current_version);
        mCloseButton = new YView<>(this, R.id.login_close2);
        mAccountAdmin = new YView<>(this,R.id.rl_account_admin);
    }

    /**
     * Runs after initViews, because each get() here reads a wrapper that initViews created; all
     * seven targets share this view as their listener.
     */
    private void initListeners() {
        mCloseButton.get().setOnClickListener(this);
        mChooseChatBg.get().setOnClickListener(this);
        mMsgNotify.get().setOnClickListener(this);
        mCheckUpdateBtn.get().setOnClickListener(this);
        mToScoreBtn.get().setOnClickListener(this);
        mFeedBackBtn.get().setOnClickListener(this);
        mAccountAdmin.get().setOnClickListener(this);
    }

    public void setParentView(LoginViewFlipper mLoginViewFlipper) {
        this.mLoginViewFlipper = mLoginViewFlipper;

    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. The close, account, chat-background, notification and feedback
        // branches cancel the flipper's timer first, while the update-check and rating branches
        // leave it running.
        switch (v.getId()) {
            case R.id.login_close2:
                mLoginViewFlipper.cancelTimer();
                LoginDialog.close();
                break;
            case R.id.rl_account_admin:
                mLoginViewFlipper.cancelTimer();
                mLoginViewFlipper.displayAccountAdminView(true);
                break;
            case R.id.choose_chat_bg:
                mLoginViewFlipper.cancelTimer();
                mLoginViewFlipper.displayChooseChatBgView();
                break;
            case R.id.msg_notify:
                mLoginViewFlipper.cancelTimer();
                mLoginViewFlipper.displayMessageNotificationView();
                break;
            case R.id.check_version_update_layout:
                checkUpdate();
                break;
            case R.id.score_layout:
                openMarket();
                break;
            case R.id.feedback_button:
                mLoginViewFlipper.cancelTimer();
                mLoginViewFlipper.displayFeedBackView();
                break;
            default:
                break;
        }
    }

    /**
     * For the "amz" channel an update check opens the store page instead. Any other channel asks
     * the business interface to check, passing the user's uid and imid and true as the last
     * argument.
     */
    private void checkUpdate() {
        if (getContext().getString(R.string.channelname).equalsIgnoreCase("amz"))
            openMarket();
        else
            Ln.call(E_Interface_Biz.E_checkUpdate, SelfInfoModel.uid(), SelfInfoModel.imid(), true);
    }

    private void openMarket() {
        Context context = getContext();
        String marketUrl = getResources().getString(R.string.market);
        String webUrl = getResources().getString(R.string.market_update_url);
        // The "amz" channel replaces both resource URLs with hard-coded store and web addresses.
        if (getContext().getString(R.string.channelname).equalsIgnoreCase("amz")) {
            marketUrl = "amzn://apps/android?asin=B00KXTSXE8";
            webUrl = "http://www.amazon.com/gp/mas/dl/android?asin=B00KXTSXE8";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // MATCH_DEFAULT_ONLY limits the query to activities that accept an implicit ACTION_VIEW
        // intent. An empty list means no installed app can open the market URI, so the web URL is
        // shown inside the flipper instead, and startActivity, which would throw
        // ActivityNotFoundException, is never reached.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() == 0) {
            mLoginViewFlipper.openWebPage(webUrl);
            return;
        }
        context.startActivity(intent);
    }

    public void display() {
        mVersionNumber.get().setText("v" + VersionUtil.getLocalName(getContext()));
        // The chat background and message notification rows are shown only to a logged-in user.
        // Otherwise they are set to GONE, so the rows below them move up.
        if (Ln.isUserLogined()) {
            mChooseChatBg.setVisibility(VISIBLE);
            mMsgNotify.setVisibility(VISIBLE);
        } else {
            mChooseChatBg.setVisibility(GONE);
            mMsgNotify.setVisibility(GONE);
        }
    }

    /**
     * Registers this view for nickname-update events, naming the handler by the string
     * "onUpdateNick". removeNickNameUpdateEvent passes the same event, target and name to undo the
     * registration.
     */
    private void addNickNameUpdateEvent() {
        ModuleCenter.addEventTo(E_Event_Biz.E_NickNameUpdateEvent,this, "onUpdateNick");
    }

    private void removeNickNameUpdateEvent() {
        ModuleCenter.removeEventFrom(E_Event_Biz.E_NickNameUpdateEvent, this, "onUpdateNick");
    }
}
