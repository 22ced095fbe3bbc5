/*
 * Keeps only the scale mode (AspectFit at first) and the linked group and stream ids;
 * unLinkFromStream resets both ids to 0 only when both match, and screenshots are always null.
 */
package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.duowan.mobile.Constant;

/**
 * Stand-in for the native surface video view of the media library (no native renderer here). It
 * is an empty SurfaceView that keeps the stream it is linked to and its settings; its native
 * view context is 0.
 */
public class YVideoView extends SurfaceView implements YSpVideoView {
    private Constant.ScaleMode mScaleMode = Constant.ScaleMode.AspectFit;
    private long mUserGroupId;
    private long mStreamId;

    public YVideoView(Context context) {
        super(context);
    }

    public YVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int LoadTest() {
        return 0;
    }

    public long getViewContext() {
        return 0;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.SFView;
    }

    @Override
    public boolean setScaleMode(Constant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        return true;
    }

    @Override
    public Constant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public Bitmap getVideoScreenshot() {
        return null;
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner listener) {
    }

    @Override
    public void linkToStream(long userGroupId, long streamId) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
    }

    @Override
    public void unLinkFromStream(long userGroupId, long streamId) {
        if (mUserGroupId == userGroupId && mStreamId == streamId) {
            mUserGroupId = 0;
            mStreamId = 0;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void enableAutoOrientation(boolean enable) {
    }
}
