package com.duowan.pad.homepage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.ark.bind.Binding;
import com.duowan.pad.ui.helpers.Helper;
import com.duowan.sdk.def.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * The column of tabs on the left of the home page. Items are kept in the order they are added; a
 * tap selects an item (unselecting the one before) and runs it. An item without icon and text is a
 * gap that takes the free room. An item made with showInform shows the count of unread notices.
 */
public class TabBar extends LinearLayout {

    public static abstract class TabBarItem {
        final int mIconId;
        final String mText;
        final boolean mShowInform;

        public TabBarItem() {
            this(0, null, false);
        }

        public TabBarItem(int iconId, String text) {
            this(iconId, text, false);
        }

        public TabBarItem(int iconId, String text, boolean showInform) {
            mIconId = iconId;
            mText = text;
            mShowInform = showInform;
        }

        public abstract boolean isVisible();

        public abstract void onUnSelect(View view);

        public abstract void onClick(View view);
    }

    private final List<TabBarItem> mItems = new ArrayList<TabBarItem>();
    private final List<View> mViews = new ArrayList<View>();
    private View mSelected;
    private TextView mInformCount;

    public TabBar(Context context) {
        super(context);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(final TabBarItem item) {
        View view;
        LayoutParams lp;
        if (item.mIconId == 0 && item.mText == null) {
            view = new View(getContext());
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        } else {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, item.mIconId, 0, 0);
            tab.setText(item.mText);
            tab.setDuplicateParentStateEnabled(true);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(tab, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            if (item.mShowInform) {
                mInformCount = new TextView(getContext());
                mInformCount.setTextColor(0xffffffff);
                mInformCount.setBackgroundColor(0xffe53935);
                frame.addView(mInformCount, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                Binding.register(this, new Helper.Property("setInformCount", Integer.class), Properties.imInform);
            }
            frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeViewSelectState(v);
                    item.onClick(v);
                }
            });
            view = frame;
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mItems.add(item);
        mViews.add(view);
        addView(view, lp);
    }

    /**
     * Shows count unread notices on the item made with showInform, nothing when there are none.
     */
    public void setInformCount(Integer count) {
        if (mInformCount != null) {
            boolean any = count != null && count > 0;
            mInformCount.setText(any ? String.valueOf(count) : "");
            mInformCount.setVisibility(any ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the items that are visible now, hides the others.
     */
    public void refreshView() {
        for (int i = 0; i < mItems.size(); i++) {
            View view = mViews.get(i);
            boolean visible = mItems.get(i).isVisible();
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible && view == mSelected) {
                changeViewSelectState(null);
            }
        }
    }

    /**
     * Selects view (one of the items' views), or none with null; the item selected before hears
     * onUnSelect.
     */
    public void changeViewSelectState(View view) {
        if (mSelected == view) {
            return;
        }
        if (mSelected != null) {
            mSelected.setSelected(false);
            int i = mViews.indexOf(mSelected);
            if (i >= 0) {
                mItems.get(i).onUnSelect(mSelected);
            }
        }
        mSelected = view;
        if (view != null) {
            view.setSelected(true);
        }
    }

    /**
     * Selects the item added index-th, without running it.
     */
    public void setViewSelectState(int index) {
        if (index >= 0 && index < mViews.size()) {
            changeViewSelectState(mViews.get(index));
        }
    }

    public void clearView() {
        if (mInformCount != null) {
            Binding.unregister(this, new Helper.Property("setInformCount", Integer.class), Properties.imInform);
        }
        mItems.clear();
        mViews.clear();
        mSelected = null;
        mInformCount = null;
        removeAllViews();
    }
}
