/*
 * Keeps views registered under int keys and shows at most one of them, hiding the previous one,
 * either at once or after a delay run through ModuleCenter. Only one delayed show can be pending:
 * delayShow and hideView both cancel it first.
 */
package com.duowan.pad.ui.utils;

import android.util.SparseArray;
import android.view.View;

import com.duowan.ark.module.ModuleCenter;

public class ViewSwitchManager {

	private SparseArray<View> mAlertViews = new SparseArray<View>();
	private View mCurrentShowView;
	
	public void addView(int key, View childView) {
		if(null != childView){
			mAlertViews.put(key, childView);
			// Views start hidden. Reusing a key replaces the earlier view in the map.
			childView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void show(final int key) {
		View childView = mAlertViews.get(key);
		// Showing the view that is already shown does nothing.
		if(null != childView && childView != mCurrentShowView){
			if(null != mCurrentShowView){
				mCurrentShowView.setVisibility(View.INVISIBLE);
			}
			mCurrentShowView = childView;
			mCurrentShowView.setVisibility(View.VISIBLE);
		}
	}
	
	Runnable mShowRunnable = null;
	public void delayShow(final int key, int delay) {
		cancleDelayTask();
		mShowRunnable = new Runnable(){
			@Override
			public void run() {
				// Cleared first, so a later cancel does not try to remove a runnable that has
				// already run.
				mShowRunnable = null;
				show(key);
			}
		};
		ModuleCenter.runAsyncDelayed(mShowRunnable, delay);
	}
	
	public void hideView() {
		cancleDelayTask();
		if(null != mCurrentShowView){
			mCurrentShowView.setVisibility(View.INVISIBLE);
			mCurrentShowView = null;
		}
	}
	
	/**
	 * Only forgets the mappings. The view currently shown stays visible and remains
	 * mCurrentShowView.
	 */
	public void clear() {
		mAlertViews.clear();
	}

	private void cancleDelayTask() {
		if(null != mShowRunnable){
			ModuleCenter.removeRunnable(mShowRunnable);
			mShowRunnable = null;
		}
	}
}
