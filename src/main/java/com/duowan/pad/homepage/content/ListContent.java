/*
 * Pull-to-refresh content base that only supplies the list layout for a ListView.
 */
package com.duowan.pad.homepage.content;

import android.widget.ListView;

import com.duowan.pad.R;

public abstract class ListContent extends PullContent<ListView> {
    @Override
    protected int getPullLayoutId() {
        return R.layout.homepage_content_list;
    }
}
