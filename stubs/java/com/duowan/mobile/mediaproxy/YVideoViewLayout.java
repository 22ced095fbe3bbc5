package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the media library's video container, which picks the kind of video view the
 * device can draw with (no native renderer here): it always holds one plain YVideoView.
 */
public class YVideoViewLayout extends FrameLayout {
    public YVideoViewLayout(Context context) {
        super(context);
    }

    public YVideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YSpVideoView clearAndCreateNewView() {
        removeAllViews();
        YVideoView view = new YVideoView(getContext());
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }
}
