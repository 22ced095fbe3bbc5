/*
 * Shows a row or column of tab items with one highlight image that sits behind the selected item.
 * YTabWidget holds an item LinearLayout and a background ImageView, and it passes click and select
 * calls on to its TabAdapter. The adapter owns the data list and inflates one view per item into
 * that layout. Under one lock it keeps the data list, the child views and the selected index in
 * step. The adapter must be linked through setAdapter, directly or through its three-argument
 * constructor, before items are added, because inflation needs the widget's context.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duowan.pad.R;
import com.duowan.pad.ui.annotation.IAViewGroup;
import com.duowan.pad.ui.view.YFrameLayout;
import com.duowan.pad.ui.view.YView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择界面
 * 
 */
@IAViewGroup(R.layout.y_tab_widget)
public class YTabWidget extends YFrameLayout {

    /**
     * Holder whose get() yields the LinearLayout with one inflated child per adapter item; the
     * adapter reads it through its outer widget.
     */
    private YView<LinearLayout> mItemsLayout;

    /**
     * Holder for the highlight ImageView; the adapter resizes it, moves it and hides it as the
     * selection changes.
     */
    private YView<ImageView> mItemBackground;

    /**
     * Kept only to pass on click and select; it stays null until setAdapter, so those calls do
     * nothing before then.
     */
    private TabAdapter<?> mAdapter;

    public YTabWidget(final Context context) {
        super(context);
    }

    public YTabWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public YTabWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Links both ways: the adapter is stored, and it is given this widget, which sets up its
     * inflater and layout listener and adds any items passed to its two-argument constructor. The
     * adapter must not be null.
     */
    public <T> void setAdapter(final TabAdapter<T> adapter) {
        mAdapter = adapter;
        mAdapter.setTabWidget(this);
    }

    /**
     * 点击
     * 
     * @param index
     */
    public void click(final int index) {
        // Ignored without an adapter; otherwise the adapter selects the index and then runs its
        // onClickItem callback.
        if (mAdapter != null) {
            mAdapter.click(index);
        }
    }

    /**
     * 选中
     * 
     * @param index
     */
    public void select(final int index) {
        // Unlike click, this changes the selection without running onClickItem.
        if (mAdapter != null) {
            mAdapter.select(index);
        }
    }

    /**
     * 设置选中的背景图
     * 
     * @param itemBackground
     */
    public void setItemBackground(final Drawable itemBackground) {
        // A null drawable leaves the highlight image empty.
        mItemBackground.get().setImageDrawable(itemBackground);
    }

    /**
     * 设置选中的背景图
     * 
     * @param resId
     */
    public void setItemBackgroundRes(final int resId) {
        mItemBackground.get().setImageResource(resId);
    }

    /**
     * 设置布局的方向
     * 
     * @param orientation
     *            {@link LinearLayout#HORIZONTAL}/{@link LinearLayout#VERTICAL}
     */
    public void setOrientation(final int orientation) {
        mItemsLayout.get().setOrientation(orientation);
    }

    /**
     * 获取布局的方向
     * 
     * @return {@link LinearLayout#HORIZONTAL}/{@link LinearLayout#VERTICAL}
     */
    public int getOrientation() {
        return mItemsLayout.get().getOrientation();
    }

    @Override
    public void onInit(final AttributeSet attrs) {
        initAttrs(attrs);
    }

