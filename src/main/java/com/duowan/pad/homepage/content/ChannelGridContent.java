/*
 * Base class for grid tabs that list channels. init builds an adapter that hands item binding to
 * the subclass's bindInfo and joins a channel when an item is clicked. refreshContent records the
 * URL of the request in mUrl, and setLives receives every YData.Lives update as a (url, list)
 * pair, dropping any whose URL is not mUrl. For a matching result it shows the failure alert, the
 * empty alert or the items; in the followed-programs tab it keeps only programs marked as
 * followed.
 */
package com.duowan.pad.homepage.content;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.duowan.Ln;
import com.duowan.ark.util.L;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.ChannelNativeTabs;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.widget.YArrayAdapter;

import java.util.List;

public abstract class ChannelGridContent extends GridContent {

    /**
     * Items shown in the grid; subclasses read it and can remove entries.
     */
    protected YArrayAdapter<ChannelInfo.Base> mAdapter;

    /**
     * URL of the latest request, used to tell this tab's responses apart from other tabs'
     * responses that arrive on the same data key.
     */
    protected String mUrl;

    @Override
    protected void init() {
        super.init();
        mAdapter = new YArrayAdapter<ChannelInfo.Base>(getActivity(), getInfoLayoutId()) {

            // Binding is handed to the subclass through bindInfo with the item at that position.
            @Override
            protected void bindView(View view, ChannelInfo.Base info) {
                ChannelGridContent.this.bindInfo(view, info);
            }
        };
        mRefreshableView.setAdapter(mAdapter);
        // Clicking a whole grid item joins that item's channel; clickToJoinChannel does the same
        // for chosen views inside an item.
        mRefreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelInfo.Base info = (ChannelInfo.Base) parent.getAdapter().getItem(position);
                joinChannel(info);
            }
        });
    }

    @Override
    protected void refreshContent(boolean useCache) {
        mUrl = getDownloadUrl();
        L.debug(this, "%s url : %s", mChannelTab.getName(getActivity()), mUrl);
    }

    protected abstract void bindInfo(View view, ChannelInfo.Base base);

    protected abstract int getInfoLayoutId();

    protected abstract String getDownloadUrl();

    @IAYData(YData.Lives)
    public void setLives(YData data, Object newValue, Object oldValue) {
        // The refresh animation is cancelled on every update, even one that belongs to another
        // URL.
        if (mRefreshAnimation != null) {
            mRefreshAnimation.cancel();
        }
        @SuppressWarnings("unchecked")
        Pair<String, List<ChannelInfo.Base>> newPair = (Pair<String, List<ChannelInfo.Base>>) newValue;
        // A null value shows the failure alert, whatever URL was requested.
        if (null == newPair) {
            showDownloadFailAlert();
        } else {
            String url = newPair.first;
            List<ChannelInfo.Base> lives = newPair.second;
            // Results for any other URL are ignored and leave the grid as it is.
            if (url.equals(mUrl)) {
                if (lives == null) {
                    showDownloadFailAlert();
                } else if (getChannelTab().getId() == ChannelNativeTabs.ATTENT_PROGRAM_TAB.getId()) {
                    // Keep only the programs that are followed
                    mAdapter.clear();
                    // In the followed-programs tab every item is cast to Program; the adapter is
                    // cleared first, so no followed programs at all leads to the empty alert.
                    for (ChannelInfo.Base live : lives) {
                        ChannelInfo.Program program = (ChannelInfo.Program) live;
                        if (program.attented)
                            mAdapter.add(live);
                    }
                    if (mAdapter.getCount() == 0) {
                        showEmptyInfoAlert();
                    } else {
                        showInfos();
                    }
                } else {
                    // An empty list shows the empty alert but leaves the previous items in the
                    // adapter.
                    if (lives.isEmpty()) {
                        showEmptyInfoAlert();
                    } else {
                        mAdapter.clear();
                        mAdapter.addAll(lives);
                        showInfos();
                    }
                }
            }
        }
    }

    /**
     * Gives each of the views a listener that joins the same channel.
     */
    protected void clickToJoinChannel(final ChannelInfo.Base info, View... views) {
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    joinChannel(info);
                }
            });
        }
    }

    private void joinChannel(ChannelInfo.Base info) {
        // Opens the channel screen first and then reports an event chosen by the id of the tab's
        // top parent; ids other than these four report nothing.
        StartActivity.channel(getActivity(), info.sid, info.subSid, info.thumb, info.name);
        switch (getChannelTab().getTopParent().getId()) {
            case 101:
                Ln.reportEvent("main-joinchannel-preview");
                break;
            case 1001:
                Ln.reportEvent("main-joinchannel-enterainment");
                break;
            case 1002:
                Ln.reportEvent("main-joinchannel-game");
                break;
            case 1006:
                Ln.reportEvent("main-joinchannel-listenwonderful");
                break;
            default:
                break;
        }
    }
}
