/*
 * Account panel shown inside a login view flipper once a user is signed in. It inflates its
 * layout, wraps the child views, binds the name and avatar to the nickname and portrait
 * properties, and routes clicks for close, logout, update check, rating and feedback. The owning
 * flipper must be set through setParentView before any click that reaches it, since those handlers
 * call it directly. A nickname-update event subscription is held only while the view is attached
 * to a window, and each event feeds the new name into display.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.bind.Binding;
import com.duowan.ark.def.E_Property;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.VersionUtil;
import com.duowan.pad.R;
import com.duowan.pad.base.E_Property_LiveShow;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.ui.liveshow.Avatar;
import com.duowan.pad.ui.view.YView;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.SelfInfoModel;

import java.util.List;

/**
 * Logged in
 */
public class LoggedInView extends RelativeLayout implements View.OnClickListener {

    private YView<RelativeLayout> mCheckUpdateBtn = null;
    private YView<RelativeLayout> mToScoreBtn = null;
    private YView<RelativeLayout> mFeedBackBtn = null;
    private YView<Button> mAccountLogoutBtn = null;
    private YView<TextView> mAccountName = null;
    private YView<TextView> mVersionNumber = null;
    private YView<ImageButton> mCloseButton = null;
    private YView<Avatar> mAvatar = null;

    /**
     * Owning flipper, null until setParentView is called, so feedback, close, logout and rating
     * clicks would throw before then.
     */
    private LoginViewFlipper mLoginViewFlipper = null;

    public LoggedInView(Context context) {
        super(context);
        init(context);
    }

    public LoggedInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoggedInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflation must come first and attaches the layout to this view, because initViews looks
        // children up by id and initListeners needs them present.
        LayoutInflater.from(context).inflate(R.layout.logged_in_view, this, true);
        initViews();
        initListeners();
    }

    private void initViews() {
        mAccountLogoutBtn = new YView<Button>(this, R.id.btn_account_logout);
        mAvatar = new YView<Avatar>(this, R.id.avatar);
        mCheckUpdateBtn = new YView<RelativeLayout>(this, R.id.check_version_update_layout);
        mToScoreBtn = new YView<RelativeLayout>(this, R.id.score_layout);
        mFeedBackBtn = new YView<RelativeLayout>(this, R.id.feedback_button);
        mAccountName = new YView<TextView>(this, R.id.account_name);
        mVersionNumber = new YView<TextView>(this, R.id.current_version);
        mCloseButton = new YView<ImageButton>(this, R.id.login_close2);

        // Keeps the name text and avatar following the shared nickname and portrait properties, so
        // they refresh without explicit calls from this class.
        Binding.register(mAccountName.get(), E_Property.E_TextView_Text, Properties.nickName);
        Binding.register(mAvatar.get(), E_Property_LiveShow.E_Avatar_Uri, Properties.portrait);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribed on attach and removed before super on detach, so a detached view stops
        // receiving nickname events.
        addNickNameUpdateEvent();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeNickNameUpdateEvent();
        super.onDetachedFromWindow();
    }

    private void initListeners() {
        mCloseButton.get().setOnClickListener(this);
        mAccountLogoutBtn.get().setOnClickListener(this);
        mCheckUpdateBtn.get().setOnClickListener(this);
        mToScoreBtn.get().setOnClickListener(this);
        mFeedBackBtn.get().setOnClickListener(this);
    }

    public void setParentView(LoginViewFlipper parent) {
        this.mLoginViewFlipper = parent;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.feedback_button:
                mLoginViewFlipper.displayFeedBackView();
                break;

            case R.id.login_close2:
                // Stops the flipper's timer before the dialog closes; logout does the same before
                // switching views.
                mLoginViewFlipper.cancelTimer();
                LoginDialog.close();
                break;

            case R.id.btn_account_logout:
                logout();
                break;

            case R.id.check_version_update_layout:
                checkUpdate();
                break;

            case R.id.score_layout:
                openMarket();
                break;

            default:
                break;
        }

    }

    private void checkUpdate() {
        String channel = getContext().getString(R.string.channelname);
        // The channel comes from a string resource; for "amz" the built-in update check is skipped
        // and the store page opens instead.
        if (channel.equalsIgnoreCase("amz")) { // 亚马逊渠道统一跳转至亚马逊市场
            openMarket();
        } else {
            // Other channels call the update-check interface with the current uid and imid and a
            // true flag.
            Ln.call(E_Interface_Biz.E_checkUpdate, SelfInfoModel.uid(), SelfInfoModel.imid(), true);
        }
    }

    private void openMarket() {
        Context c = getContext();
        String url = getResources().getString(R.string.market);
        String defUrl = getResources().getString(R.string.market_update_url);
        String channel = getContext().getString(R.string.channelname);
        // For the "amz" channel both the app link and the web fallback are replaced by fixed
        // links.
        if (channel.equalsIgnoreCase("amz")) { // 亚马逊渠道统一跳转至亚马逊市场
            url = "amzn://apps/android?asin=B00KXTSXE8";
            defUrl = "http://www.amazon.com/gp/mas/dl/android?asin=B00KXTSXE8";
        }
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(url));

        // Asks which activities can handle the VIEW intent by default; with none, e.g. no store
        // app installed, the fallback address opens in the flipper's web page rather than calling
        // startActivity with no handler, which would throw ActivityNotFoundException.
        PackageManager packageManager = c.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() == 0) {
            mLoginViewFlipper.openWebPage(defUrl);
        } else {
            c.startActivity(intent);
        }
    }

    public void display(String username) {
        mAccountName.get().setText(username);
        // Version text is "v" plus the local version name, e.g. "2.1" gives "v2.1".
        mVersionNumber.get().setText("v" + VersionUtil.getLocalName(getContext()));
    }

    private void logout() {
        mLoginViewFlipper.cancelTimer();
        // The flipper switches to the not-logged-in view before the logout interface is called.
        mLoginViewFlipper.displayNotLoggedInView(true);
        ModuleCenter.callInterface(E_Interface_Biz.E_logout);
    }

    private void addNickNameUpdateEvent() {
        // The handler is found by its name string, so renaming onUpdateNick silently stops
        // delivery.
        ModuleCenter.addEventTo(E_Event_Biz.E_NickNameUpdateEvent, this, "onUpdateNick");
    }

    private void removeNickNameUpdateEvent() {
        ModuleCenter.removeEventFrom(E_Event_Biz.E_NickNameUpdateEvent, this, "onUpdateNick");
    }

    public void onUpdateNick(Integer evt, Object[] params) {
        // Only the first parameter is used and is cast to String; null or empty params are
        // ignored.
        if (params != null && params.length > 0) {
            String nick = (String) params[0];
            display(nick);
        }
    }
}