    private void initAttrs(final AttributeSet attrs) {
        // Only inflation from XML supplies attributes; widgets built in code keep the layout's own
        // settings.
        if (attrs != null) {
            // The TypedArray must be recycled after use.
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.YTabWidget);
            setItemBackground(array.getDrawable(R.styleable.YTabWidget_itemBackground));
            // Orientation defaults to HORIZONTAL and showDividers to 0, LinearLayout's value for
            // no dividers; a missing drawable attribute gives null.
            setOrientation(array.getInt(R.styleable.YTabWidget_orientation, LinearLayout.HORIZONTAL));
            mItemsLayout.get().setDividerDrawable(array.getDrawable(R.styleable.YTabWidget_divider));
            mItemsLayout.get().setShowDividers(array.getInt(R.styleable.YTabWidget_showDividers, 0));
            array.recycle();
        }
    }

    /**
     * 菜单适配器
     * 
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static abstract class TabAdapter<T> {
        // Guards mDatas, mSelectedIndex and changes to the item layout, so each data item's list
        // index matches its child index.
        private final Object mLock = new Object();
        private YTabWidget mTab;
        private ArrayList<T> mDatas = new ArrayList<T>();
        private int mLayoutId;
        // -1 means nothing is selected; any other value indexes both mDatas and the item layout's
        // children.
        private int mSelectedIndex = -1;

        // Null until setTabWidget runs, so getView, and with it every add, needs a linked widget.
        private LayoutInflater mInflater;

        // Data given before a widget is linked. It is added once setTabWidget runs.
        private T[] mPendingDatas;

        // Binds one data item to its freshly inflated view; index is the position where it is
        // being inserted.
        protected abstract void setData(View view, T datas, int index);

        /**
         * 子项被点击则回调
         * 
         * @param view
         * @param data
         * @param position
         */
        protected abstract void onClickItem(View view, T data, int position);

        // Keeps the data aside; it is inflated only once setAdapter links a widget.
        public TabAdapter(final int layout, final T... data) {
            mLayoutId = layout;
            mPendingDatas = data;
        }

        // Links first so that the inflater exists, then adds the data at once.
        public TabAdapter(final YTabWidget tab, final int layout, final T... data) {
            mLayoutId = layout;
            tab.setAdapter(this);

            add(data);
        }

        /**
         * 点击item，同时调用{@link #onClickItem(View, T, int)}进行回调
         * 
         * @param data
         */
        public void click(final T data) {
            // getIndex matches by equals, so when items are duplicated the first match is used;
            // the callback gets the child view at that index.
            int index = getIndex(data);
            select(index);
            onClickItem(getItem(index), data, index);
        }

        /**
         * 点击item，同时调用{@link #onClickItem(View, T, int)}进行回调
         * 
         * @param index
         */
        public void click(final int index) {
            // getData throws for an index outside the list before the selection is touched.
            T data = getData(index);
            select(index);
            onClickItem(getItem(index), data, index);
        }

        /**
         * 选中item
         */
        public void select(final T data) {
            select(getIndex(data));
        }

        /**
         * 选中item
         */
        public void select(final int index) {
            synchronized (mLock) {
                // Selecting the current index does nothing, so onSelectChange never fires twice in
                // a row for the same item.
                if (mSelectedIndex == index) { // 选中的重复选中
                    return;
                }
                int oldIndex = mSelectedIndex;
                // In range, the old item is told it lost selection, the highlight moves and the
                // new item is told it gained it. For example, with three items and 1 selected,
                // select(2) calls onSelectChange for view 1 with false, then for view 2 with true.
                if (index >= 0 && index < mDatas.size()) {
                    mSelectedIndex = index;
                    getItemBackground().setVisibility(View.VISIBLE);
                    LinearLayout itemsLayout = getItemsLayout();
                    View newView = itemsLayout.getChildAt(index);
                    if (oldIndex != -1) {
                        View oldView = itemsLayout.getChildAt(oldIndex);
                        onSelectChange(oldView, mDatas.get(oldIndex), oldIndex, false);
                        showItemBackgound(newView);// 移动背景到当前选中项
                    } else { // 之前没有选中任何一个则直接移动到当前选中的
                        showItemBackgound(newView);
                    }
                    onSelectChange(newView, mDatas.get(index), index, true);
                } else { // 参数非法则取消之前选中的
                    // Any out-of-range index, such as -1 from a failed lookup or one equal to the
                    // size, clears the selection and hides the highlight.
                    mSelectedIndex = -1;
                    if (oldIndex != -1) {
                        View oldView = getItemsLayout().getChildAt(oldIndex);
                        onSelectChange(oldView, mDatas.get(oldIndex), oldIndex, false);
                    }
                    getItemBackground().setVisibility(View.GONE);
                }
            }
        }

        /**
         * 选中状态改变回调，之前选中的和当前选中的item各调用一次
         * 
         * @param oldView
         *            选中状态改变的View
         * @param data
         *            对应的数据
         * @param oldIndex
         *            对应的下标
         * @param isSelected
         *            true则为当前View被选中，false为之前选中的View
         */
        protected void onSelectChange(View oldView, T data, int oldIndex, boolean isSelected) {
            // Marks the view selected and makes a selected item non-clickable, so tapping it again
            // does not run its click listener; overrides that skip super lose this.
            oldView.setSelected(isSelected);
            oldView.setClickable(!isSelected);
        }

        private void setTabWidget(final YTabWidget alistView) {
            mTab = alistView;
            // Called from setAdapter. The inflater comes from the widget's context.
            mInflater = (LayoutInflater) mTab.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTab.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The highlight is placed again whenever the widget's bounds change, because
                    // showItemBackgound skips work while the widget has no size and child
                    // positions shift after layout.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        if (mSelectedIndex != -1) { // 尺寸改变则移动到当前选中的位置，防止不正确
                            showItemBackgound(getItemsLayout().getChildAt(mSelectedIndex));
                        }
                    }
                }
            });
            if (mPendingDatas != null) {
                // Pending items are cleared before adding, so they are added only once even if
                // another widget is linked later.
                T[] pending = mPendingDatas;
                mPendingDatas = null;
                add(pending);
            }
        }

        private View getView(final T data, final int position) {
            // Inflated with the item layout as parent for its layout params but not attached; add
            // inserts it at the right index itself.
            View view = mInflater.inflate(mLayoutId, getItemsLayout(), false);
            setData(view, data, position);
            return view;
        }

        private void showItemBackgound(final View newView) {
            // Returns early while the widget is unmeasured; the layout listener repeats the call
            // once sizes exist.
            if (mTab.getWidth() == 0 || mTab.getHeight() == 0) {
                return;
            }
            ImageView grid = getItemBackground();
            LinearLayout itemsLayout = getItemsLayout();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) grid.getLayoutParams();
            if (lp != null && newView != null) {
                // A horizontal highlight is as wide as the item and as tall as the widget, at the
                // layout's x plus the item's x, for example 10 + 120 = 130; vertical tabs mirror
                // this on the y axis.
                if (mTab.getOrientation() == LinearLayout.HORIZONTAL) {
                    lp.width = newView.getWidth();
                    lp.height = mTab.getHeight();
                    grid.setX(itemsLayout.getX() + newView.getX());
                } else {
                    lp.width = mTab.getWidth();
                    lp.height = newView.getHeight();
                    grid.setY(itemsLayout.getY() + newView.getY());
                }
                grid.setLayoutParams(lp);
                grid.setVisibility(View.VISIBLE);
            }

        }

        @SuppressWarnings("unused")
        private void startItemBackgroundAnimate(final View newView) {
            ImageView grid = getItemBackground();
            LinearLayout itemsLayout = getItemsLayout();
            if (mTab.getOrientation() == LinearLayout.HORIZONTAL) {
                float newX = itemsLayout.getX() + newView.getX() + (newView.getWidth() - grid.getWidth()) / 2f;
                grid.animate().x(newX).scaleX(newView.getWidth() / (float) grid.getWidth()).start();
            } else {
                float newY = itemsLayout.getY() + newView.getY() + (newView.getHeight() - grid.getHeight()) / 2f;
                grid.animate().y(newY).scaleY(newView.getHeight() / (float) grid.getHeight()).start();
            }
        }

        public void add(final T... datas) {
            int length = datas.length;
            // Adds each item at the end, in array order.
            for (int i = 0; i < length; i++) {
                add(datas[i]);
            }
        }

        public void add(final List<T> datas) {
            for (T data : datas) {
                add(data);
            }
        }

        public void add(final T data) {
            add(data, mDatas.size());
        }

        public void add(final T data, final int position) {
            final View view = getView(data, position);
            // The index is looked up again at click time instead of capturing position, because
            // later inserts and removals shift indexes.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getIndex(data);
                    select(index);
                    onClickItem(view, data, index);
                }
            });
            synchronized (mLock) {
                getItemsLayout().addView(view, position);
                mDatas.add(position, data);
                // Inserting at or before the selected index moves it up, for example selected 2
                // and insert at 1 gives selected 3, so it still names the same item.
                if (mSelectedIndex >= position) {
                    mSelectedIndex++;
                }
            }
        }

        /**
         * 移除所有子项
         */
        public void removeAll() {
            synchronized (mLock) {
                getItemsLayout().removeAllViews();
                mDatas.clear();
                // Resets the selection without calling onSelectChange, since the views are gone.
                mSelectedIndex = -1;
            }
        }

        /**
         * 移除指定子项
         */
        public void remove(final T data) {
            // Removes the first item equal to data.
            remove(getIndex(data));
        }

        /**
         * 移除指定子项
         */
        public void remove(final int index) {
            boolean isSelected = false;
            int selectedIndex = 0;
            synchronized (mLock) {
                getItemsLayout().removeViewAt(index);
                mDatas.remove(index);
                if (index == mSelectedIndex) {
                    isSelected = true;
                    // 被移除的项已不存在，先清除选中状态
                    mSelectedIndex = -1;
                    // The first remaining item becomes the next selection, or -1 when none remain;
                    // because mSelectedIndex is already -1, the later select(0) is not skipped as
                    // a repeat.
                    selectedIndex = mDatas.isEmpty() ? -1 : 0;
                    if (mDatas.isEmpty()) {
                        getItemBackground().setVisibility(View.GONE);
                    }
                } else if (index < mSelectedIndex) {
                    // Removing before the selected index moves it down one, so it keeps naming the
                    // same item.
                    mSelectedIndex--;
                }
            }
            // Runs after the lock block and fires onSelectChange only for the new item, since the
            // old view is gone.
            if (isSelected) {
                select(selectedIndex);
            }
        }

        private int getIndex(final T data) {
            synchronized (mLock) {
                // indexOf compares with equals and gives -1 when the item is absent.
                return mDatas.indexOf(data);
            }
        }

        private T getData(final int index) {
            synchronized (mLock) {
                return mDatas.get(index);
            }
        }

        private View getItem(final int index) {
            synchronized (mLock) {
                return getItemsLayout().getChildAt(index);
            }
        }

        private ImageView getItemBackground() {
            // Reads the widget's private holders directly, so both of these helpers need mTab set
            // by setTabWidget.
            return mTab.mItemBackground.get();
        }

        private LinearLayout getItemsLayout() {
            return mTab.mItemsLayout.get();
        }
    }
}
