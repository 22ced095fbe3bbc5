/*
 * Shrinks or stretches this TextureView along one axis so that a picture of a known size either
 * fits inside, or fully covers, a surface of a known size. Callers store the picture size, surface
 * size and mode through the setters, and `adjustScale` turns them into view scale factors. It runs
 * on every view size change and whenever it is called directly.
 */
package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.view.TextureView;

import com.duowan.mobile.Constant;

public class VideoPreview extends TextureView {
    Constant.ScaleMode mScaleMode = Constant.ScaleMode.AspectFit;
    int mPicWidth = 0;
    int mPicHeight = 0;
    int mSurfaceWidth = 0;
    int mSurfaceHeight = 0;

    public VideoPreview(Context context) {
        super(context);
    }

    /**
     * Only stores the size, so callers must call adjustScale afterwards for it to take effect.
     */
    public void setPicSize(int width, int height) {
        mPicWidth = width;
        mPicHeight = height;
    }

    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public void setScaleMode(Constant.ScaleMode scaleMode) {
        mScaleMode = scaleMode;
    }

    protected void  onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        adjustScale();
    }

    /**
     * Posted, so it runs on the UI thread and uses the field values current at that time. Example:
     * a 1280x720 picture (rate 1.78) on a 720x720 surface (rate 1) gets scaleY 0.5625 under
     * AspectFit, or scaleX 1.78 under ClipToBounds.
     */
    public void adjustScale() {
        post(new Runnable() {
            public void run() {
                // Zero sizes are the defaults, so nothing is scaled until all four sizes are
                // known, and division by zero is avoided.
                if( mPicHeight <=0 || mPicWidth <=0 || mSurfaceWidth <= 0 || mSurfaceHeight <= 0)
                    return;
                double picRate = 1.0 * mPicWidth / mPicHeight;
                double surfRate = 1.0 * mSurfaceWidth / mSurfaceHeight;
                float scaleX = 1;
                float scaleY = 1;
                if (mScaleMode == Constant.ScaleMode.AspectFit) {
                    if (picRate > surfRate) {
                        scaleX = 1;
                        scaleY = (float) (surfRate / picRate);
                    } else {
                        scaleX = (float) (picRate / surfRate);
                        scaleY = 1;
                    }
                } else if (mScaleMode == Constant.ScaleMode.ClipToBounds) {
                    if (picRate > surfRate) {
                        scaleY = 1;
                        scaleX = (float) ( picRate / surfRate);
                    } else {
                        scaleX = 1;
                        scaleY = (float) ( surfRate / picRate);
                    }
                }
                setScaleX(scaleX);
                setScaleY(scaleY);
            }
        });
    }
}
