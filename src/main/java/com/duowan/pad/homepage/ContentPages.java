/*
 * Hosts the homepage's main content area: a ViewPager of content pages for the current top tab, a
 * strip of sub-tabs or a single title above it, and a search bar shown only for the search tab.
 * The shared CurrentTopTab value drives everything: setting a tab fires the listener in
 * initListener, which updates the title, the search bar, the pager adapter and the sub-tab strip,
 * then highlights the tab's selected sub-tab. Pager swipes feed back to the strip through
 * ContentAdapter.onPageSelected, and sub-tab clicks move the pager, so the two stay in step. Typed
 * search text, or the search tab's web URL, goes to the first page when that page is a
 * SearchGridContent.
 */
package com.duowan.pad.homepage;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.pad.LiveShowApp;
import com.duowan.pad.R;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YDataManager;
import com.duowan.pad.homepage.content.Content;
import com.duowan.pad.homepage.content.SearchGridContent;
import com.duowan.pad.homepage.tab.ChannelNativeTabs;
import com.duowan.pad.homepage.tab.ChannelTab;
import com.duowan.pad.ui.YActivity;
import com.duowan.pad.ui.YFragment;
import com.duowan.pad.ui.annotation.IAFragment;
import com.duowan.pad.ui.utils.UIUtils;
import com.duowan.pad.ui.view.YView;
import com.duowan.pad.ui.widget.YTabWidget;
import com.duowan.pad.ui.widget.YToast;

/**
 * 主要内容展示区域
 * 
 */
@IAFragment(R.layout.homepage_content_pages)
public class ContentPages extends YFragment {

    private QrcodeGuide mQrcodeGuide;
    /**
     * Bound to the shared CurrentTopTab value; its value-set listener is the single entry point
     * for tab changes.
     */
    private YDataManager<ChannelTab> mTopTab;
    private YView<EditText> mSearchText;
    private YView<ImageButton> mSearch;
    private YView<FrameLayout> mSubTabsLayout;
    private YView<RelativeLayout> mSearchLayout;
    /**
     * Built lazily by initTabManager on the first updateSubTabs call and set back to null by
     * resetAdapter.
     */
    private YTabWidget.TabAdapter<ChannelTab> mTabAdapter;

    /**
     * Created on the first tab with a nonzero id; after that only its mChannelTab is swapped.
     */
    private ContentAdapter mContentAdapter;

    //左侧二级列表
    private YView<YTabWidget> mChannelSubTabs;
    private YView<TextView> mSubTabsText;

    private YView<ViewPager> mTabContent;

    public ContentPages() {
        mTopTab = new YDataManager<ChannelTab>(YData.CurrentTopTab);
    }

    /**
     * Drops both adapters and detaches the pager so the next tab rebuilds them, stores a fresh
     * empty ChannelTab, and returns this for call chaining.
     */
    public ContentPages resetAdapter() {
        mContentAdapter = null;
        mTabContent.get().setAdapter(null);
        mTabAdapter = null;
        mTopTab.set(new ChannelTab());
        return this;
    }

    @Override
    protected void onInit(Bundle savedInstanceState, boolean isFirst) {
        super.onInit(savedInstanceState, isFirst);
        initListener();
    }

