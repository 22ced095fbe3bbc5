/*
 * Shows the home page recommend tab as one vertical header inside the list, with a banner strip at
 * child 0 and up to four recommend rows at children 1 to 4. refreshContent requests the banner
 * data, and every answer comes back through setLives as a pair of URL and list. setLives sends
 * each answer to the child at the index that matches its URL. The first banner answer adds the
 * music row, and 300 ms later the game, radio and recommend rows, each of which sends its own
 * request. The useCache field carries the cache choice from refreshContent to those later
 * requests.
 */
package com.duowan.pad.homepage.content;

import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.homepage.Banners;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.splash.SplashActivity;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.utils.StartActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecommendContent extends ListContent {
	/**
	 * setLives routes answers by exact string equality against these constants, so each URL must
	 * differ from the others.
	 */
	private static final String BANNERS_URL = "http://lii.media.example/static/data?dstr=hotLiveData";
	private static final String MUSIC_URL = "http://lis.media.example/static/musicLiveData.jsonp";
	private static final String GAME_URL = "http://lis.media.example/static/gameLiveData.jsonp";
	private static final String RADIO_URL = "http://lis.media.example/static/audioLiveData.jsonp";
	private static final String RECOMMEND_URL = "http://lis.media.example/static/recommendLiveData.jsonp";

	private LinearLayout mScroll;
	/**
	 * Remembers the flag from the last refreshContent so rows requested after the banner answer
	 * use the same cache choice.
	 */
	private boolean useCache = true;

	@Override
	protected void init() {
		super.init();
		mScroll = new LinearLayout(getActivity());
		mScroll.setOrientation(LinearLayout.VERTICAL);
		// The whole tab lives in this header, and the list itself is given no adapter.
		mRefreshableView.addHeaderView(mScroll);
		mRefreshableView.setAdapter(null);
	}

	@Override
	protected void refreshContent(boolean useCache) {
		// Child 0 is always the banner strip; it is created on the first refresh and reused after
		// that.
		Banners banners = (Banners) mScroll.getChildAt(0);
		if (banners == null) {
			banners = new Banners(getActivity());
			banners.setDisplayImageOptions(mDisplayImageOptions);
			mScroll.addView(banners);
		}
		LiveModule.getInstance().getLiveList(BANNERS_URL, LiveModule.ChannelType.RecommendLive, useCache);
		// The field is stored for the row requests that asynRefreshOther makes later, after the
		// banner answer arrives.
		this.useCache = useCache;
	}

	@IAYData(YData.Lives)
	public void setLives(YData data, Object newValue, Object oldValue) {
		// The animation is stopped for every answer, whether it failed or succeeded.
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
			// A row that has not been added yet gives a null child, so an answer for it is dropped
			// without effect.
			if (mScroll != null) {
				if (url.equals(BANNERS_URL)) {
					Banners banners = (Banners) mScroll.getChildAt(0);
					if (banners != null) {
						banners.set(lives);
						showInfos();
						// Rows are only requested after a successful banner answer, so a failed
						// banner download leaves the rows out.
						asynRefreshOther();
					}
				} else if (url.equals(MUSIC_URL)) {
					View view = mScroll.getChildAt(1);
					if (view != null) {
						setRecommend(lives, view, R.drawable.icon_fun_normal, R.string.fun);
					}
				} else if (url.equals(GAME_URL)) {
					View view = mScroll.getChildAt(2);
					if (view != null) {
						setRecommend(lives, view, R.drawable.icon_game_normal, R.string.game);
					}
				} else if (url.equals(RADIO_URL)) {
					View view = mScroll.getChildAt(3);
					if (view != null) {
						setRecommend(lives, view, R.drawable.icon_listen_normal, R.string.listen);
					}
				} else if (url.equals(RECOMMEND_URL)) {
					View view = mScroll.getChildAt(4);
					if (view != null) {
						setRecommend(lives, view, R.drawable.icon_program_normal, R.string.good_live);
					}
				}
			}
		}
	}

	private void asynRefreshOther() {
		if (mScroll != null) {
			// The music row is added and requested at once, and the other three follow 300 ms
			// later.
			addRecommend(MUSIC_URL, 1);
			ModuleCenter.runAsyncDelayed(new Runnable() {
				@Override
				public void run() {
					refreshOther();
				}
			}, 300);
		}
	}

	private void refreshOther() {
		if (mScroll != null) {
			// addRecommend appends new rows at the end and only checks the index to see if the row
			// exists, so these calls must run in rising index order for the positions to match the
			// routing in setLives.
			addRecommend(GAME_URL, 2);
			addRecommend(RADIO_URL, 3);
			addRecommend(RECOMMEND_URL, 4);
		}
	}

	private void addRecommend(String url, int index) {
		if (getActivity() != null) {
			View view = mScroll.getChildAt(index);
			if (view == null) {
				// The row is inflated only once per index, and later refreshes reuse it and only
				// request new data.
				view = LayoutInflater.from(getActivity()).inflate(R.layout.homepage_content_recommend_item, null);
				final ImageButton left = (ImageButton) view.findViewById(R.id.left);
				final ImageButton right = (ImageButton) view.findViewById(R.id.right);
				final HorizontalScrollView h = (HorizontalScrollView) view.findViewById(R.id.lives_horizontal);
				left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each arrow scrolls one card step, which is the item width plus spacing;
						// with a width of 300 and spacing of 10 this moves 310 px.
						h.scrollBy(
								-(getItemWidth() + (int) getResources().getDimension(R.dimen.live_item_spacing)), 0);
					}
				});
				right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						h.scrollBy(getItemWidth() + (int) getResources().getDimension(R.dimen.live_item_spacing), 0);
					}
				});
				mScroll.addView(view);
			}
			// The request is sent even for a reused row, and its answer returns to setLives under
			// the same URL.
			LiveModule.getInstance().getLiveList(url, LiveModule.ChannelType.RecommendLive, useCache);
		}
	}

	private void setRecommend(List<ChannelInfo.Base> liveList, View recommend, int iconResId, int titleResId) {
		TextView title = (TextView) recommend.findViewById(R.id.title);
		title.setText(titleResId);
		LinearLayout lives = (LinearLayout) recommend.findViewById(R.id.lives);
		setLives(liveList, lives);
	}

	/**
	 * Reuses existing cards: the first min(list size, child count) are rebound, the rest are
	 * inflated and appended, and extras are removed. For example, 5 old cards and 3 items rebind 0
	 * to 2 and then remove 3 and 4. A null or empty list clears the row.
	 */
	private void setLives(List<ChannelInfo.Base> liveList, LinearLayout layout) {
		if (getActivity() != null) {
			if (FP.empty(liveList)) {
				layout.removeAllViews();
			} else {
				final int jsonCount = liveList.size();
				int i = 0;
				for (final int viewCount = layout.getChildCount(); i < jsonCount; ++i) {
					final ChannelInfo.Base info = liveList.get(i);
					if (i < viewCount) {
						final View view = layout.getChildAt(i);
						bindInfo(view, info);
					} else {
						final View view = LayoutInflater.from(getActivity()).inflate(
								R.layout.homepage_content_info_live, null);
						bindInfo(view, info);
						// The right margin is applied only when the row is horizontal, which
						// spaces the cards apart.
						final LinearLayout.LayoutParams lp = getLiveLP(layout.getOrientation() == LinearLayout.HORIZONTAL);
						layout.addView(view, lp);
					}
				}
				// drop the views left over from a longer previous list
				while (layout.getChildCount() > i) {
					layout.removeViewAt(i);
				}
			}
		}
	}

	private LinearLayout.LayoutParams getLiveLP(boolean isHorizontal) {
		final Resources r = getResources();
		final int width = getItemWidth();
		// Integer math keeps a 4:3 card, so a width of 301 gives a height of 225.
		final int height = width * 3 / 4;
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		if (isHorizontal) {
			lp.rightMargin = (int) r.getDimension(R.dimen.live_item_spacing);
		}
		return lp;
	}

	/**
	 * Divides the space left after the fixed side parts by 3, so three cards fit across, with the
	 * result floored.
	 */
	private int getItemWidth() {

		return (SplashActivity.screenWidth - getResources().getDimensionPixelSize(R.dimen.ndp_75)// 左边栏
				- getResources().getDimensionPixelSize(R.dimen.ndp_285) // 顶部搜索
				- getResources().getDimensionPixelSize(R.dimen.ndp_26) * 2 // 推荐两边的按钮
				- getResources().getDimensionPixelSize(R.dimen.live_item_spacing) * 2) // 推荐图片边距
				/ 3;

	}

	private void bindInfo(View view, final ChannelInfo.Base info) {
		// The cast requires every item in these lists to be a ChannelInfo.Live, or it throws
		// ClassCastException.
		ChannelInfo.Live liveInfo = (ChannelInfo.Live) info;
		ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
		TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
		TextView startTimeView = (TextView) view.findViewById(R.id.start_time);
		TextView usersCountView = (TextView) view.findViewById(R.id.users_count);
		ImageLoader.getInstance().displayImage(liveInfo.thumb, singerCardView, mDisplayImageOptions);
		liveNameView.setText(liveInfo.name);
		usersCountView.setText(String.valueOf(liveInfo.users));
		startTimeView.setText(getString(R.string.start_time, String.valueOf(liveInfo.time)));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click opens the channel with both ids, its thumb and its name, and then
				// reports the event.
				StartActivity.channel(getActivity(), info.sid, info.subSid, info.thumb, info.name);
				Ln.reportEvent("main-joinchannel-recommend");
			}
		});
	}
}
