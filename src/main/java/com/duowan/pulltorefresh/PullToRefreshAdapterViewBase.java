/*
 * Wraps the list or grid made by the subclass in a FrameLayout that can also hold an empty view.
 * It decides readiness for a pull from the adapter and the first child's top. It takes the list's
 * only scroll-listener slot and passes each callback on to the listener set through
 * setOnScrollListener. The base constructor calls addRefreshableView, so the holder exists before
 * this constructor's body runs.
 */
package com.duowan.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.duowan.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh over a list or grid: it is ready for a pull when its first item shows whole, and
 * its empty view is shown over it.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener {

    /**
     * Has no initializer, so the value set from inside the base constructor is not overwritten
     * when this class's fields are initialized.
     */
    private FrameLayout mRefreshableViewHolder;
    private View mEmptyView;
    private AbsListView.OnScrollListener mOnScrollListener;

    public PullToRefreshAdapterViewBase(Context context) {
        this(context, null);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list's own listener slot is taken here, so callers register through
        // setOnScrollListener of this class and get the calls forwarded.
        mRefreshableView.setOnScrollListener(this);
    }

    @Override
    protected void addRefreshableView(Context context, T refreshableView) {
        mRefreshableViewHolder = new FrameLayout(context);
        mRefreshableViewHolder.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A height of 0 with weight 1 lets the holder fill what the header leaves in the vertical
        // layout.
        addView(mRefreshableViewHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * Shows emptyView over the list while the list has no items.
     */
    public final void setEmptyView(View emptyView) {
        // Takes the previous empty view out of the holder before the new one goes in.
        if (mEmptyView != null) {
            mRefreshableViewHolder.removeView(mEmptyView);
        }
        if (emptyView != null) {
            // A view may have only one parent; adding it while it is still in another would throw
            // IllegalStateException.
            ViewParent parent = emptyView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(emptyView);
            }
            mRefreshableViewHolder.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The internal list and grid send setEmptyView back here, so setEmptyViewInternal is used
        // to reach AbsListView's own code without looping.
        if (mRefreshableView instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(emptyView);
        } else {
            mRefreshableView.setEmptyView(emptyView);
        }
        mEmptyView = emptyView;
    }

    @Override
    protected boolean isReadyForPull() {
        Adapter adapter = mRefreshableView.getAdapter();
        // With no adapter or no items there is nothing to scroll, so a pull is allowed.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (mRefreshableView.getFirstVisiblePosition() == 0) {
            View first = mRefreshableView.getChildAt(0);
            // No child yet means nothing is laid out. Example: with paddingTop 8, a first top of 8
            // is ready, and after scrolling by 1 px to 7 it is not.
            return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
        }
        // The first visible position is past 0, so the list is scrolled down.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
