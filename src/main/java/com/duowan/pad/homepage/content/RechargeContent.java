/*
 * Shows a recharge view once pay products arrive: init starts the query, and the PayProductsGot
 * signal makes onGotPayProduct build the view.
 */
package com.duowan.pad.homepage.content;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.base.utils.YPay;
import com.duowan.pad.ui.annotation.IAYSignal;
import com.duowan.pad.ui.liveshow.RechargeView;

/**
 *充值
 */
public class RechargeContent extends Content
{
	/**
	 * Shared by all instances: wrap content, centered horizontally.
	 */
	private static final FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

	@Override
	protected void init()
	{
		YPay.queryProductList();
	}

	@IAYSignal(YSignal.PayProductsGot)
	public void onGotPayProduct()
	{
		hideLoading();
		ScrollView sv = new ScrollView(getActivity());
		sv.addView(new RechargeView(getActivity()));
		ViewGroup g = (ViewGroup) getView();
		// Index 0 places the scroll view before the page's existing children.
		g.addView(sv, 0, LP);
	}

	/**
	 * Left empty, so products are queried once in init and not again on refresh.
	 */
	@Override
	protected void refreshContent(boolean isShowRefresh)
	{

	}

}
