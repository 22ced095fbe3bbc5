/*
 * Lists the informs held in the shared Properties.informs list as a grid. The adapter reads that
 * list by reference, so any change made elsewhere shows on the next redraw. Refreshing downloads
 * nothing: it stops the spin, clears the unread count, and shows either an empty alert or the
 * grid. Each cell shows an inform's card, its name and the minutes until or since its start, and
 * both the card and the button open its channel.
 */
package com.duowan.pad.homepage.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.sdk.def.Json;
import com.duowan.sdk.def.Properties;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InformGridContent extends GridContent {
    private ArrayList<Json.Inform> mInforms;
    private InformAdapter          mAdapter;

    @Override
    protected void init() {
        super.init();
        // Same list object as Properties.informs, not a copy.
        mInforms = Properties.informs;
        mAdapter = new InformAdapter();
        mRefreshableView.setAdapter(mAdapter);
    }

    @Override
    protected boolean preprocesser() {
        return true;
    }

    @Override
    protected void refreshContent(boolean useCache) {
        if (mRefreshAnimation != null) {
            mRefreshAnimation.cancel();
        }
        // Viewing the tab resets the shared unread counter.
        Properties.unreadInformsCount.reset();
        // Emptiness follows the shared list's size at this moment.
        if (mAdapter.isEmpty()) {
            showEmptyInfoAlert();
        }
        else {
            showInfos();
        }
    }

    @Override
    protected int getInfoColumnWidth() {
        // A fixed width from the program item dimension, not the computed getItemWidth.
        return getResources().getDimensionPixelSize(R.dimen.program_item_width);
    }

    /**
     * Uses its own message, then shows the refresh button again because showAlert hides it.
     */
    @Override
    protected void showEmptyInfoAlert() {
        AlertHolds holds = new AlertHolds();
        holds.messageRes = R.string.content_alert_k;
        showAlert(holds);
        showRefreshBtn();
    }

    private class InformAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mInforms.size();
        }

        @Override
        public Object getItem(int position) {
            return mInforms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new cell on every call, always with the program layout, and ignores
            // convertView.
            return createInformView(mInforms.get(position), parent);
        }

        private View createInformView(Json.Inform inform, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.homepage_content_info_program_inform,
                    parent, false);
            bindProgramInform(view, inform);
            return view;
        }

        private void bindLiveInform(View view, Json.Inform _inform) {
            ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
            final TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
            TextView liveTimeView = (TextView) view.findViewById(R.id.start_time);
            Button toSeeView = (Button) view.findViewById(R.id.to_see);
            ImageLoader.getInstance().displayImage(_inform.thumb, singerCardView, mDisplayImageOptions);
            liveNameView.setText(_inform.name);
            long time = 0;
            liveTimeView.setText(getActivity().getString(R.string.started_time, String.valueOf(time)));
            clickToJoinChannel(_inform, singerCardView, toSeeView);
        }

        private void bindProgramInform(View view, final Json.Inform inform) {
            ImageView programCardView = (ImageView) view.findViewById(R.id.program_card);
            final TextView programNameView = (TextView) view.findViewById(R.id.program_name);
            TextView liveTimeView = (TextView) view.findViewById(R.id.start_time);
            Button toSeeView = (Button) view.findViewById(R.id.to_see);
            ImageLoader.getInstance().displayImage(inform.thumb, programCardView, mDisplayImageOptions);
            programNameView.setText(inform.name);
            // Minutes between now and the start, truncated toward zero. A start 5 minutes ahead
            // gives -5 and shows as starting in 5; one 90 s ago gives 1; one 30 s ahead gives 0
            // and counts as started.
            long time = (System.currentTimeMillis() - inform.startTime) / (1000 * 60);
            if (time < 0) {
                liveTimeView.setText(getString(R.string.will_start_time, String.valueOf(-time)));
            }
            else {
                liveTimeView.setText(getString(R.string.started_time, String.valueOf(time)));
            }
            clickToJoinChannel(inform, programCardView, toSeeView);
        }

        /**
         * Gives every passed view, skipping nulls, the same click, which opens the inform's
         * channel with its sub channel, thumbnail and name.
         */
        private void clickToJoinChannel(final Json.Inform inform, View... views) {
            for (View view : views) {
                if (view != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StartActivity.channel(getActivity(), inform.channelId, inform.subChannelId,
                                    inform.thumb, inform.name);
                        }
                    });
                }
            }
        }
    }

}
