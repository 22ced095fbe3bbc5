/*
 * Shows recorded videos in a grid for one tab, building the request URL from the parent tab id
 * (the video type) and the tab id (the sort order). refreshContent sends the request, and setLives
 * fills the adapter only when the answer's URL matches this tab. A tap plays the record, and when
 * the start succeeds it asks LiveModule to raise the play count. The IncreasePlayTimes signal then
 * bumps the local count and redraws the grid.
 */
package com.duowan.pad.homepage.content;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pad.ui.widget.YArrayAdapter;
import com.duowan.sdk.util.UrlBuild;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.List;

public class RecordGridContent extends GridContent {
	private RecordAdapter mAdapter;

	@Override
	protected int getInfoColumnWidth() {
		// Both the column width and the cell size set in bindView come from getItemWidth, so they
		// stay equal.
		return getItemWidth();
		
	}
	
	@Override
	protected void refreshContent(boolean useCache) {
		LiveModule.getInstance().getLiveList(getUrl(), LiveModule.ChannelType.Record, useCache);
	}

	@Override
	protected void init() {
		super.init();
		mAdapter = new RecordAdapter(getActivity(), getInfoLayoutId());
		mRefreshableView.setAdapter(mAdapter);
		mRefreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items must be ChannelInfo.Record, or the cast throws.
				ChannelInfo.Base base = (ChannelInfo.Base) parent.getAdapter().getItem(position);
				ChannelInfo.Record info = (ChannelInfo.Record) base;
				if (getActivity() instanceof HomePage) {
					// A raise of the play count is requested only when StartActivity.record
					// returns true.
					if (StartActivity.record(getActivity(), info.videoUrl, info.programId, info.thumb, info.duration)) {
						LiveModule.getInstance().incresePlayTimes(info.programId);
					}
					// A tab-specific event is reported for parent ids 200 to 202, and the general
					// play event below is reported in every case.
					switch (mChannelTab.getParent().getId()) {
					case 200:
						Ln.reportEvent("main-recordvideo-popular-play");
						break;
					case 201:
						Ln.reportEvent("main-recordvideo-entertainment-play");
						break;
					case 202:
						Ln.reportEvent("main-recordvideo-game-play");
						break;
					default:
						break;
					}
					Ln.reportEvent("main-recordvideo-play");
				}
			}
		});
	}

	@IAYData(YData.Lives)
	public void setLives(YData data, Object newValue, Object oldValue) {
		if (mRefreshAnimation != null) {
			mRefreshAnimation.cancel();
		}
		@SuppressWarnings("unchecked")
		Pair<String, List<ChannelInfo.Base>> newPair = (Pair<String, List<ChannelInfo.Base>>) newValue;
		if (newPair == null) {
			showDownloadFailAlert();
		} else {
			String url = newPair.first;
			List<ChannelInfo.Base> lives = newPair.second;
			// Answers whose URL differs from this tab's current URL are ignored.
			if (url.equals(getUrl())) {
				if (lives == null) {
					showDownloadFailAlert();
				} else if (lives.isEmpty()) {
					showEmptyInfoAlert();
				} else {
					// Clearing first replaces the grid contents instead of appending to them.
					mAdapter.clear();
					mAdapter.addAll(lives);
					showInfos();
				}
			}
		}
	}

	@IAYSignal(YSignal.IncreasePlayTimes)
	public void onPlayTimesIncreased(Boolean increased, String pid) {
		// A false flag leaves the local count as it is.
		if (increased) {
			mAdapter.increasePlayTimes(pid);
			mAdapter.notifyDataSetChanged();
		}
	}

	private int getInfoLayoutId() {
		return R.layout.homepage_content_info_live;
	}

	private String getUrl() {
		// Returns null when there is no tab or either id is unmatched. For example, parent 201 and
		// tab 9 give data {"count":100,"type":"entertain","sort":"playTimes"}, which is
		// URL-encoded and passed as the data argument of video/list.
		String url = null;
		if (mChannelTab != null) {
			String type = null;
			switch (mChannelTab.getParent().getId()) {
				case 200:
					type = "popular";
					break;
				case 201:
					type = "entertain";
					break;
				case 202:
					type = "game";
					break;
			}
			if (type != null) {
				String sort = null;
				switch (mChannelTab.getId()) {
					case 8:
						sort = "publishTime";
						break;
					case 9:
						sort = "playTimes";
						break;
				}
				if (sort != null) {
					String data = String.format("{\"count\":%d,\"type\":\"%s\",\"sort\":\"%s\"}", 100, type, sort);
					data = URLEncoder.encode(data);
					url = UrlBuild.recordUrlBuild("video/list").arg("data", data).getUrl();
				}
			}
		}
		return url;
	}

	private class RecordAdapter extends YArrayAdapter<ChannelInfo.Base> {

		public RecordAdapter(Context context, int resource) {
			super(context, resource);
		}

		public RecordAdapter(Context context, int resource, ChannelInfo.Base[] objects) {
			super(context, resource, objects);
		}

		public void increasePlayTimes(String pid) {
			// A linear scan that raises the count of only the first record whose programId
			// matches.
			for (int i = 0; i < getCount(); i++) {
				ChannelInfo.Record record = (ChannelInfo.Record) getItem(i);
				if (record.programId.equals(pid)) {
					++record.playTimes;
					break;
				}
			}
		}

		@Override
		protected void bindView(View view, ChannelInfo.Base item) {
			// Resizes the cell to the item width, with a height of three quarters of it.
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = getItemWidth();
			lp.height = getItemWidth() * 3 / 4;
			
			ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
			TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
			TextView startTimeView = (TextView) view.findViewById(R.id.start_time);
			TextView usersCountView = (TextView) view.findViewById(R.id.users_count);
			TextView userLabel = (TextView) view.findViewById(R.id.users_label);
			ChannelInfo.Record recordInfo = (ChannelInfo.Record) item;
			try{
				ImageLoader.getInstance().displayImage(recordInfo.thumb, singerCardView, mDisplayImageOptions);
			}catch(OutOfMemoryError ex){
				System.gc();
			}
			liveNameView.setText(recordInfo.name);
			userLabel.setText(R.string.played_count);
			usersCountView.setText(String.valueOf(recordInfo.playTimes));
			// The duration is divided by 60 with integer division, so 125 becomes 2.
			startTimeView.setText(String.format(getString(R.string.record_duration), recordInfo.duration / 60));
		}
	}
}