    private void initListener() {
        mSearchText.get().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ENTER key's ACTION_UP starts a search and is consumed; the ACTION_DOWN
                // and other keys return false and get normal handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search();
            }
        });

        mTopTab.setOnValueSetListener(new YDataManager.onValueSetListener() {

            @Override
            public void onValueSet(YData id, Object newValue, Object oldValue) {
                final ChannelTab newTab = (ChannelTab)newValue;
                mSubTabsText.get().setText(newTab.getName(getActivity()));
                updateExpand(newTab);
                // The pager adapter is updated before the strip, so the pages for the new tab
                // exist before a sub-tab is selected.
                updateContentAdapter(newTab);

                // Reference comparison: setting the same tab object again keeps the current strip
                // entries but still resets the pager to page 0.
                if (newValue != oldValue) {
                    updateSubTabs(newTab);
                }

                mTabAdapter.select(newTab.getSelectedTab());

                if (newTab == ChannelNativeTabs.SEARCH_TAB) {
                    // For the search tab, its web URL is searched as a hashtag, run through
                    // LiveShowApp.runAsync rather than inside the listener.
                    LiveShowApp.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            search(newTab.getWebUrl());
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the fragment of page 0 and returns silently when it has not been created yet or is
     * not a search grid.
     */
    private void search(String newHashTag) {
        Content content = mContentAdapter.getContent(0);
        if (content == null || !(content instanceof SearchGridContent)) {
            return;
        }
        SearchGridContent sgc = (SearchGridContent)mContentAdapter.getContent(0);
        if (sgc != null) {
            sgc.search(newHashTag);
        }
    }

    /**
     * Hides the keyboard and trims the input; text that is empty after trimming, such as "   ",
     * clears the field, refocuses it and shows a prompt toast instead of searching.
     */
    private void search() {
        EditText searchEdit = mSearchText.get();
        UIUtils.hideKeyboard(searchEdit);
        String searchText = searchEdit.getText().toString().trim();
        if (FP.empty(searchText)) {
            searchEdit.setText(null);
            searchEdit.requestFocus();
            YToast.show(R.string.input_search_info);
            return;
        }

        SearchGridContent sgc = (SearchGridContent)mContentAdapter.getContent(0);
        if (sgc != null) {
            sgc.search(searchText);
        }
    }

    /**
     * Rebuilds the strip: a tab with no sub-tabs becomes its own single entry. The strip is shown
     * only with two or more sub-tabs; with 0 or 1 the plain title text is shown instead.
     */
    private void updateSubTabs(ChannelTab channelTab) {
        if (mTabAdapter == null) {
            initTabManager();
        }

        int subCount = channelTab.getSubTabCount();
        mTabAdapter.removeAll();
        if (subCount == 0) {
            mTabAdapter.add(channelTab);
        } else {
            for (int i = 0; i < subCount; i++) {
                mTabAdapter.add(channelTab.getSubTab(i));
            }
        }
        if (subCount <= 1) {
            mChannelSubTabs.get().setVisibility(View.GONE);
            mSubTabsText.get().setVisibility(View.VISIBLE);
        } else {
            mChannelSubTabs.get().setVisibility(View.VISIBLE);
            mSubTabsText.get().setVisibility(View.GONE);
        }
    }

    /**
     * The strip starts empty and each entry is inflated from homepage_tab_sub into
     * mChannelSubTabs.
     */
    private void initTabManager() {
        mTabAdapter = new YTabWidget.TabAdapter<ChannelTab>(mChannelSubTabs.get(),
                R.layout.homepage_tab_sub, new ChannelTab[0]) {
            @Override
            protected void onSelectChange(View v, ChannelTab channelTab, int position,
                                          boolean hasSelected) {
                super.onSelectChange(v, channelTab, position, hasSelected);
            }

            @Override
            protected void setData(View view, final ChannelTab data, int position) {
                TextView name = (TextView)view.findViewById(R.id.name);
                name.setText(data.getName(view.getContext()));
            }

            @Override
            protected void onClickItem(View view, final ChannelTab data, final int index) {
                // Only entries with a parent move the pager; the choice is recorded on the parent
                // first so the tab remembers it.
                ChannelTab parent = data.getParent();
                if (parent != null) {
                    parent.setSelectedSubTab(data);
                    // The SDK string is parsed to an int; above 16 the pager moves at once,
                    // otherwise the move is posted with a 100 ms delay.
                    if (Integer.valueOf(android.os.Build.VERSION.SDK) > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mTabContent.get().setCurrentItem(index);
                    } else {
                        LiveShowApp.runAsyncDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mTabContent.get().setCurrentItem(index);
                            }
                        }, 100L);
                    }
                }
            }
        };
    }

    @TargetApi(17)
    private void updateContentAdapter(ChannelTab tab) {
        // A null tab or one whose id is 0 leaves the pager and its adapter unchanged.
        if (tab == null || tab.getId() == 0) {
            return;
        }

        ViewPager tabContent = mTabContent.get();
        // Every tab change restarts at its first sub-tab, matching the setCurrentItem(0) at the
        // end.
        tab.setSelectedSubTab(0);
        if (mContentAdapter == null) {
            // Child fragment managers exist from API 17, hence the TargetApi; the chosen manager
            // is kept in the adapter so getContent searches the same one.
            if (Integer.valueOf(android.os.Build.VERSION.SDK) > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mContentAdapter = new ContentAdapter(getChildFragmentManager(), tab);
            } else {
                mContentAdapter = new ContentAdapter(getFragmentManager(), tab);
            }
            tabContent.setAdapter(mContentAdapter);
            tabContent.setOnPageChangeListener(mContentAdapter);
        }
        else {
            // The tab is swapped only when it differs and the activity is active;
            // notifyDataSetChanged then rebuilds every page because getItemPosition returns
            // POSITION_NONE. Any exception is logged and the old pages stay.
            if (mContentAdapter.mChannelTab != tab) {
                YActivity a = (YActivity)getActivity();
                if (a != null && a.isActive()) {
                    try {
                        mContentAdapter.mChannelTab = tab;
                        mContentAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        L.error(this, "ContentAdapter exception : %s", e);
                    }
                }
            }
        }
        tabContent.setCurrentItem(0);
    }

    // 修改searchView
    // 的状态
    private void updateExpand(final ChannelTab channelTab) {
        if (channelTab == ChannelNativeTabs.SEARCH_TAB) {
            mSearchLayout.setVisibility(View.VISIBLE);
        } else {
            mSearchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies one page per sub-tab of mChannelTab, or one page for the tab itself, and reports
     * swipes back to the strip.
     */
    private class ContentAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener {

        private ChannelTab mChannelTab;
        private final FragmentManager mManager;

        public ContentAdapter(FragmentManager fm, ChannelTab tab) {
            super(fm);
            mManager = fm;
            mChannelTab = tab;
        }

        @Override
        public int getCount() {
            // At least one page: 0 sub-tabs gives 1 page showing the tab itself, 3 sub-tabs give 3
            // pages.
            return Math.max(1, mChannelTab.getSubTabCount());
        }

        @Override
        public Content getItem(int position) {
            return mChannelTab.getSubTabCount() == 0 ? Content.create(mChannelTab) : //
                    Content.create(mChannelTab.getSubTab(position));
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the tab id times ten plus the position, e.g. tab 7, position 2 gives
            // 72; FragmentPagerAdapter uses this id in fragment tags, and getContent depends on
            // it.
            return mChannelTab.getId() * 10 + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as gone so the pager recreates all pages after mChannelTab is
            // replaced.
            return FragmentPagerAdapter.POSITION_NONE;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Records the swiped-to sub-tab on the tab and mirrors it in the strip when the strip
            // exists.
            mChannelTab.setSelectedSubTab(position);

            if (position < getCount() && mTabAdapter != null) {
                mTabAdapter.select(position);
            }
        }

        /**
         * Rebuilds FragmentPagerAdapter's "android:switcher:<viewId>:<itemId>" tag to find the
         * live page; returns null when that page has not been instantiated.
         */
        public Content getContent(int position) {
            return (Content)mManager.findFragmentByTag("android:switcher:"
                    + mTabContent.getId() + ":" + getItemId(position));
        }
    }
}
