/*
 * Declares what every video view must offer: its view type, scale mode, screenshots and a play
 * listener. It also covers linking to and unlinking from a stream by group and stream id, release,
 * pause and resume, and auto orientation.
 */
package com.duowan.mobile.mediaproxy;

import android.graphics.Bitmap;

import com.duowan.mobile.Constant;

/**
 * A view that shows one video stream of a channel, whatever draws it.
 */
public interface YSpVideoView {
    enum ViewType {
        GLView, SFView, TXView
    }

    ViewType getViewType();

    boolean setScaleMode(Constant.ScaleMode scaleMode);

    Constant.ScaleMode getScaleMode();

    Bitmap getVideoScreenshot();

    void setPlayListner(PlayNotify.PlayListner listener);

    void linkToStream(long userGroupId, long streamId);

    void unLinkFromStream(long userGroupId, long streamId);

    void release();

    void onPause();

    void onResume();

    void enableAutoOrientation(boolean enable);
}
