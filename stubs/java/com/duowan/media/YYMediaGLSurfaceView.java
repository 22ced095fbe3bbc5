package com.duowan.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Stand-in for the native GL video view of the media library (no native renderer here). It
 * keeps the stream it is linked to; its view context is 0, so nothing is drawn.
 */
public class YYMediaGLSurfaceView extends GLSurfaceView {
    private long mUserGroupId;
    private long mStreamId;

    public YYMediaGLSurfaceView(Context context) {
        super(context);
    }

    public YYMediaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void render(long viewContext) {
    }

    public long getViewContext() {
        return 0;
    }

    public void changeSurfaceByHolder() {
    }

    public void linkToStream(long userGroupId, long streamId) {
        mUserGroupId = userGroupId;
        mStreamId = streamId;
    }

    public void unlinkFromStream() {
        mUserGroupId = 0;
        mStreamId = 0;
    }
}
