/*
 * Shows a loading indicator: a single inflated image repeatedly fades in at the left edge, slides
 * across the bar, and fades out at the right edge. The looping animator is built from the current
 * width and duration. It starts whenever the view becomes visible and is ended when the view is
 * hidden or detached. Changing the duration, or a resize while idle, only marks the animator stale
 * so that the next show rebuilds it. A resize while it is running rebuilds and restarts it at
 * once.
 */
package com.duowan.pad.ui.widget;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.duowan.pad.R;

public class VideoLoadingBar extends FrameLayout {
    /**
     * Speed values for setSlitherSpeed in seconds per pass; for example SLITHER_SLOW gives a 3000
     * ms cycle.
     */
    public final int SLITHER_QUICK = 1;
    public final int SLITHER_NORMAL = 2;
    public final int SLITHER_SLOW = 3;
    /**
     * Milliseconds spent fading in at the start and fading out at the end of each pass.
     */
    private final int SHOW_HIDE_DURATION = 200;
    private ImageView mSlitherView;
    private Animator mSlitherAnim;
    private int mDuration = 3000;
    /**
     * Marks mSlitherAnim as built from an out-of-date duration or width.
     */
    private boolean mAnimInvalidated = false;

    public VideoLoadingBar(Context context) {
        super(context);
        init();
    }

    public VideoLoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoLoadingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_loading_bar, this, true);
        mSlitherView = (ImageView) findViewById(R.id.slither_view);
    }

    public void setSlitherSpeed(int speed) {
        setDuration(speed * 1000);
    }

    public void stop() {
        if (mSlitherAnim != null) {
            // end() jumps to the final values and stops; dropping the reference makes the next
            // show build a fresh animator.
            mSlitherAnim.end();
            mSlitherAnim = null;
        }
    }

    public void setDuration(int duration) {
        mDuration = duration;
        mAnimInvalidated = true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // mSlitherView is null until init() has run, so any call before then is ignored.
        if (mSlitherView != null) {
            if (visibility == View.VISIBLE) {
                if (mSlitherAnim == null || mAnimInvalidated) {
                    mSlitherAnim = getSlitherAnimator();
                }
                mSlitherAnim.start();
            } else {
                if (mSlitherAnim != null) {
                    mSlitherAnim.end();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The X keyframes hold the old width, so a running animation is replaced rather than left
        // to slide to a stale end point.
        if (mSlitherAnim != null && mSlitherAnim.isRunning()) {
            mSlitherAnim.cancel();
            mSlitherAnim = getSlitherAnimator();
            mSlitherAnim.start();
        } else {
            mAnimInvalidated = true;
        }
    }

    private Animator getSlitherAnimator() {
        float[] turnPoints = getTurnPoints();
        // Paired with the turn points, alpha rises from 0 to 1 during the fade-in, holds, then
        // returns to 0. X holds at 0 during the fade-in, moves to xOff across the middle, and
        // holds there while fading out.
        Keyframe[] alphaKeyframe = getKeyFrame(turnPoints, 0, 1, 1, 0);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(ALPHA, alphaKeyframe);

        // Rightmost X that keeps the image inside the bar: a 400 px bar and a 40 px image give
        // 360.
        int xOff = getWidth() - mSlitherView.getWidth();
        Keyframe[] XKeyframe = getKeyFrame(turnPoints, 0, 0, xOff, xOff);
        PropertyValuesHolder X = PropertyValuesHolder.ofKeyframe(View.X, XKeyframe);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mSlitherView, alpha, X);
        // -1 is ValueAnimator.INFINITE, so the pass repeats until end() or cancel().
        anim.setRepeatCount(-1);
        anim.setDuration(mDuration);
        return anim;
    }

    private final float[] getTurnPoints() {
        // Fractions of one pass: with the default 3000 ms they are 0, 0.0667, 0.9333 and 1. They
        // stay in increasing order only while mDuration exceeds 400.
        return new float[] { 0, (float) SHOW_HIDE_DURATION / (float) mDuration, ((float) mDuration - (float) SHOW_HIDE_DURATION) / (float) mDuration, 1f };
    }

    private final static Keyframe[] getKeyFrame(float[] turnPoint, float... values) {
        Keyframe[] keyframe = new Keyframe[turnPoint.length];
        for (int idx = 0; idx < turnPoint.length; idx++) {
            // Turn points beyond the supplied values get a keyframe with no value.
            if (idx < values.length) {
                keyframe[idx] = Keyframe.ofFloat(turnPoint[idx], values[idx]);
            } else {
                keyframe[idx] = Keyframe.ofFloat(turnPoint[idx]);
            }
        }
        return keyframe;
    }
}
