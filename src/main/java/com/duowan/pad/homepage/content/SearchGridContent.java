/*
 * Adds search on top of the live grid. search stores the query and refreshes the grid. A query
 * made only of digits is treated as a channel id and opens that channel directly, while any other
 * text goes to the inherited download using the URL built from the encoded query. mSearchSidInfo
 * holds the channel opened by id, and the name and face setters update it and redraw the grid.
 */
package com.duowan.pad.homepage.content;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.ark.util.StringUtils;
import com.duowan.pad.R;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.sdk.util.UrlBuild;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yy.androidlib.util.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class SearchGridContent extends LiveGridContent {
	private String mSearchText = "";
	private ChannelInfo.Live mSearchSidInfo = new ChannelInfo.Live();

	public void search(String text) {
		// A null or empty query is ignored and the previous text is kept.
		if(text != null && !text.equals("")) {
			mSearchText = text;
			if (mInfos != null) {
				super.hideAllView();
			}
			refresh(false);
		}
	}
	
	@Override
	public void refresh(boolean useCache) {
		if (mAdapter != null) {
			mAdapter.clear();
		}
		// An all-digit value above the int range, such as 3000000000, fails parseInt and shows the
		// empty search alert.
		Pattern p = Pattern.compile("[0-9]+");
		if(p.matcher(mSearchText).matches()) {
			try {
				int sid = Integer.parseInt(mSearchText);
				searchChannel(sid);
			} catch (NumberFormatException e) {
				showEmptySearchInfoAlert();
			}
		} else {
			// searchChannel resets the text to empty, so a later refresh after an id search
			// neither reopens the channel nor downloads anything.
			if(!StringUtils.isNullOrEmpty(mSearchText)) {
				super.refresh(useCache);
			}
		}
	}
	
	public void setChannelName(String channelName) {
		// The default channel name is not stored.
		if (!channelName.equals(getString(R.string.defaule_channel_name))) {
			mSearchSidInfo.name = channelName;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setChannelFaceUri(Uri faceUri) {
		if (faceUri != Uri.EMPTY) {
			mSearchSidInfo.thumb = faceUri.toString();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getInfoLayoutId() {
		return R.layout.homepage_content_info_search;
	}

	@Override
	protected String getDownloadUrl() {
		String searchText = mSearchText;
		try {
			// If encoding fails, the raw text is sent.
			searchText = URLEncoder.encode(mSearchText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(this, "search text error : %s", e);
		}
		String url =
			UrlBuild.defaultArgs()
			.setPrefix("http://live.media.example/live/search")
			.arg("tabId", 0)
			.arg("startIndex", "0")
			.arg("count", "200")
			.arg("searchType", "0")
			.arg("content", searchText)
			.getUrl();
		return url;
	}

	@Override
	protected void bindInfo(View view, ChannelInfo.Base info) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = getItemWidth();
		// The card keeps a 4:3 shape, matching the width given by getItemWidth.
		lp.height = getItemWidth() * 3 / 4;

		ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
		TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
		ImageLoader.getInstance().displayImage(info.thumb, singerCardView, mDisplayImageOptions);
		liveNameView.setText(info.name);
	}
	
	private void showEmptySearchInfoAlert() {
		final Content.AlertHolds holds = new Content.AlertHolds();
		holds.messageRes = R.string.content_alert_p;
		showAlert(holds);
		showRefreshBtn();
	}
	
	private void searchChannel(long sid) {
		Logger.debug(this, "try to join channel : %s", sid);
		// The id fills both sid and subSid in the stored info, while the channel itself is opened
		// with a subSid of 0.
		mSearchSidInfo.sid = sid;
		mSearchSidInfo.subSid = sid;
		mSearchSidInfo.name = "";
		mSearchSidInfo.thumb = "";
		mSearchText = "";
		StartActivity.channel(getActivity(), sid, 0L, mSearchSidInfo.thumb);
	}
}
