/*
 * Abstract pull-to-refresh list fragment that switches between a full-screen spinner, the list,
 * and a no-network button. Its ArkView fields are bound by BizFragment's helper from derived ids,
 * so mPullList looks for pull_list, mLoading for loading, and mNoNetwork for no_network in the
 * IAFragment layout. Subclasses load data in startRefresh and hand it back through endRefresh on
 * the UI thread, or endRefreshMain from any thread, which replaces the adapter contents. Without a
 * network the list is hidden until a NetworkStatusChanged event reports the network is back, which
 * triggers a refresh that skips the cache.
 */
package com.duowan.biz.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.ark.def.Event;
import com.duowan.ark.ui.ArkView;
import com.duowan.ark.ui.utils.UIUtils;
import com.duowan.ark.ui.widget.ArkAdapter;
import com.duowan.biz.R;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.pulltorefresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class PullFragment<T> extends BizFragment implements AdapterView.OnItemClickListener {

    protected ArkView<PullToRefreshBase<? extends AbsListView>> mPullList;
    private ArkView<ProgressBar>            mLoading;
    private ArkView<Button>                 mNoNetwork;
    private ArkAdapter<T>                   mAdapter;
    private TextView mEmpty;

    public T getItem(int position){
        return mAdapter.getItem(position);
    }

    /**
     * A hidden list means the first load or recovery from no network, so the full-screen spinner
     * is shown; a visible list shows the pull indicator instead. hideLoading clears both when data
     * arrives or the network is lost.
     */
    public void refresh(boolean useCache) {
        if (Ln.isNetworkAvailable()) {
            if (mPullList.getVisibility() == View.GONE) {
                mLoading.setVisibility(View.VISIBLE);
            } else {
                mPullList.get().setRefreshing();
            }
            startRefresh(useCache);
        } else {
            noNetwork();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        mAdapter.sort(comparator);
    }

    /**
     * Notify adapter data changed.
     */
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before onCreateView, because initView attaches it to the list; item
        // view type and binding are forwarded to the subclass.
        mAdapter = new ArkAdapter<T>(getActivity(), getItemLayoutIds()) {
            @Override
            public int getItemViewType(int position) {
                return PullFragment.this.getItemViewType(position);
            }

            @Override
            protected void bindView(View view, T item) {
                PullFragment.this.bindViewInfo(view, item);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout and binds the ArkView fields that initView needs; the
        // first load may then use the cache.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        refresh(true);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the clicked position to its adapter item and passes it to the typed overload.
        onItemClick(getItem(position));
    }

    public void onNetworkStatusChanged(Boolean hasNetwork) {
        // Only a regained network matters. The subscription is removed first, so one recovery
        // triggers one refresh, and that refresh skips the cache. connect in noNetwork and
        // disconnect here both refer to this method by its name as a string.
        if (hasNetwork) {
            Event.NetworkStatusChanged.disconnect(this, "onNetworkStatusChanged");
            mNoNetwork.setVisibility(View.GONE);
            refresh(false);
        }
    }

    public void filter(CharSequence constraint) {
        mAdapter.getFilter().filter(constraint);
    }

    public void scrollEnd() {
        mPullList.get().getRefreshableView().setSelection(mAdapter.getCount() - 1);
    }

    public void setEmptyTextResId(int resId) {
        mEmpty.setText(resId);
    }

    protected int getEmptyTextResId(){
        return R.string.empty_list;
    }

    protected int getItemViewType(int position) {
        return 0;
    }

    protected void hideList() {
        mPullList.setVisibility(View.GONE);
    }

    protected int getCount() {
        return mAdapter.getCount();
    }

    protected void setEmptyView(View view) {
        mPullList.get().getRefreshableView().setEmptyView(view);
    }

    protected View getEmptyView() {
        return mPullList.get().getRefreshableView().getEmptyView();
    }

    protected void addItem(T item) {
        mAdapter.add(item);
    }

    protected void removeItem(T item){
        mAdapter.remove(item);
    }

    protected boolean isRefreshing() {
        // True while either the full-screen spinner or the pull indicator is active.
        return mLoading.getVisibility() == View.VISIBLE || mPullList.get().isRefreshing();
    }

    /**
     * For callers off the UI thread; if the fragment is no longer attached to an activity, the
     * data is dropped.
     */
    protected void endRefreshMain(final List<? extends T> data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                endRefresh(data);
            }
        });
    }

    /**
     * Must run on the UI thread. Null data clears the list; otherwise the adapter contents are
     * replaced, not appended. The list and its inner view are made visible again, since noNetwork
     * or hideList may have hidden them.
     */
    protected void endRefresh(List<? extends T> data) {
        hideLoading();
        if (data == null)
            data = new ArrayList<T>();
        mAdapter.clear();
        mAdapter.addAll(data);
        mPullList.setVisibility(View.VISIBLE);
        mPullList.get().getRefreshableView().setVisibility(View.VISIBLE);
    }

    protected abstract void startRefresh(boolean useCache);

    protected abstract void onItemClick(T item);

    protected abstract void bindViewInfo(View view, T item);

    protected abstract int[] getItemLayoutIds();

    private void initView() {
        PullToRefreshBase<? extends AbsListView> pullView = mPullList.get();
        AbsListView absListView = pullView.getRefreshableView();
        absListView.setAdapter(mAdapter);
        absListView.setOnItemClickListener(this);
        // Pulling always refreshes without the cache.
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PullFragment.this.refresh(false);
            }
        });

        mNoNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivity.wifiSetting(getActivity());
            }
        });

        // The empty text is inflated separately, not bound from the layout, and set as the list's
        // empty view; subclasses can change its text through getEmptyTextResId.
        mEmpty = (TextView) UIUtils.inflate(getActivity(), R.layout.empty);
        mEmpty.setText(getEmptyTextResId());
        setEmptyView(mEmpty);
    }

    /**
     * Subscribes to network changes so onNetworkStatusChanged can retry once the network is back.
     */
    private void noNetwork() {
        Event.NetworkStatusChanged.connect(this, "onNetworkStatusChanged");
        mPullList.setVisibility(View.GONE);
        mNoNetwork.setVisibility(View.VISIBLE);
        hideLoading();
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
        PullToRefreshBase<? extends AbsListView> pullView = mPullList.get();
        // Completes a pull only if one is in progress.
        if (pullView.isRefreshing()){
            pullView.onRefreshComplete();
        }
    }
}
