/*
 * Shows an emoji picker panel as a SmileViewPager added to the bottom of a caller-supplied root
 * view, not as a separate window. getInstance shares one instance per context, closing the old
 * panel before building a new one. show and dismiss toggle the pager's visibility with slide
 * animations and call the registered listeners, so both listeners must be set before either method
 * is used. An attach-state listener clears the shared instance while the pager is off the window
 * and puts it back when it returns, so getInstance does not return a detached panel.
 */
package com.duowan.pad.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.duowan.pad.R;
import com.duowan.pad.dialog.view.SmileViewPager;

/**
 * 表情对话框
 */
public class SmileDialog {

    /**
     * Shared panel; mReleased marks an instance that was cleared by detaching rather than
     * replaced.
     */
    private static SmileDialog sSmileDialog = null;
    public SmileViewPager mSmileViewPager = null;
    private Context mBaseContext = null;
    public ViewGroup mRootView = null;
    private OnShowListener showListener;
    private OnDismissListener dismissListener;
    private boolean mReleased = false;


    /**
     * The constructor is public, so building one directly adds another pager to the root without
     * touching the shared instance.
     */
    public SmileDialog(Context context, ViewGroup rootView) {
        mBaseContext = context;
        mRootView = rootView;
        init();
    }

    public static SmileDialog getInstance(Context context, ViewGroup rootView) {
        // Contexts are compared by identity; a new context first hides the old panel, which stays
        // added to its own root view.
        if (sSmileDialog == null || sSmileDialog.mBaseContext != context) {
            close();
            sSmileDialog = new SmileDialog(context, rootView);
        }
        return sSmileDialog;
    }

    public void setOnShowListener(OnShowListener l) {
        this.showListener = l;
    }

    public void setOnDismissListener(OnDismissListener l) {
        this.dismissListener = l;
    }

    public static void close() {
        // isShowing counts only VISIBLE, so the initial GONE state and the INVISIBLE state after
        // dismiss both count as hidden.
        if (sSmileDialog != null && sSmileDialog.isShowing()) {
            sSmileDialog.dismiss();
        }
    }

    public void show() {
        mSmileViewPager.setVisibility(View.VISIBLE);
        showListener.onShow(SmileDialog.this);
        Animation anim = AnimationUtils.loadAnimation(mBaseContext, R.anim.bottom_in);
        mSmileViewPager.startAnimation(anim);
    }

    public void dismiss() {
        // The slide-out animation is started on the pager before it is set INVISIBLE, which keeps
        // its space in the layout, unlike the GONE state it starts in.
        Animation anim = AnimationUtils.loadAnimation(mBaseContext, R.anim.bottom_out);
        mSmileViewPager.startAnimation(anim);
        mSmileViewPager.setVisibility(View.INVISIBLE);
        dismissListener.onDismiss(SmileDialog.this);
    }

    public boolean isShowing() {
        return mSmileViewPager.getVisibility() == View.VISIBLE;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mSmileViewPager.setOnItemClickListener(onItemClickListener);
    }

    private void init() {
        mSmileViewPager = new SmileViewPager(mBaseContext);
        // The height dimension is truncated by the cast; the bottom gravity only takes effect when
        // the root lays out FrameLayout params.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mBaseContext.getResources().getDimension(R.dimen.smile_view_pager_height));
        layoutParams.gravity = Gravity.BOTTOM;
        mSmileViewPager.setLayoutParams(layoutParams);
        mSmileViewPager.setBackgroundColor(mBaseContext.getResources().getColor(R.color.background_chat_tool_bar));
        mSmileViewPager.setPadding(0, (int)mBaseContext.getResources().getDimension(R.dimen.ndp_13), 0, 0);
        // Starts GONE so the panel takes no space until it is first shown.
        mSmileViewPager.setVisibility(View.GONE);
        // The shared instance is dropped while the panel is off the window and restored when it
        // comes back.
        mSmileViewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Restores the instance only if nothing else took the slot while it was detached;
                // if getInstance built a newer panel meanwhile, this one stays released.
                if (mReleased && sSmileDialog == null) {
                    sSmileDialog = SmileDialog.this;
                    mReleased = false;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Clears the slot only while this panel still owns it, so detaching a replaced
                // panel leaves the newer one in place.
                if (sSmileDialog == SmileDialog.this) {
                    sSmileDialog = null;
                    mReleased = true;
                }
            }
        });
        // Added last, after the layout params and listener are set; mReleased is still false at
        // this point, so the attach callback changes nothing.
        mRootView.addView(mSmileViewPager);
    }

    public interface OnShowListener {
        void onShow(SmileDialog smileDialog);
    }

    public interface OnDismissListener {
        void onDismiss(SmileDialog smileDialog);
    }


}
