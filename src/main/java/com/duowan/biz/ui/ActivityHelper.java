/*
 * Lifecycle delegate that an Activity calls from its own callbacks. onCreate applies the layout
 * named by the class's IAActivity annotation and binds the subclass's view and fragment fields.
 * onResume and onPause report page visibility to two analytics libraries, and the home item
 * finishes the activity.
 */
package com.duowan.biz.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.duowan.ark.app.ArkReport;
import com.duowan.ark.ui.annotation.IAActivity;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.sdk.SelfInfoModel;

public class ActivityHelper extends UiHelper<Activity> {
    public ActivityHelper(Activity accept) {
        super(accept);
    }

    /**
     * Returns true only for the home (Up) item, so the activity can skip its own handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                mAccept.finish();
                isHandled = true;
                break;
            }
        }
        return isHandled;
    }

    public void onCreate(Bundle savedInstanceState) {
        IAActivity iaa = mAccept.getClass().getAnnotation(IAActivity.class);
        boolean stackBottom = false;
        if (iaa != null) {
            mAccept.setContentView(iaa.value());
            // An activity annotated with stackBottom set gets no Up arrow; without the annotation,
            // or with stackBottom false, the arrow is shown.
            stackBottom = iaa.stackBottom();
        }
        // Binds fields declared from the concrete class up to, but not including, Activity.
        initFields(Activity.class);

        ActionBar actionBar = mAccept.getActionBar();
        if (actionBar != null && !stackBottom) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onResume() {
        HiidoSDK.instance().onResume(SelfInfoModel.uid(), mAccept);
        ArkReport.resume(mAccept);
    }

    public void onPause() {
        HiidoSDK.instance().onPause(mAccept, HiidoSDK.PageActionReportOption.REPORT_ON_FUTURE_RESUME);
        ArkReport.pause(mAccept);
    }

    @Override
    protected Object getViewRoot() {
        // The activity itself is the root for ArkView lookups.
        return mAccept;
    }

    @Override
    protected FragmentManager getFragmentManager() {
        return mAccept.getFragmentManager();
    }
}
