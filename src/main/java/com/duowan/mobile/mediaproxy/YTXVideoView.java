/*
 * Plays a hardware-decoded H.264 stream in a TextureView and scales, and optionally rotates, the
 * view to fit the picture. `init` registers the view as its own surface listener and creates a
 * PlayNotify. `onSurfaceTextureAvailable` wraps the texture in a Surface and marks it ready.
 * `h264Init` then builds or resets an H264DecRender on that Surface, and `PushFrame` feeds it
 * encoded frames. Destroying the texture releases the decoder and the Surface. If decoding was
 * ever started, the next available texture re-creates the decoder with the stored picture size.
 * Stream linking is delegated to native methods.
 */
package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.duowan.mobile.Constant;
import com.duowan.mobile.media.H264DecRender;
import com.duowan.mobile.utils.YLog;
import com.norletix.video.MediaVideoImp;

import java.util.concurrent.atomic.AtomicBoolean;

public class YTXVideoView extends TextureView implements YSpVideoView, TextureView.SurfaceTextureListener {
    /**
     * Set when the texture becomes available and cleared when it is destroyed. It is atomic
     * because `h264Init` may check it from a thread other than the one running the callbacks.
     */
    AtomicBoolean mIsSurfaceOK = new AtomicBoolean(false);
    H264DecRender mH264Player;
    PlayNotify mPlayNotify;
    int mPicWidth = 0;
    int mPicHeight = 0;
    int mSurfaceWidth = 0;
    int mSurfaceHeight = 0;
    Surface mSurface = null;
    Constant.ScaleMode mScaleMode = Constant.ScaleMode.AspectFit;
    /**
     * Set by `h264Init` and not cleared here, so each later surface re-creation calls
     * `h264ReInit`.
     */
    AtomicBoolean mUsingHwDecode = new AtomicBoolean(false);
    boolean mAutoOrientation = false;

    public YTXVideoView(Context context) {
        super(context);
        init();
    }

    public YTXVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YTXVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Rebuilds the decoder with the last picture size and returns -1 if the surface is not ready.
     */
    public int h264ReInit() {
        return h264Init(mPicWidth, mPicHeight);
    }

    /**
     * Blocks the caller once for one second if the surface is not ready yet, then gives up with
     * -1. Returns 0 on success.
     */
    public int h264Init(int width, int height) {
        if(!mIsSurfaceOK.get()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                YLog.error(this, e);
            }
        }

        if(!mIsSurfaceOK.get()) {
            YLog.error(this, "[call] surface is not OK");
            return -1;
        }

