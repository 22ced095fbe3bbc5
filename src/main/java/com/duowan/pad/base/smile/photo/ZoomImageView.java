/*
 * Pinch and double tap go through zoom, which keeps the total scale mScale between 1 and MAX_SCALE
 * and scales about the touch point, while a drag moves the picture only when it is zoomed. mMatrix
 * and mScale are the state all gestures share. On the first change apply starts from the fitted
 * image matrix and switches the view to MATRIX scale type. Coming back to scale 1 resets the
 * matrix and returns to FIT_CENTER, so the next zoom starts from the fitted picture again.
 */
package com.duowan.pad.base.smile.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose picture zooms with two fingers or a double tap and moves with a finger; a single
 * tap goes to the OnViewTapListener.
 */
public class ZoomImageView extends ImageView {

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 4f;

    /**
     * Until the first apply it holds only the zoom and pan of the user; after that it is the whole
     * matrix handed to setImageMatrix.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Total zoom over the fitted picture; 1 means not zoomed, and zoom and onScroll test it
     * against 1.
     */
    private float mScale = 1f;
    private OnViewTapListener mTapListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the last scale event, not the total, so zoom
                // multiplies it into mScale.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapListener != null) {
                    mTapListener.onViewTap(ZoomImageView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 goes straight back to the fitted picture; otherwise a double
                // tap zooms to twice the size about the tapped point.
                if (mScale > 1f) {
                    reset();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At scale 1 drags are ignored so the fitted picture stays put; dx and dy are the
                // distances scrolled, so they are negated to move the picture with the finger.
                if (mScale > 1f) {
                    mMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mTapListener = listener;
    }

    private void zoom(float factor, float x, float y) {
        // Example: mScale 3 and factor 2 give 6, clamped to 4; mScale 2 and factor 0.3 give 0.6,
        // clamped to 1, which resets.
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        if (scale == 1f) {
            reset();
            return;
        }
        // Scaling by the ratio makes the total equal scale, e.g. 4 / 3 from 3 to 4; the pivot
        // keeps the point at x, y under the finger.
        mMatrix.postScale(scale / mScale, scale / mScale, x, y);
        mScale = scale;
        apply();
    }

    private void reset() {
        mScale = 1f;
        mMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void apply() {
        // Only while the view is still fitted does getImageMatrix hold the fitted matrix, so the
        // user's matrix is put after it once; after that mMatrix already includes it.
        if (getScaleType() != ScaleType.MATRIX) {
            // start from the fitted picture
            Matrix fitted = new Matrix(getImageMatrix());
            fitted.postConcat(mMatrix);
            mMatrix.set(fitted);
            setScaleType(ScaleType.MATRIX);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Every event is consumed, so the detectors also get the moves and the final up that
        // follow a down.
        return true;
    }
}
