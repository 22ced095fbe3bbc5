/*
 * Makes the GridView held by PullToRefreshAdapterViewBase from the layout's attributes.
 * InternalGridView sends setEmptyView back to the outer view. The outer view places the empty view
 * in its holder, then reaches GridView's own setEmptyView through setEmptyViewInternal.
 */
package com.duowan.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.duowan.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * A GridView that refreshes when pulled down from its top. The grid takes the layout's attributes.
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gv = new InternalGridView(context, attrs);
        // The grid is built from the outer view's attributes, id included; clearing it leaves the
        // layout's id on the outer view only.
        gv.setId(View.NO_ID);
        return gv;
    }

    /**
     * Not static: setEmptyView needs the enclosing PullToRefreshGridView.
     */
    class InternalGridView extends GridView implements EmptyViewMethodAccessor {

        public InternalGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshGridView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