        mPicHeight = height;
        mPicWidth = width;
        mUsingHwDecode.set(true);
        // After a surface was destroyed, `h264Release` has nulled the player, so a new decoder is
        // built on the new Surface instead of resetting the old one.
        if (mH264Player == null) {
            mH264Player = new H264DecRender(mSurface, mPlayNotify, width, height, getContext().getFilesDir().getAbsolutePath());
        } else {
            mH264Player.reset(width, height);
        }
        adjustScale();
        return 0;
    }

    public boolean IsNeedConfig() {
        // With no decoder yet, it reports that configuration is still needed.
        return mH264Player != null ? mH264Player.IsNeedConfig() : true;
    }

    public void ConfigDone() {
        if(mH264Player != null)
            mH264Player.ConfigDone();
    }

    /**
     * Synchronized with `h264Release`, so a frame is never handed to a decoder that is being
     * released. Returns -1 when there is no decoder.
     */
    public synchronized long PushFrame(final byte[] bf, long pts, boolean isSpsPps) {
        return mH264Player == null ? -1 : mH264Player.PushFrame(bf, pts, isSpsPps);
    }

    /**
     * Safe to call repeatedly: after the first call the player is null and it just returns 0.
     */
    public synchronized int h264Release() {
        if (mH264Player != null) {
            mH264Player.release();
            mH264Player = null;
        }
        return 0;
    }

    public static boolean IsH264Available() {
        return H264DecRender.IsAvailable();
    }

    @Override
    public ViewType getViewType(){
        return ViewType.TXView;
    }
    @Override
    public boolean setScaleMode(Constant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
        adjustScale();
        return true;
    }
    @Override
    public Constant.ScaleMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public Bitmap getVideoScreenshot() {
        // Captures at the decoded picture size rather than the view's own size.
        return getBitmap(mPicWidth, mPicHeight);
    }

    @Override
    public void setPlayListner(PlayNotify.PlayListner pl){
        mPlayNotify.setPlayListner(pl);
    }

    @Override
    public void linkToStream(long userGroupId, long streamId){
        nLinkToStream(userGroupId, streamId);
    }
    @Override
    public void unLinkFromStream(long userGroupId, long streamId){
        nUnLinkFromStream(userGroupId, streamId);
    }
    @Override
    public void release() {
        if(!MediaVideoImp.isLibraryLoaded()) {
            YLog.error(this, "[call] LoadLibarary failed, YTXVideoView.release");
            return;
        }
        YLog.info(this, "[call] YTXVideoView.release");
        // The decoder is released before the notifier it was given at construction.
        try {
            h264Release();
            if(mPlayNotify != null) {
                mPlayNotify.Release();
                mPlayNotify = null;
            }
        } catch (Exception e) {
            YLog.error(this, e);
        }
    }

    @Override
    public void onPause() {
    }
    @Override
    public void onResume() {
    }
    @Override
    public void enableAutoOrientation(boolean enable) {
        mAutoOrientation = enable;
        adjustScale();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height){
        // Sizes are stored first so that `h264ReInit` and `adjustScale` below see the new surface.
        mSurfaceHeight = height;
        mSurfaceWidth = width;
        mSurface = new Surface(surface);
        mIsSurfaceOK.set(true);
        if(mUsingHwDecode.get())
            h264ReInit();

        adjustScale();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height){
        mSurfaceHeight = height;
        mSurfaceWidth = width;
        adjustScale();
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){
        // Cleared first so `h264Init` refuses to build a decoder on a dying surface. The decoder
        // is released before the Surface it renders into.
        mIsSurfaceOK.set(false);
        h264Release();
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface){
    }

    private void init() {
        // Without the native library, no listener is registered, so the surface never becomes
        // ready and `h264Init` always returns -1.
        if(!MediaVideoImp.isLibraryLoaded()) {
            YLog.error(this, "[call] LoadLibarary failed, YTXVideoView.init");
            return;
        }
        setSurfaceTextureListener(this);
        setFocusable(true);

        try {
            mPlayNotify = new PlayNotify();
            mPlayNotify.Init();
        } catch (Exception e) {
            YLog.error(this, "[call] failed to init notifier");
        }
        YLog.info(this, "[call] YTXVideoView.init");
    }

    void adjustScale() {
        // Posted to the UI thread because it changes rotation and scale. It reads the fields when
        // it runs, so several quick calls all apply the latest state.
        post(new Runnable() {
            public void run() {
                if( mPicHeight <=0 || mPicWidth <=0 || mSurfaceWidth <= 0 || mSurfaceHeight <= 0)
                    return;
                double picRate = 1.0 * mPicWidth / mPicHeight;
                double surfRate = 1.0 * mSurfaceWidth / mSurfaceHeight;
                float scaleX = 1;
                float scaleY = 1;
                float rotateScaleX = 1;
                float rotateScaleY = 1;
                Constant.ScaleMode scaleMode = mScaleMode;

                // rotate the view when picture and surface orientations differ
                if(mAutoOrientation && ((mPicWidth < mPicHeight) != (mSurfaceWidth < mSurfaceHeight))) {
                    // Example: a 720x1280 picture on a 1280x720 surface is rotated 90 degrees with
                    // surfRate 0.5625, rotateScaleX 0.5625 and rotateScaleY 1.78. Since picRate
                    // also equals 0.5625, AspectFit gives 1 and 1. The rotated 720x1280 view then
                    // exactly covers the surface.
                    surfRate = 1.0 * mSurfaceHeight / mSurfaceWidth;
                    rotateScaleX = 1.0f * mSurfaceHeight / mSurfaceWidth;
                    rotateScaleY = 1.0f * mSurfaceWidth / mSurfaceHeight;
                    setRotation(90);
                    // ClipToBounds is ignored while rotated. Only the fit mode is applied in that
                    // case.
                    scaleMode = Constant.ScaleMode.AspectFit;
                } else {
                    surfRate = 1.0 * mSurfaceWidth / mSurfaceHeight;
                    rotateScaleX = 1.0f;
                    rotateScaleY = 1.0f;
                    setRotation(0);
                }

                if (scaleMode == Constant.ScaleMode.AspectFit) {
                    if (picRate > surfRate) {
                        scaleX = 1;
                        scaleY = (float) (surfRate / picRate);
                    } else {
                        scaleX = (float) (picRate / surfRate);
                        scaleY = 1;
                    }
                } else if (scaleMode == Constant.ScaleMode.ClipToBounds) {
                    if (picRate > surfRate) {
                        scaleY = 1;
                        scaleX = (float) ( picRate / surfRate);
                    } else {
                        scaleX = 1;
                        scaleY = (float) ( surfRate / picRate);
                    }
                }
                // The rotation factors first reshape the view so its rotated bounds match the
                // surface. The fit factors then scale the picture within those bounds.
                setScaleX(scaleX * rotateScaleX);
                setScaleY(scaleY * rotateScaleY);
            }
        });
    }
    /**
     * Return codes from the native link calls are ignored by `linkToStream` and
     * `unLinkFromStream`.
     */
    private native int nLinkToStream(long userGroupId, long streamId);
    private native int nUnLinkFromStream(long userGroupId, long streamId);
    public static native int LoadTest();
}
