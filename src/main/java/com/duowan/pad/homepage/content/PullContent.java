/*
 * Base for content pages whose list sits inside a pull-to-refresh wrapper. init inflates the
 * wrapper from the subclass layout, hooks a pull to refresh(false) and builds the image options
 * subclasses share. The overrides handle loading and errors through the wrapper while the list is
 * visible, using its pull header and a toast. When the list is not visible, they fall back to the
 * base page's loading view and alerts.
 */
package com.duowan.pad.homepage.content;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.duowan.pad.R;
import com.duowan.pad.ui.widget.YToast;
import com.duowan.pulltorefresh.PullToRefreshAdapterViewBase;
import com.duowan.pulltorefresh.PullToRefreshBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 下拉刷新内容页面基类
 * 
 * @param <T>
 *            列表视图类型
 * 
 */
public abstract class PullContent<T extends AbsListView> extends Content
{

	protected DisplayImageOptions mDisplayImageOptions;

	protected PullToRefreshAdapterViewBase<T> mInfos;

	protected T mRefreshableView;

	@Override
	protected void init()
	{
		// Inflated with no parent and attached to the fragment view below. If that view is not a
		// ViewGroup, the list is never added.
		mInfos = (PullToRefreshAdapterViewBase<T>) LayoutInflater.from(getActivity()).inflate(getPullLayoutId(), null);
		mInfos.setDisableScrollingWhileRefreshing(false);
		mInfos.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
			{

				@Override
				public void onRefresh()
				{
					refresh(false);
				}
			});
		mRefreshableView = mInfos.getRefreshableView();
		// Pauses image loading while the list scrolls, but not during a fling.
		mRefreshableView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));
		View v = getView();
		if (v != null && v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			// Index 0 puts the list before the view's existing children, so those draw over it.
			g.addView(mInfos, 0);
		}
		// The subclass default image is shown while loading, for an empty URI and on failure.
		// RGB_565 uses two bytes per pixel instead of four.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showStubImage(getDefaultImageResId())
				.showImageForEmptyUri(getDefaultImageResId()).showImageOnFail(getDefaultImageResId())
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(200)).cacheInMemory().cacheOnDisc()
				.build();

	}
	
	

	protected void showInfos()
	{
		hideAlert();
		hideLoading();
		showRefreshBtn();
		mInfos.setVisibility(View.VISIBLE);
		mRefreshableView.setVisibility(View.VISIBLE);
	}

	protected abstract int getPullLayoutId();

	protected int getDefaultImageResId()
	{
		return R.drawable.default_ads_photo;
	}

	@Override
	protected void showDownloadFailAlert()
	{
		// A list already on screen stays visible and the error appears as a toast; only without a
		// visible list does the base alert take over.
		if (mInfos != null && mInfos.getVisibility() == View.VISIBLE)
		{
			showFailToastAlert();
		}
		else
		{
			super.showDownloadFailAlert();
		}
	}

	@Override
	protected void showNoNetworkAlert()
	{
		if (mInfos.getVisibility() == View.VISIBLE)
		{
			showFailToastAlert();
		}
		else
		{
			super.showNoNetworkAlert();
		}
	}

	/**
	 * 出错时显示吐司提示
	 */
	private void showFailToastAlert()
	{
		if (isVisible())
		{
			showInfos();
			YToast.show(R.string.content_alert_l);
		}
	}

	@Override
	protected void showLoading()
	{
		// With the list visible, the pull-to-refresh header shows progress instead of the base
		// loading view.
		if (mInfos != null && mInfos.getVisibility() == View.VISIBLE)
		{
			hideRefreshBtn();
			hideAlert();
			mInfos.setRefreshing();
		}
		else
		{
			super.showLoading();
		}
	}

	@Override
	protected void hideLoading()
	{
		super.hideLoading();
		// Stamps the refresh time and closes the pull header, whichever kind of loading was shown.
		mInfos.setRefreshTimeToNow();
		mInfos.onRefreshComplete();
	}

	@Override
	protected void showAlert(AlertHolds holds)
	{
		// INVISIBLE hides the list but keeps its layout space under the alert.
		mInfos.setVisibility(View.INVISIBLE);
		super.showAlert(holds);
	}

	protected void hideAllView()
	{
		mInfos.setVisibility(View.INVISIBLE);
		super.hideLoading();
		super.hideRefreshBtn();
		super.hideAlert();
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<HashMap<String, Object>> getData(Object o)
	{
		// Expects a map whose "data" entry is a list of maps. A null map or a missing entry yields
		// a new empty list; for example, {"data": null} returns [].
		HashMap<String, Object> data = (HashMap<String, Object>) o;
		Object dataArray = data == null ? null : data.get("data");
		return dataArray != null ? (ArrayList<HashMap<String, Object>>) dataArray : new ArrayList<HashMap<String, Object>>();
	}

}
