/*
 * Checks PullToRefreshListView in an activity, with a listener that counts refresh calls. The drag
 * helper feeds one touch gesture of vertical positions. A long pull starts one refresh and shows
 * the list header until onRefreshComplete hides it and scrolls back, while a short pull does
 * nothing. An empty view set on the inner list is placed inside the pull view.
 */
package com.duowan.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private PullToRefreshListView mList;
    /**
     * Counts onRefresh calls; setUp makes a new list for each test, and the field starts at 0.
     */
    private int mRefreshes;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new PullToRefreshListView(activity);
        activity.setContentView(mList);
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshes++;
            }
        });
    }

    /**
     * Sends a down at the first y, a move for each later y one ms apart, and an up at the last y,
     * all at x 10. For example, drag(10, 40, 200, 600) pulls down 590 px in total.
     */
    private void drag(float... ys) {
        long t = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            mList.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, ys[i], 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length, MotionEvent.ACTION_UP, 10, ys[ys.length - 1], 0));
    }

    @Test
    public void aLongPullRefreshesUntilComplete() {
        ListView list = mList.getRefreshableView();
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, new String[]{"a"}));
        // A 590 px pull is long enough to call onRefresh once and enter the refreshing state.
        drag(10, 40, 200, 600);
        assertEquals(1, mRefreshes);
        assertTrue(mList.isRefreshing());
        // the list's row 0 is its header, which shows the refresh
        View header = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        mList.onRefreshComplete();
        assertFalse(mList.isRefreshing());
        assertEquals(View.GONE, header.getVisibility());
        // Completing the refresh hides the header and scrolls the pull view back to 0.
        assertEquals(0, mList.getScrollY());
    }

    @Test
    public void aShortPullDoesNotRefresh() {
        // A 35 px pull is too short, so no refresh starts and the view scrolls back to 0.
        drag(10, 40, 45);
        assertEquals(0, mRefreshes);
        assertFalse(mList.isRefreshing());
        assertEquals(0, mList.getScrollY());
    }

    @Test
    public void theListsEmptyViewIsShownInsideThePullView() {
        TextView empty = new TextView(mList.getContext());
        mList.getRefreshableView().setEmptyView(empty);
        assertSame(empty, mList.getRefreshableView().getEmptyView());
        // Setting the empty view on the inner list gives it a parent, so it is placed in the
        // hierarchy and shown.
        assertNotNull(empty.getParent());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
