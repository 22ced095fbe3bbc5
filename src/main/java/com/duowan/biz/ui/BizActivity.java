package com.duowan.biz.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base activity of the screens: ActivityHelper sets the annotated layout and the up button, and
 * reports resume and pause.
 */
public class BizActivity extends Activity {

    private ActivityHelper mHelper = new ActivityHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHelper.onResume();
    }

    @Override
    protected void onPause() {
        mHelper.onPause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
