package com.duowan.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.duowan.ark.R;
import com.duowan.pulltorefresh.internal.EmptyViewMethodAccessor;
import com.duowan.pulltorefresh.internal.LoadingLayout;

/**
 * A ListView that refreshes when pulled down from its top. The list takes the layout's attributes.
 * Row 0 of the list is its loading header, shown while the list refreshes; the list's context menu
 * info is this view's, so that a context menu set on this view gets the pressed row.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private LoadingLayout mListHeader;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new InternalListView(context, attrs);
        lv.setId(android.R.id.list);
        mListHeader = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH, "", "",
                context.getString(R.string.pull_to_refresh_refreshing_label));
        mListHeader.hideLastRefreshTime();
        mListHeader.refreshing();
        mListHeader.setVisibility(View.GONE);
        FrameLayout row = new FrameLayout(context);
        row.addView(mListHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lv.addHeaderView(row, null, false);
        return lv;
    }

    @Override
    public void setRefreshingLabel(String label) {
        super.setRefreshingLabel(label);
        mListHeader.setRefreshingLabel(label);
        mListHeader.refreshing();
    }

    @Override
    protected void showRefreshing() {
        // the list's row 0 shows the refresh at the list's top, in place of the pulled-in header
        scrollTo(0, 0);
        mListHeader.setVisibility(View.VISIBLE);
        mRefreshableView.setSelection(0);
    }

    @Override
    protected void onReset() {
        mListHeader.setVisibility(View.GONE);
    }

    @Override
    protected ContextMenuInfo getContextMenuInfo() {
        return ((InternalListView) mRefreshableView).getContextMenuInfo();
    }

    class InternalListView extends ListView implements EmptyViewMethodAccessor {

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public ContextMenuInfo getContextMenuInfo() {
            return super.getContextMenuInfo();
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
