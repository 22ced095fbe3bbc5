/*
 * Lays a LoadingLayout header above the view from createRefreshableView in a vertical
 * LinearLayout, hidden by a negative top padding equal to the header's measured height. A downward
 * move while isReadyForPull is true is taken from the children and scrolls the layout by half the
 * finger's travel. The state moves from PULL_TO_REFRESH to RELEASE_TO_REFRESH once the header is
 * fully out. Letting go there calls setRefreshing and then the listener; otherwise resetHeader
 * scrolls back. onRefreshComplete returns to PULL_TO_REFRESH, and subclasses change the look
 * through showRefreshing and onReset.
 */
package com.duowan.pulltorefresh;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.duowan.ark.R;
import com.duowan.pulltorefresh.internal.LoadingLayout;

/**
 * A view (T) under a header that shows when the view is pulled down from its top. Pulled past the
 * header's height and let go, it refreshes: the header stays with its progress until
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;

    /**
     * Divides the finger's travel: pulling 200 px scrolls 100 px.
     */
    static final float FRICTION = 2.0f;
    /**
     * The values of mState.
     */
    static final int PULL_TO_REFRESH = 0;
    static final int RELEASE_TO_REFRESH = 1;
    static final int REFRESHING = 2;

    protected T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private int mHeaderHeight;
    private int mState = PULL_TO_REFRESH;
    /**
     * While true and refreshing, both touch methods consume every event, so the view can be
     * neither scrolled nor tapped.
     */
    private boolean mDisableScrollingWhileRefreshing = true;
    private boolean mIsBeingDragged = false;
    /**
     * mInitialY is the down position the scroll is measured from; mLastY is the latest position
     * checked against the touch slop.
     */
    private float mInitialY, mLastY;
    private final int mTouchSlop;
    private OnRefreshListener mOnRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH,
                context.getString(R.string.pull_to_refresh_release_label),
                context.getString(R.string.pull_to_refresh_pull_label),
                context.getString(R.string.pull_to_refresh_refreshing_label));
        addView(mHeaderLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured with an unspecified spec because no layout has run yet, and the padding below
        // needs the height now.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderLayout.measure(spec, spec);
        mHeaderHeight = mHeaderLayout.getMeasuredHeight();
        // the header sits above the top edge until it is pulled in
        setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), getPaddingBottom());

        // Runs inside this constructor, before the subclass's field initializers and constructor
        // body; a subclass field with an initializer would overwrite what this call sets.
        mRefreshableView = createRefreshableView(context, attrs);
        addRefreshableView(context, mRefreshableView);
        // Puts the header in its pull state once everything is built.
        mHeaderLayout.reset();
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the view shows its top, so that a pull down goes to the header.
     */
    protected abstract boolean isReadyForPull();

    protected void addRefreshableView(Context context, T refreshableView) {
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final boolean isRefreshing() {
        return mState == REFRESHING;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setDisableScrollingWhileRefreshing(boolean disable) {
        mDisableScrollingWhileRefreshing = disable;
    }

    /**
     * Shows the header refreshing, without calling the listener.
     */
    public final void setRefreshing() {
        // Does nothing if already refreshing, so repeated calls add no scroll.
        if (!isRefreshing()) {
            mState = REFRESHING;
            mHeaderLayout.refreshing();
            showRefreshing();
        }
    }

    /**
     * Shows the refreshing header: here the header pulled in over the view.
     */
    protected void showRefreshing() {
        // Scrolling by minus the header height cancels the negative padding, so the whole header
        // shows.
        scrollTo(0, -mHeaderHeight);
    }

    /**
     * Called when the header goes back after a refresh or a pull.
     */
    protected void onReset() {
    }

    public final void onRefreshComplete() {
        // Does nothing in PULL_TO_REFRESH, including during a pull not yet past the header height.
        if (mState != PULL_TO_REFRESH) {
            resetHeader();
        }
    }

    public void setRefreshTimeToNow() {
        Time now = new Time();
        now.setToNow();
        mHeaderLayout.setLastRefreshTime(now);
    }

    public void hideLastRefreshTime() {
        mHeaderLayout.hideLastRefreshTime();
    }

    public void setPullLabel(String label) {
        mHeaderLayout.setPullLabel(label);
        // Only the idle state's header is redrawn here; in other states the header keeps what it
        // shows.
        if (mState == PULL_TO_REFRESH) {
            mHeaderLayout.reset();
        }
    }

    public void setReleaseLabel(String label) {
        mHeaderLayout.setReleaseLabel(label);
    }

    public void setRefreshingLabel(String label) {
        mHeaderLayout.setRefreshingLabel(label);
    }

    private void resetHeader() {
        mState = PULL_TO_REFRESH;
        mIsBeingDragged = false;
        mHeaderLayout.reset();
        // Scrolling back to 0 hides the header behind the padding again.
        scrollTo(0, 0);
        onReset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true takes every event away from the children while refreshing.
        if (isRefreshing() && mDisableScrollingWhileRefreshing) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture: both positions start at the touch point and any earlier drag is
                // forgotten.
                mInitialY = mLastY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the slop starts a drag; upward or smaller moves stay
                // with the child. mInitialY is kept, so the scroll includes the slop.
                if (!isRefreshing() && isReadyForPull() && event.getY() - mLastY > mTouchSlop) {
                    mLastY = event.getY();
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isRefreshing() && mDisableScrollingWhileRefreshing) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down reaches here when no child took it; the gesture is claimed only when
                // ready, so its later events come here.
                if (isReadyForPull()) {
                    mInitialY = mLastY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // The same check as in onInterceptTouchEvent, for gestures that started on this
                // view.
                if (!mIsBeingDragged && !isRefreshing() && isReadyForPull() && event.getY() - mLastY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    mLastY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A refresh needs a listener; without one the header goes back even past the
                    // threshold.
                    if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
                        // Set before onRefresh so the listener sees isRefreshing true and may call
                        // onRefreshComplete at once.
                        setRefreshing();
                        mOnRefreshListener.onRefresh();
                    } else {
                        resetHeader();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullEvent() {
        // min with 0 keeps the scroll at zero or negative, so moving above the start never pulls
        // content up. Example: down at 100 and now at 300 gives -100; with an 80 px header, 100 >
        // 80 moves to RELEASE_TO_REFRESH.
        int scroll = Math.round(Math.min(mInitialY - mLastY, 0) / FRICTION);
        scrollTo(0, scroll);
        // The header's label methods are called only when the threshold is crossed, not on every
        // move.
        if (mState == PULL_TO_REFRESH && -scroll > mHeaderHeight) {
            mState = RELEASE_TO_REFRESH;
            mHeaderLayout.releaseToRefresh();
        } else if (mState == RELEASE_TO_REFRESH && -scroll <= mHeaderHeight) {
            mState = PULL_TO_REFRESH;
            mHeaderLayout.pullToRefresh();
        }
    }
}
