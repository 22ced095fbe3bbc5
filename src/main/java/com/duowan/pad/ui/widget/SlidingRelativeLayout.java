/*
 * Detects a mostly horizontal finger swipe across this layout, reports its direction to a
 * listener, and can animate its own horizontal translation. onInterceptTouchEvent watches events
 * headed for children. Once the finger has moved more than 50 px sideways while staying within 30
 * px vertically, it claims the gesture so later events reach onTouchEvent. onTouchEvent classifies
 * each move against the DOWN position, and on UP it calls onSlide(true) for a leftward swipe or
 * onSlide(false) for a rightward one, then clears its tracking state. Both handlers write the same
 * begin coordinates, so either one's DOWN sets the origin the other measures from.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlidingRelativeLayout extends RelativeLayout {

    /**
     * Length in milliseconds of smoothSlideXTo's translation animation.
     */
    private static final int DURATION = 500;

    public interface OnRelativeLayoutSlideListener {
        void onSlide(boolean isLeft);
    }

    private OnRelativeLayoutSlideListener onSlideListener;

    /**
     * Origin of the current gesture, written on ACTION_DOWN by either touch handler; reset() puts
     * -1 back.
     */
    private float beginX = -1;
    private float beginY = -1;
    private float endX = -1;
    private float endY = -1;
    /**
     * Signed horizontal and absolute vertical offsets from the origin, as last computed by
     * onTouchEvent.
     */
    private float slideX = -1;
    private float slideY = -1;

    /**
     * Direction of the last move classified in onTouchEvent; the code keeps at most one of them
     * true, and both are false when that move was too short or too vertical.
     */
    private boolean leftSlide = false;
    private boolean rightSlide = false;
    /**
     * Set once the intercept threshold is crossed and cleared on DOWN, UP and CANCEL; while it is
     * set, every MOVE is intercepted without rechecking distances.
     */
    private boolean mIsBeingDragged = false;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int xdist = 50;
        final int ydist = 30;
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // These local ints shadow the fields of the same names. Only absolute distances
                // are compared, so a swipe in either direction qualifies: DOWN at (100,200) then
                // MOVE at (160,210) gives 60 and 10, so dragging starts.
                int slideX = (int) Math.abs(x - beginX);
                int slideY = (int) Math.abs(y - beginY);
                if (slideX > xdist && slideY < ydist) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                beginX = x;
                beginY = y;
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        final int xdist = 50;
        final int ydist = 30;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginX = event.getX();
                beginY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Reads the highest-index pointer, which is the only one when a single finger is
                // down.
                endX = event.getX(event.getPointerCount() - 1);
                endY = event.getY(event.getPointerCount() - 1);

                slideX = endX - beginX;
                slideY = Math.abs(endY - beginY);
                // Example: DOWN at x=100, MOVE to x=40 with 10 px vertical drift gives slideX=-60,
                // below -50 with drift under 30, so the gesture counts as leftward.
                if (slideX > xdist && slideY < ydist) {
                    rightSlide = true;
                    leftSlide = false;
                } else if (slideX < -xdist && slideY < ydist) {
                    leftSlide = true;
                    rightSlide = false;
                } else {
                    leftSlide = false;
                    rightSlide = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only the classification from the final MOVE counts, so a swipe that drifts back
                // within 50 px before lifting fires nothing.
                if (leftSlide && !rightSlide) {
                    if(onSlideListener != null){
                        onSlideListener.onSlide(true);
                    }
                } else if (rightSlide && !leftSlide) {
                    if(onSlideListener != null){
                        onSlideListener.onSlide(false);
                    }
                }
                // Clearing the flags keeps a stale direction from firing on a later tap that has
                // no MOVE.
                reset();
                break;
            default:
        }
        return super.onTouchEvent(event);
    }

    private void reset() {
        beginX = -1;
        beginY = -1;
        endX = -1;
        endY = -1;
        slideX = -1;
        slideY = -1;
        leftSlide = false;
        rightSlide = false;
    }

    public void setOnSlideListener(OnRelativeLayoutSlideListener listener) {
        this.onSlideListener = listener;
    }

    public void smoothSlideXTo(float position){
        // No animation is started when the view already sits at the target translation; otherwise
        // the ViewPropertyAnimator starts by itself without a start() call.
        if(getTranslationX() != position){
            animate().translationX(position).setDuration(DURATION);
        }
    }

    public void slideXTo(float position, long duration){
        if(getTranslationX() != position){
            animate().translationX(position).setDuration(duration);
        }
    }
}
