/*
 * Base home-page fragment that shows what belongs to one channel tab, together with a shared
 * alert, a loading spinner and a spinning refresh button. The static factory picks a subclass from
 * the tab's type and identity, and keeps one instance per tab in a static map. On init it wires
 * the refresh button, lets the subclass build its views, creates the spin animation, and then
 * refreshes. It fetches fresh data only the first time a tab id is seen. Each refresh must first
 * pass preprocesser, which checks network and login and shows the matching alert when either
 * fails; otherwise it shows loading and hands off to the subclass's refreshContent.
 */
package com.duowan.pad.homepage.content;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.homepage.tab.ChannelNativeTabs;
import com.duowan.pad.homepage.tab.ChannelTab;
import com.duowan.pad.homepage.tab.ChannelTabManage;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.AlertView;
import com.duowan.sdk.def.E_Event_Biz;
import com.yy.androidlib.util.logging.Logger;

import java.util.HashMap;

@IAFragment(R.layout.homepage_content)
public abstract class Content extends YFragment {
    /**
     * key<channelTab,value<Content>>
     */
    private static HashMap<ChannelTab, Content> fragmentHashMap   = new HashMap<ChannelTab, Content>();

    private YView<AlertView>                    mAlert;
    private YView<ProgressBar>                  mLoading;
    private YView<ImageButton>                  mRefresh;
    /**
     * Built in initRefreshAnimation, which onInit calls after init(). It is therefore null inside
     * subclass init and in any refresh that runs before onInit, which is why subclasses null-check
     * it before cancelling.
     */
    protected RotateAnimation                   mRefreshAnimation;
    /**
     * Set by create before the fragment is shown; while it is null, refresh only logs an error.
     */
    protected ChannelTab                        mChannelTab;

    public static Content create(ChannelTab channelTab) {
        Content content;
        // Repeat calls for the same tab return the cached instance, so a tab keeps one fragment
        // and its state for the life of the process. setChannelType and setChannelTab run only
        // when the instance is first made.
        if (fragmentHashMap.get(channelTab) != null) {
            content = fragmentHashMap.get(channelTab);
        }
        else {
            // Types 1 and 2 are checked, in order, by identity against the ChannelNativeTabs
            // constants, and a tab of those types that matches none becomes a plain
            // LiveGridContent. Type 4 gets RechargeContent and every other type gets NullContent.
            switch (channelTab.getType()) {
                case 1:
                case 2:
                    if (channelTab == ChannelNativeTabs.RECOMMEND_TAB) {
                        content = new RecommendContent();
                    }
                    else if (channelTab == ChannelNativeTabs.ATTENT_LIVE_TAB) {
                        content = new AttentLiveGridContent();
                    }
                    else if (channelTab == ChannelNativeTabs.ATTENT_PROGRAM_TAB
                             || channelTab == ChannelNativeTabs.PROGRAM_TAB) {
                        content = new ProgramGridContent();
                    }
                    else if (channelTab == ChannelNativeTabs.INFORM_TAB) {
                        content = new InformGridContent();
                    }
                    else if (channelTab == ChannelNativeTabs.HISTORY_TAB) {
                        content = new HistoryGridContent();
                    }
                    else if (channelTab == ChannelNativeTabs.SEARCH_TAB) {
                        content = new SearchGridContent();
                    }
                    else if (channelTab == ChannelNativeTabs.MY_CHANNELS_TAB
                             || channelTab == ChannelNativeTabs.MY_FAVORITES_TAB) {
                        content = new MyChannelsContent();
                    }
                    else if (channelTab == ChannelNativeTabs.TV_LIVE_TAB) {
                        // The TV live tab reuses the live grid but switches it to the TvLive type,
                        // which changes the download URL it builds.
                        content = new LiveGridContent().setChannelType(LiveModule.ChannelType.TvLive);
                    }
                    else if (channelTab == ChannelNativeTabs.HOTRECORD_PUBLISHTIME_TAB
                             || channelTab == ChannelNativeTabs.HOTRECORD_PLAYTIMES_TAB
                             || channelTab == ChannelNativeTabs.FUNRECORD_PUBLISHTIME_TAB
                             || channelTab == ChannelNativeTabs.FUNRECORD_PLAYTIMES_TAB
                             || channelTab == ChannelNativeTabs.GAMERECORD_PUBLISHTIME_TAB
                             || channelTab == ChannelNativeTabs.GAMERECORD_PLAYTIMES_TAB) {
                        content = new RecordGridContent();
                    }
                    else {
                        content = new LiveGridContent();
                    }
                    break;
                case 4:
                    content = new RechargeContent();
                    break;
                default:
                    content = new NullContent();
            }
            // The tab is set before caching, so the cached instance already knows its tab when
            // onInit runs.
            content.setChannelTab(channelTab);
            fragmentHashMap.put(channelTab, content);
        }
        return content;
    }

