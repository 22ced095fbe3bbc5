/*
 * Emoticon picker that splits all default smile keys into fixed pages of 33, each page a GridView
 * of 11 columns, shown in a ViewPager with a row of dot indicators beneath. init builds every page
 * and dot up front. GuidePageAdapter only attaches and detaches those prebuilt grids, and
 * GuidePageChangeListener moves the focused dot as pages change. Callers receive clicks through
 * setOnItemClickListener, which applies one listener to every grid, so the position it reports is
 * relative to that grid's page.
 */
package com.duowan.pad.dialog.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duowan.pad.R;
import com.duowan.pad.base.smile.DefaultSmile;

import java.util.ArrayList;
import java.util.List;

public class SmileViewPager extends FrameLayout {

    private ViewPager mViewPager;
    private ArrayList<View> mPageViews;
    private ImageView[] mImageViews;
    private LinearLayout mDotView;
    private ArrayList<String> mSmileKeys;

    /**
     * FACTOR divides the ndp_1280 dimension into cell sides; for example, if it resolved to 1280
     * px, each cell would be 1280 / 30 = 42 px after int truncation.
     */
    private final int FACTOR = 30;
    private final int k_pageSize = 33;
    /**
     * These initializers can call getContext() because Java runs field initializers after the
     * super(...) call in each constructor and before init().
     */
    private final int k_smileImageSideLength = (int)getContext().getResources().getDimension(R.dimen.ndp_1280) / FACTOR;
    private final int k_smileColumnWidth = (int)getContext().getResources().getDimension(R.dimen.ndp_1280) / FACTOR;
    private final int k_verticalSpacing = (int)getContext().getResources().getDimension(R.dimen.ndp_13);

    public SmileViewPager(Context context) {
        super(context);
        init();
    }

    public SmileViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmileViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        for (int i = 0; i < mPageViews.size(); i++) {
            GridView view = ((GridView) mPageViews.get(i));
            view.setOnItemClickListener(listener);
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.liveroom_smile_view, this);

        mViewPager = (ViewPager) findViewById(R.id.guidePages);
        mSmileKeys = new ArrayList<String>(DefaultSmile.getAllKeys(getContext()));

        // Ceiling division. With 70 keys, 70 / 33 gives 2 full pages plus a remainder of 4, so 3
        // pages, and the last page covers indices 66 to 69. With no keys there are no pages, grids
        // or dots.
        int pages = mSmileKeys.size() / k_pageSize + (mSmileKeys.size() % k_pageSize > 0 ? 1 : 0);
        mPageViews = new ArrayList<View>(pages);

        for (int i = 0; i < pages; i++) {
            GridView view = new GridView(getContext());

            int startIndex = i * k_pageSize;
            // Math.min clips the last page to the end of the list, so subList never runs past it.
            int endIndex = Math.min(startIndex + k_pageSize, mSmileKeys.size());

            // SmileAdapter copies the sublist into its own list, so each page keeps keys
            // independent of mSmileKeys.
            view.setAdapter(new SmileAdapter(mSmileKeys.subList(startIndex, endIndex)));
            // 33 keys at 11 columns give three full rows per page.
            view.setNumColumns(11);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setColumnWidth(k_smileColumnWidth);
            view.setVerticalSpacing(k_verticalSpacing);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);

            mPageViews.add(view);
        }

        mImageViews = new ImageView[pages];
        mDotView = (LinearLayout) findViewById(R.id.dotView);
        for (int i = 0; i < pages; i++) {
            ImageView imageView = new ImageView(getContext());
            // Dot size and margin are raw pixels and are not scaled by screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(5, 0, 0, 0);
            imageView.setLayoutParams(params);

            mImageViews[i] = imageView;
            // Page 0 is the pager's initial page, so its dot starts focused.
            if (i != 0) {
                mImageViews[i].setBackgroundResource(R.drawable.icon_page_indicator);
            } else {
                mImageViews[i].setBackgroundResource(R.drawable.icon_page_indicator_focused);
            }
            mDotView.addView(mImageViews[i]);
        }

        mViewPager.setAdapter(new GuidePageAdapter());
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        // the first page's indicator starts out focused
        int mLastSelectedPage = 0;

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Unfocuses the previous dot and focuses the new one. Both indices are bounds-checked
         * against mImageViews, and mLastSelectedPage advances only when the new position is in
         * range. For example, swiping from page 0 to 1 resets dot 0 and focuses dot 1.
         */
        public void onPageSelected(int position) {
            if (position != mLastSelectedPage) {
                if (mLastSelectedPage >= 0 && mLastSelectedPage < mImageViews.length) {
                    mImageViews[mLastSelectedPage]
                            .setBackgroundResource(R.drawable.icon_page_indicator);
                }

                if (position >= 0 && position < mImageViews.length) {
                    mImageViews[position]
                            .setBackgroundResource(R.drawable.icon_page_indicator_focused);
                    mLastSelectedPage = position;
                }
            }
        }
    }

    /**
     * Serves the grids built in init instead of creating views. instantiateItem adds the page's
     * grid to the pager and returns it as the key, so isViewFromObject can compare by identity.
     * destroyItem removes the same grid, which stays in mPageViews for reuse.
     */
    class GuidePageAdapter extends PagerAdapter {

        public int getCount() {
            return mPageViews.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mPageViews.get(position));
        }

        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mPageViews.get(position));
            return mPageViews.get(position);
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returning null means no page state is saved, and restoreState ignores its input.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View arg0) {
        }

        public void finishUpdate(View arg0) {
        }
    }

    private class SmileAdapter extends BaseAdapter {

        private ArrayList<String> mKeys = new ArrayList<String>();

        public SmileAdapter(List<String> keys) {
            mKeys.addAll(keys);
        }

        @Override
        public int getCount() {
            return mKeys.size();
        }

        @Override
        public String getItem(int position) {
            return mKeys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String key = mKeys.get(position);

            Bitmap smile = DefaultSmile.getSmile(getContext(), key);

            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(k_smileImageSideLength, k_smileImageSideLength));
            }

            if (smile == null) {
                imageView.setImageDrawable(null);
                return imageView;
            }

            imageView.setImageBitmap(smile);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            return imageView;
        }
    }
}
