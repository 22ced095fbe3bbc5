/*
 * Builds a home page block from a list of live channels: the first part goes to a paged carousel
 * of large cards with dot indicators, and up to columnCount * ROW_COUNT trailing items fill two
 * rows of small cards. set splits the list and drives setViewPagerItems and setExtraItems;
 * RecommendAdapter serves the carousel from the views in mRecommends and, with more than one page,
 * adds two extra positions that onPageSelected redirects to real ones. Each page selection updates
 * the dots and reschedules mNext on mHandler, which advances the pager five seconds later until
 * endAutoNext removes it. Card sizes come from SplashActivity.screenWidth, and each item must be a
 * ChannelInfo.Live, since both card binders cast to it.
 */
package com.duowan.pad.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.ui.widget.AsyncImageView;
import com.duowan.ark.util.DensityUtil;
import com.duowan.ark.util.FP;
import com.duowan.pad.R;
import com.duowan.pad.splash.SplashActivity;
import com.duowan.pad.ui.utils.StartActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banners extends RelativeLayout {
    /**
     * Delay in milliseconds between a page selection and the automatic move to the next page.
     */
    private static final long NEXT_INTERVAL = 5000;

    /**
     * The pager belongs to this instance and is the one that mNext advances; the size stays
     * static.
     */
    private ViewPager mRecommend;
    /**
     * Static, so every Banners instance reads and writes the same count; mNext and initIndicators
     * both read it.
     */
    private static int mRecommendSize = 0;
    /**
     * Handed to ImageLoader on each bindInfo call, so options set later only affect cards bound
     * afterwards.
     */
    private DisplayImageOptions mDisplayImageOptions;

    private LinearLayout mIndicators;
    /**
     * Carousel page views in item order; the adapter reuses these instances instead of inflating
     * one per position.
     */
    private List<View> mRecommends = new ArrayList<View>();
    private RecommendAdapter mPagerAdapter = new RecommendAdapter();

    /**
     * Number of leading pager children that setViewPagerItems keeps when it trims the pager.
     */
    private final int mViewPageCacheCount = 3;
    /**
     * The ROW_COUNT row layouts made in init, filled in order by setExtraItems.
     */
    private List<LinearLayout> mExtraLinearLayouts;

    private Handler mHandler;
    private static final int ROW_COUNT = 2;

    private Runnable mNext = new Runnable() {

        @Override
        public void run() {
            // With one page there is nothing to move to; with more, position + 1 may land on the
            // extra trailing position, which onPageSelected redirects.
            if (mRecommendSize > 1) {
                mRecommend.setCurrentItem(mRecommend.getCurrentItem() + 1, true);
            }
        };
    };

    public Banners(Context context) {
        super(context);
        init(context);
    }

    public Banners(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Banners(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Cancels any pending auto advance; the next page selection schedules it again.
     */
    public void endAutoNext() {
        removeNextRun();
    }

    public void set(List<ChannelInfo.Base> items) {
        // remove the url suffix after "?" charactor
        final int columnCount = getContext().getResources().getInteger(R.integer.recommend_extra_column_count);
        int extraCount = columnCount * ROW_COUNT;
        int size = items.size();
        // Keeps at least one item for the carousel; e.g. columnCount 3 gives extraCount 6, so 10
        // items split into 4 pager pages and 6 small cards, while 5 items split into 1 and 4.
        int middle = Math.max(1, size - extraCount);

        // False only for an empty list (middle 1, size 0), in which case nothing on screen
        // changes.
        if (middle <= size) {
            for (ChannelInfo.Base item : items) {
                // split takes a regex, hence the escaped '?'; result[0] is the text before the
                // first '?', or the whole string when there is none.
                String[] result = item.thumb.split("\\?");
                if (!FP.empty(result)) {
                    item.thumb = result[0];
                }
            }
            // The pager takes items [0, middle) and the small cards take [middle, size).
            setViewPagerItems(items.subList(0, middle));
            setExtraItems(items.subList(middle, size));
        }
    }

    private void setExtraItems(List<ChannelInfo.Base> items) {
        // The first row takes the odd item; e.g. 5 items give countPerRow 2 and extraCount 1, so
        // row 0 gets indices 0 to 2 and row 1 gets 3 to 4.
        int countPerRow = items.size() / 2;
        int extraCount = items.size() % 2;

        for (int i = 0; i < mExtraLinearLayouts.size(); i++) {
            LinearLayout linearLayout = mExtraLinearLayouts.get(i);
            // Rows before index extraCount hold one more item, so each start is shifted by the
            // number of such rows already placed.
            int startIndex = countPerRow * i + (i < extraCount ? i : extraCount);
            int endIndex = (startIndex + countPerRow) + ((i < extraCount) ? 1 : 0);
            setLives(items.subList(startIndex, endIndex), linearLayout);
        }
    }

    /**
     * Makes the children of lives match jsonInfos one to one, rebinding existing child views,
     * adding missing ones and removing surplus ones; a null list clears the row.
     */
    private void setLives(List<ChannelInfo.Base> jsonInfos, LinearLayout lives) {
        if (getContext() == null) {
            return;
        }
        if (jsonInfos != null) {
            final int jsonCount = jsonInfos.size();
            for (int i = 0;; ++i) {
                // Read on each pass because the adds and removes below change it.
                final int viewCount = lives.getChildCount();

                if (i < jsonCount) {
                    final ChannelInfo.Base info = jsonInfos.get(i);

                    if (i < viewCount) {
                        final View view = lives.getChildAt(i);
                        bindInfo(view, info);

                    } else {
                        final View view = getLive(info);
                        final LinearLayout.LayoutParams lp = getLiveLP(lives.getOrientation() == LinearLayout.HORIZONTAL);

                        lives.addView(view, lp);
                    }

                } else if (i < viewCount) {
                    // E.g. 3 infos and 5 children: indices 0 to 2 are rebound, then index 3 is
                    // removed twice and the loop stops once the count reaches 3.
                    lives.removeViewAt(i);
                    // the next child has moved into index i
                    --i;

                } else {
                    break;
                }
            }
        } else {
            lives.removeAllViews();
        }
    }

    private View getLive(ChannelInfo.Base info) {
        // Inflated without a parent, so the row uses the layout params from getLiveLP.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.homepage_content_info_live, null);
        bindInfo(view, info);

        return view;
    }

    /**
     * Each small card gets the computed item size; in a horizontal row a right margin of one
     * spacing separates neighbours.
     */
    private LinearLayout.LayoutParams getLiveLP(boolean isHorizontal) {
        Resources r = getResources();
        int width = this.getItemWidth();
        int height = this.getItemHeight();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        if (isHorizontal) {
            lp.rightMargin = (int) r.getDimension(R.dimen.live_item_spacing);
        }

        return lp;
    }

    private void bindInfo(View view, final ChannelInfo.Base info) {
        // info must be a Live, or this cast throws ClassCastException.
        ChannelInfo.Live liveInfo = (ChannelInfo.Live) info;
        ImageView singerCardView = (ImageView) view.findViewById(R.id.singer_card);
        TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
        TextView startTimeView = (TextView) view.findViewById(R.id.start_time);
        TextView usersCountView = (TextView) view.findViewById(R.id.users_count);

        ImageLoader.getInstance().displayImage(liveInfo.thumb, singerCardView, mDisplayImageOptions);
        liveNameView.setText(liveInfo.name);
        usersCountView.setText(String.valueOf(liveInfo.users));
        // The start time is the raw int from the item, formatted into the start_time string.
        startTimeView.setText(getContext().getString(R.string.start_time, String.valueOf(liveInfo.time)));

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the channel with the bound item's ids, thumb and name; the context must be
                // an Activity for this cast.
                StartActivity.channel((Activity) Banners.this.getContext(), info.sid, info.subSid, info.thumb, info.name);
                Ln.reportEvent("main-live-recommend-small-right");
                Ln.reportEvent("main-joinchannel-recommend");
            }
        });
    }

    private boolean isXLarge() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A null or empty list hides the whole banner and leaves the previous pages and count as they
     * were.
     */
    private void setViewPagerItems(List<ChannelInfo.Base> banners) {
        if (banners == null || banners.size() == 0) {
            setVisibility(GONE);
            return;
        }
        mRecommendSize = banners.size();

        // Removes every pager child past the first mViewPageCacheCount before the page views are
        // rebuilt.
        while (mViewPageCacheCount < mRecommend.getChildCount()) {
            mRecommend.removeViewAt(mViewPageCacheCount);
        }

        mRecommends.clear();
        for (ChannelInfo.Base banner : banners) {
            addRecommend(banner);
        }
        // Must follow the rebuild of mRecommends, since getCount and instantiateItem read that
        // list.
        mPagerAdapter.notifyDataSetChanged();
        initIndicators();
        // Starts on position size, which maps to page 0; e.g. 3 pages give 5 positions and
        // position 3 shows mRecommends[0].
        mRecommend.setCurrentItem(mRecommendSize, false);
        setVisibility(VISIBLE);
    }

    private void init(Context c) {
        LayoutInflater.from(c).inflate(R.layout.homepage_banner, this);

        int spacing = c.getResources().getDimensionPixelSize(R.dimen.live_item_spacing);
        int itemWidth = getItemWidth();
        int itemHeight = getItemHeight();

        // The carousel spans two item widths and two item heights plus one spacing each, the same
        // area as a 2 by 2 block of small cards.
        int pagerWidth = itemWidth * 2 + spacing * 1;
        int pagerHeight = itemHeight * 2 + spacing * 1;

        ViewGroup pagerParent = (ViewGroup) findViewById(R.id.fl_viewpager);
        LayoutParams pagerLayoutParams = new LayoutParams(pagerWidth, pagerHeight);
        pagerLayoutParams.rightMargin = spacing;
        pagerParent.setLayoutParams(pagerLayoutParams);

        mRecommend = (ViewPager) findViewById(R.id.recommend);
        mIndicators = (LinearLayout) findViewById(R.id.indicators);
        mRecommend.setAdapter(mPagerAdapter);
        // Routes every selection through RecommendAdapter.onPageSelected, which handles the extra
        // positions, the dots and the scheduling.
        mRecommend.setOnPageChangeListener(mPagerAdapter);

        if (mRecommends.size() == 0) {
            setVisibility(GONE);
        }
        initIndicators();

        addExtraLinearLayouts(c, spacing);

        // mNext is posted to and removed from this handler, which uses the looper of the thread
        // running the constructor.
        mHandler = new Handler();
    }

    private int getItemWidth() {
        // Screen width less several fixed dimensions and two spacings, split into three columns;
        // integer division drops the remainder.
        return (SplashActivity.screenWidth - getResources().getDimensionPixelSize(R.dimen.ndp_75)
                - getResources().getDimensionPixelSize(R.dimen.ndp_285) - getResources().getDimensionPixelSize(R.dimen.ndp_26) * 2 - getResources()
                .getDimensionPixelSize(R.dimen.live_item_spacing) * 2) / 3;
    }

    private int getItemHeight() {
        // Three quarters of the width, e.g. width 400 gives height 300.
        return this.getItemWidth() * 3 / 4;
    }

    /**
     * Rows keep LinearLayout's default horizontal orientation, so setLives gives their cards right
     * margins; rows after the first get a top margin of one spacing.
     */
    private void addExtraLinearLayouts(Context context, int spacing) {
        LinearLayout extrasParent = (LinearLayout) findViewById(R.id.ll_extras);
        mExtraLinearLayouts = new ArrayList<LinearLayout>();
        for (int i = 0; i < ROW_COUNT; i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                layoutParams.topMargin = spacing;
            }
            linearLayout.setLayoutParams(layoutParams);
            mExtraLinearLayouts.add(linearLayout);
            extrasParent.addView(linearLayout);
        }
    }

    /**
     * Adds or removes dot views until their count equals mRecommendSize, then marks the first;
     * onPageSelected moves the mark afterwards.
     */
    private void initIndicators() {
        Context c = getContext();
        int oldCount = mIndicators.getChildCount();

        if (oldCount < mRecommendSize) {
            for (int i = oldCount; i < mRecommendSize; ++i) {
                ImageView indicator = new ImageView(c);
                indicator.setImageResource(R.drawable.state_icon_indicator);
                indicator.setPadding(DensityUtil.px2dip(c, 16), 0, 0, 0);
                mIndicators.addView(indicator);
            }

        } else if (oldCount > mRecommendSize) {
            while (mRecommendSize < mIndicators.getChildCount())
                mIndicators.removeViewAt(mRecommendSize);
        }

        if (mRecommendSize > 0) {
            mIndicators.getChildAt(0).setSelected(true);
        }
    }

    private void addRecommend(final ChannelInfo.Base banner) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.homepage_recommend, null);
        AsyncImageView image = (AsyncImageView) view.findViewById(R.id.image);
        TextView liveNameView = (TextView) view.findViewById(R.id.live_name);
        TextView usersCountView = (TextView) view.findViewById(R.id.users_count);

        image.setImageURI(banner.thumb);
        liveNameView.setText(banner.name);
        usersCountView.setText(String.valueOf(((ChannelInfo.Live) banner).users));

        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StartActivity.channel((Activity) getContext(), banner.sid, banner.subSid, banner.thumb, banner.name);
                Ln.reportEvent("main-live-recommend-big");
                Ln.reportEvent("main-joinchannel-recommend");
            }
        });

        mRecommends.add(view);
    }

    private class RecommendAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            int size = mRecommends.size();
            // Two extra positions are added only when there are at least two pages; e.g. 3 pages
            // give count 5.
            return size > 1 ? size + 2 : size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Positions wrap with modulo, so one view instance backs several positions; e.g. with
            // 3 pages positions 0 and 3 both use mRecommends[0].
            View view = mRecommends.get(position % mRecommends.size());
            ViewGroup parent = (ViewGroup) view.getParent();
            // A view can have only one parent, so it is detached from wherever it sits before
            // being added here.
            if (parent != null) {
                parent.removeView(view);
            }
            container.addView(view, 0);

            return view;
        }

        /**
         * Views are left attached; instantiateItem moves them when a position needs them again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            int size = mRecommends.size();

            if (size > 1) {
                // Position size + 1 jumps back by size, e.g. 4 with 3 pages goes to 1, and
                // position 0 jumps to size; each target shows the same view as the extra position.
                if (position > size) {
                    mRecommend.setCurrentItem(position - size, false);
                    // The jump selects the target position, whose own onPageSelected call updates
                    // the dots and reschedules, so this call returns early.
                    return;

                } else if (position == 0) {
                    mRecommend.setCurrentItem(size, false);
                    return;
                }
            }

            int count = mIndicators.getChildCount();
            // The dot count equals the page count, so e.g. position 3 with 3 pages marks dot 0.
            int pos = position % count;
            for (int i = 0; i < count; ++i) {
                mIndicators.getChildAt(i).setSelected(i == pos);
            }

            // Each selection, by hand or from mNext, restarts the five-second wait.
            postNextRun();
        }
    }

    private void postNextRun() {
        // Removing first keeps at most one pending mNext on the handler.
        removeNextRun();
        mHandler.postDelayed(mNext, NEXT_INTERVAL);
    }

    private void removeNextRun() {
        mHandler.removeCallbacks(mNext);
    }

    public void setDisplayImageOptions(DisplayImageOptions displayImageOptions) {
        mDisplayImageOptions = displayImageOptions;
    }

}
