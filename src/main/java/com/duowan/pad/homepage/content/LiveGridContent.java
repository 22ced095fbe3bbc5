/*
 * Grid of live channels of one type: Live by default, or TvLive when the factory sets it.
 * getDownloadUrl builds the list URL for that type. After the parent's own step, refreshContent
 * asks LiveModule for the list from mUrl, passing the caching flag. bindInfo fills each cell.
 */
package com.duowan.pad.homepage.content;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.ChannelTab;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.sdk.util.UrlBuild;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LiveGridContent extends ChannelGridContent {
    private LiveModule.ChannelType channelType = LiveModule.ChannelType.Live;

    /**
     * Returns this so the factory can chain it after the constructor. Set it before the first
     * refresh, since the URL depends on it.
     */
    public LiveGridContent setChannelType(LiveModule.ChannelType type) {
        this.channelType = type;
        return this;
    }

    @Override
    protected int getInfoLayoutId() {
        return R.layout.homepage_content_info_live;
    }

    @Override
    protected int getInfoColumnWidth() {
        return getItemWidth();
    }

    @Override
    protected void bindInfo(View view, ChannelInfo.Base _info) {
        {
            // Each cell is sized to the computed column width at a 4:3 ratio, so a 273 px width
            // gives a 204 px height.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = getItemWidth();
            lp.height = getItemWidth() * 3 / 4;
        }

        ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
        TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
        TextView liveTimeView = (TextView) view.findViewById(R.id.start_time);
        TextView usersCountView = (TextView) view.findViewById(R.id.users_count);
        ChannelInfo.Live liveInfo = (ChannelInfo.Live) _info;
        // An out-of-memory error while loading the picture is logged after requesting a garbage
        // collection, so the text views below are still bound.
        try {
            ImageLoader.getInstance().displayImage(liveInfo.thumb, singerCardView, mDisplayImageOptions);
        }  catch (OutOfMemoryError e) {
            System.gc();
            L.error(LiveGridContent.class, e);
        }
        liveNameView.setText(liveInfo.name);
        usersCountView.setText(String.valueOf(liveInfo.users));
        liveTimeView.setText(getString(R.string.start_time, String.valueOf(liveInfo.time)));
    }

    @Override
    protected void refreshContent(boolean useCache) {
        super.refreshContent(useCache);
        LiveModule.getInstance().getLiveList(mUrl, channelType, useCache);
    }

    @Override
    protected String getDownloadUrl() {
        String url = null;
        switch (channelType) {
            case Live:
                // tabId is the parent's id for a nested tab and the tab's own id otherwise, while
                // subTabId is always the tab's own id. Tab 12 under parent 3 sends 3 and 12; a
                // top-level tab 5 sends 5 twice.
                ChannelTab parent = mChannelTab.getParent();
                int parentId;
                if (parent != null) {
                    parentId = parent.getId();
                }
                else {
                    parentId = mChannelTab.getId();
                }
                UrlBuild urlBuild = new UrlBuild();
                urlBuild.setPrefix("http://live.stream-host.example/live/liveV2List");
                urlBuild.arg("from", "client").arg("version", "2").arg("lang", "zh-cn")
                        .arg("uid", Ln.getUid()).arg("tabId", parentId).arg("sortType", "5")
                        .arg("startIndex", "0").arg("count", "200").arg("subTabId", mChannelTab.getId());
                L.debug(this, "url: %s", urlBuild.getUrl());
                url = urlBuild.getUrl();
                break;
            case TvLive:
                // TV live uses one fixed URL with no per-tab arguments.
                url = "http://data.stream-host.example/static/data?dstr=TVLive";
                break;
        }
        return url;
    }
}
