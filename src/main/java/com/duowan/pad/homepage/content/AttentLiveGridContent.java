/*
 * Fills a grid with the lives the user follows, each item showing a thumbnail, a name, a start
 * time and a cancel-follow button. refreshContent stores the request URL in mUrl and asks
 * LiveModule for the AttentLive list. The result comes back through the inherited setLives, which
 * fills the adapter only when the URL matches. Cancelling a follow removes the item from the grid
 * at once and shows the empty alert if it was the last item.
 */
package com.duowan.pad.homepage.content;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.ark.util.L;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.ui.widget.AlertView;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.sdk.util.UrlBuild;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AttentLiveGridContent extends LiveGridContent {

    @Override
    protected int getInfoLayoutId() {
        return R.layout.homepage_content_info_live_attent;
    }

    @Override
    protected int getInfoColumnWidth() {
        return getResources().getDimensionPixelSize(R.dimen.program_item_width);
    }

    @Override
    protected void bindInfo(View view, ChannelInfo.Base base) {
        // The cast assumes that every item bound in this grid is a Live.
        final ChannelInfo.Live liveInfo = (ChannelInfo.Live) base;
        ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
        TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
        TextView startTimeView = (TextView) view.findViewById(R.id.start_time);
        Button attentButton = (Button) view.findViewById(R.id.cancel_attention);
        ImageLoader.getInstance().displayImage(liveInfo.thumb, singerCardView, mDisplayImageOptions);
        liveNameView.setText(liveInfo.name);

        // The item is removed from the adapter right away, so the emptiness check has to be done
        // here; no new list arrives to trigger setLives.
        attentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /**
                 * 取消关注
                 */
                LiveModule.getInstance().cancelAttentLive(liveInfo.id);
                mAdapter.remove(liveInfo);
                /**
                 *手动检测数据是否空 
                 */
                if (mAdapter.getCount() == 0) {
                    showEmptyInfoAlert();
                }
            }
        });

        // A time of -1 marks a live that has not started, and tapping its card only shows a toast;
        // any other time makes the card join the channel.
        if (liveInfo.time == -1) {
            startTimeView.setText(R.string.not_start);
            singerCardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    YToast.show(R.string.no_start_cannot_channel);
                }
            });
        } else {
            // Puts the time value into the started_time string.
            startTimeView.setText(getString(R.string.started_time, String.valueOf(liveInfo.time)));
            clickToJoinChannel(liveInfo, singerCardView);
        }
    }

    @Override
    protected String getDownloadUrl() {
        return UrlBuild.defaultArgs().setPrefix("http://live.service.example/live/anchorsWithLiveInfos").getUrl();
    }

    @Override
    protected void refreshContent(boolean useCache) {
        // mUrl is set before the request so that setLives accepts the response carrying this URL;
        // useCache is ignored and false is always passed.
        mUrl = getDownloadUrl();
        L.debug(this, "%s url : %s", mChannelTab.getName(getActivity()), mUrl);
        LiveModule.getInstance().getLiveList(mUrl, LiveModule.ChannelType.AttentLive, false);
    }

    @Override
    protected void showEmptyInfoAlert() {
        // The empty alert's button sends ClickNavigationBar with 0.
        Content.AlertHolds holds = new Content.AlertHolds();
        holds.messageRes = R.string.content_alert_a;
        holds.buttonTextRes = R.string.content_alert_m;

        holds.clickListener = new AlertView.OnBtnClickedListener() {

            @Override
            public void onBtnClicked(int witchBtn) {
                YY.send(YSignal.ClickNavigationBar, 0);
            }
        };
        showAlert(holds);
    }
}
