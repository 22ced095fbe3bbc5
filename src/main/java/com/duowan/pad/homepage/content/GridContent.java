/*
 * Pull-to-refresh content whose refreshable view is a GridView from the grid layout; init applies
 * the column width each subclass reports.
 */
package com.duowan.pad.homepage.content;

import android.widget.GridView;

import com.duowan.pad.R;
import com.duowan.pad.splash.SplashActivity;

abstract public class GridContent extends PullContent<GridView> {

    @Override
    protected void init() {
        super.init();
        mRefreshableView.setColumnWidth(getInfoColumnWidth());
    }

    @Override
    protected int getPullLayoutId() {
        return R.layout.homepage_content_grid;
    }

    abstract protected int getInfoColumnWidth();
    
    /**
     * Splits the screen width left after fixed margins and two item gaps into three columns.
     * Integer division drops the remainder, so 820 px left gives 273 px.
     */
    protected int getItemWidth(){
        return (SplashActivity.screenWidth - getResources().getDimensionPixelSize(R.dimen.ndp_75) - getResources().getDimensionPixelSize(R.dimen.ndp_285)- getResources().getDimensionPixelSize(R.dimen.ndp_26)*2 - getResources().getDimensionPixelSize(R.dimen.live_item_spacing)*2) / 3;
    }
}