    @Override
    public void onInit(Bundle savedInstanceState, boolean isFirst) {
        super.onInit(savedInstanceState, isFirst);
        // Clicking starts the spin and reloads without cache. The animation exists by then,
        // because the listener can only run after onInit has finished.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefresh.get().setAnimation(mRefreshAnimation);
                mRefreshAnimation.start();
                refresh(false);
            }
        });
        // init runs before initRefreshAnimation, so subclass init must not touch
        // mRefreshAnimation.
        init();
        initRefreshAnimation();
        // queryedTabList is a shared singleton list of tab ids. The first time a tab is shown it
        // loads fresh data and its id is recorded; later inits of the same tab, such as a
        // recreated view, load with cache.
        if (mChannelTab != null) {
            // 当前刷新的mChannelTab，存在queryedTabList中
            if (ChannelTabManage.getInstance().queryedTabList.contains(mChannelTab.getId())) {
                refresh(true);
            }
            else {
                refresh(false);
                ChannelTabManage.getInstance().queryedTabList.add(mChannelTab.getId());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    abstract protected void init();

    /**
     * Spins the refresh icon about its own center from 0 to 359 degrees every 3000 ms. That is
     * about 120 degrees a second, at a constant rate because of the linear interpolator, repeating
     * until cancelled.
     */
    private void initRefreshAnimation() {
        mRefreshAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        mRefreshAnimation.setDuration(3000);
        mRefreshAnimation.setRepeatCount(Animation.INFINITE);
        mRefreshAnimation.setFillAfter(false);
        mRefreshAnimation.setInterpolator(lin);
    }

    public ChannelTab getChannelTab() {
        return mChannelTab;
    }

    public void setChannelTab(ChannelTab channelTab) {
        this.mChannelTab = channelTab;
    }

    /**
     * Entry point for every reload. With no tab it only logs. When preprocesser fails, its alert
     * stays shown and refreshContent is not called. Otherwise the loading view replaces the alert
     * and refresh button before the subclass loads.
     */
    public void refresh(boolean useCache) {
        if (mChannelTab == null) {
            Logger.error(this, "Null Channel Tab");
        }
        else if (preprocesser()) {
            showLoading();
            refreshContent(useCache);
        }
    }

    abstract protected void refreshContent(boolean useCache);

    /**
     * The handler is bound by its method name as a string, so renaming onLoginSuccessful breaks
     * the link without any compile error.
     */
    public void connectLoginSuccessfulEvent() {
        ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccessful");
    }

    /** 登录成功 */
    public void onLoginSuccessful(Integer evt, Object[] args) {
        refresh(false);
    }

    /** 网络状态改变 */
    public void onNetworkStatusChanged(Boolean status) {
        // Registered by preprocesser while offline. Once the network returns it unhooks itself, so
        // one outage triggers one reload, and that reload skips the cache.
        if (status) {
            Event.NetworkStatusChanged.disconnect(this, "onNetworkStatusChanged");
            refresh(false);
        }
    }

    /**
     * Checks run in order, and no network wins over missing login: an offline user who is also
     * logged out sees only the network alert. Subclasses that need neither check override this to
     * return true.
     */
    protected boolean preprocesser() {
        boolean pass = false;
        if (!Ln.isNetworkAvailable()) {
            showNoNetworkAlert();
            // Bound by method name, like the login event, and removed again in
            // onNetworkStatusChanged.
            Event.NetworkStatusChanged.connect(this, "onNetworkStatusChanged");
        }
        else if (mChannelTab.needLogin() && !YY.isUserLogined()) {
            showNoLoginAlert();
        }
        else {
            pass = true;
        }
        return pass;
    }

    /**
     * Used for tab types the factory does not know. Its refresh shows the generic empty alert and
     * then hides the refresh button that alert just showed, so the order of the two calls matters.
     */
    static public class NullContent extends Content {
        @Override
        protected void init() {
        }

        @Override
        protected void refreshContent(boolean useCache) {
            showEmptyInfoAlert();
            hideRefreshBtn();
        }
    }

    /**
     * Arguments for showAlert. A field left at -1 or null is passed to AlertView unchanged, so
     * callers set only what their alert needs.
     */
    protected class AlertHolds {
        public int                       iconRes     = -1;
        public int                       messageRes  = -1;
        public int                       buttonTextRes = -1;
        public AlertView.OnBtnClickedListener clickListener = null;
    }

    /**
     * Message-only alert with no icon, whose button reloads the tab without cache.
     */
    protected void showDownloadFailAlert() {
        AlertHolds holds = new AlertHolds();
        holds.messageRes = R.string.content_alert_l;
        holds.buttonTextRes = R.string.refresh;
        holds.clickListener = new AlertView.OnBtnClickedListener() {
            @Override
            public void onBtnClicked(int witchBtn) {
                refresh(false);
            }
        };
        showAlert(holds);
    }

    protected void showNoNetworkAlert() {
        AlertHolds holds = new AlertHolds();
        holds.iconRes = R.drawable.icon_alert_cut_off_net;
        holds.messageRes = R.string.content_alert_g;
        holds.buttonTextRes = R.string.content_alert_h;
        holds.clickListener = new AlertView.OnBtnClickedListener() {
            @Override
            public void onBtnClicked(int witchBtn) {
                // Only opens the Wi-Fi settings. The reload comes from the network listener that
                // preprocesser registered.
                StartActivity.wifiSetting(getActivity());
            }
        };
        showAlert(holds);
    }

    protected void showNoLoginAlert() {
        AlertHolds holds = new AlertHolds();
        holds.iconRes = R.drawable.icon_alert_not_login;
        holds.messageRes = R.string.content_alert_n;
        holds.buttonTextRes = R.string.login;
        holds.clickListener = new AlertView.OnBtnClickedListener() {
            @Override
            public void onBtnClicked(int witchBtn) {
                // The login result reaches this fragment through onLoginSuccessful only if
                // connectLoginSuccessfulEvent was called.
                LoginDialog.getInstance(getActivity()).showLogin();
            }
        };
        showAlert(holds);
    }

    protected void showEmptyInfoAlert() {
        AlertHolds holds = new AlertHolds();
        holds.messageRes = R.string.content_alert_i;
        showAlert(holds);
        // Must follow showAlert, which hides the refresh button.
        showRefreshBtn();
    }

    protected void showRefreshBtn() {
        mRefresh.setVisibility(View.VISIBLE);
    }

    protected void hideRefreshBtn() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // when it toggles.
        mRefresh.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides loading and the refresh button first so only the alert shows. The button array always
     * has one entry, even when buttonTextRes is still -1.
     */
    protected void showAlert(AlertHolds holds) {
        hideRefreshBtn();
        hideLoading();
        AlertView alert = mAlert.get();
        alert.setAlertIcon(-1, holds.iconRes);
        alert.setAlertText(holds.messageRes);
        alert.setButtons(new int[] { holds.buttonTextRes });
        alert.setOnBtnClickedListener(holds.clickListener);
        alert.setVisibility(View.VISIBLE);
    }

    protected void hideAlert() {
        mAlert.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the alert and refresh button so the spinner is the only status view; showAlert hides
     * it again.
     */
    protected void showLoading() {
        hideRefreshBtn();
        hideAlert();
        mLoading.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mLoading.setVisibility(View.INVISIBLE);
    }

}
