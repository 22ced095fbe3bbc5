/*
 * Keeps only the scale mode (AspectFit at first), one RenderFrameBuffer made with the view, and
 * the linked group and stream ids, which unLinkFromStream resets to 0 only when both match; the
 * play listener is dropped.
 */
package com.duowan.mobile.mediaproxy.glvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.opengl.GLSurfaceView;

import com.duowan.mobile.Constant;
import com.duowan.mobile.mediaproxy.PlayNotify;
import com.duowan.mobile.mediaproxy.RenderFrameBuffer;
import com.duowan.mobile.mediaproxy.YSpVideoView;

/**
 * Stand-in for the GL video view of the media library (no GL renderer here). It is an empty
 * GLSurfaceView that keeps the stream it is linked to, its settings and its frame buffer.
 */
public class YGLVideoView extends GLSurfaceView implements YSpVideoView {
    private Constant.ScaleMode mScaleMode = Constant.ScaleMode.AspectFit;
    private long mUserGroupId;
    private long mStreamId;

    public YGLVideoView(Context context) {
        super(context);
    }

    public YGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final RenderFrameBuffer mFrameBuffer = new RenderFrameBuffer();

    public RenderFrameBuffer getRenderFrameBuffer() {
        return mFrameBuffer;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.GLView;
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
