/*
 * Hosts one video view inside a frame inflated from a layout, and binds it to at most one media
 * stream at a time. linkStream tears down any earlier binding, creates the view through the layout
 * when needed, registers it with the channel session proxy and links it to the stream's ids.
 * unlinkStream reverses those steps and releases the view. onResume and onPause pass lifecycle
 * calls on to the current view.
 */
package com.duowan.sdk.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.duowan.ark.util.L;
import com.duowan.biz.R;
import com.duowan.mobile.mediaproxy.YSpVideoView;
import com.duowan.mobile.mediaproxy.YVideoViewLayout;
import com.yy.sdk.ChannelSessionProxy;
import com.yy.sdk.TypeInfo;

/**
 * 视频的独立控制
 */
public class VideoController extends FrameLayout {
    private YVideoViewLayout mVideoViewLayout;
    /**
     * Null whenever no stream is bound; linkStream creates it and unlinkStream releases it.
     */
    private YSpVideoView mVideo;

    private TypeInfo.VideoStream mVideoStream;
    private int videoWidth;
    private int videoHeight;

    /**
     * Read only when linkStream creates a view, so a later change affects only the next view.
     */
    private boolean isMediaOverly;

    public VideoController(Context context) {
        this(context, null);
    }

    public VideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.video_view, this);
        mVideoViewLayout = (YVideoViewLayout) findViewById(R.id.yvvl_view);
    }

    /***
     * 调用必须放在linkStream前面
     */
    public void setViewTopPriority(boolean isMediaOverly) {
        this.isMediaOverly = isMediaOverly;
    }

    public void onResume() {
        if (mVideo != null) {
            mVideo.onResume();
        }
    }

    public void onPause() {
        if (mVideo != null) {
            mVideo.onPause();
        }
    }

    public void unlinkStream() {
        if(mVideoStream!= null && mVideo != null){
            mVideo.unLinkFromStream(mVideoStream.userGroupId, mVideoStream.streamId);
            ChannelSessionProxy.getInstance().removeChannelSessionVideoView(mVideo);
            mVideo.release();
            // Clearing it makes the next linkStream build a fresh view instead of reusing the
            // released one.
            mVideo = null;
        }

        // Reset even when no view existed, so isPlaying returns false afterwards.
        mVideoStream = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    public void linkStream(TypeInfo.VideoStream videoStream) {
        if(mVideoStream != null) {
            unlinkStream();
        }
        mVideoStream = videoStream;
        if(mVideo == null) {
            mVideo = mVideoViewLayout.clearAndCreateNewView();
            if (mVideo instanceof SurfaceView) {
                ((SurfaceView) mVideo).setZOrderMediaOverlay(isMediaOverly);
            }
            ChannelSessionProxy.getInstance().addChannelSessionVideoView(mVideo);
        }
        mVideo.linkToStream(videoStream.userGroupId, videoStream.streamId);
        // 更新视频的信息
        updateVideoInfo(videoStream);
    }


    /**
     * 判断目的stream是否正在播放
     */
    public boolean isPlaying(TypeInfo.VideoStream videoStream) {
        // Matched by user group id and stream id, so a different object that describes the same
        // stream also counts as playing.
        return (mVideoStream != null
                && mVideoStream.userGroupId == videoStream.userGroupId
                && mVideoStream.streamId == videoStream.streamId);
    }



    private void updateVideoInfo(TypeInfo.VideoStream videoStream) {
        videoWidth = videoStream.width;
        videoHeight = videoStream.height;
        L.debug(this, "videoWidth: %d, videoHeight: %d", videoWidth, videoHeight);
    }

}
