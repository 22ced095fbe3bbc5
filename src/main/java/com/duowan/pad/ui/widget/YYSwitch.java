/*
 * Implements a vertical on/off switch whose thumb image slides between the top (on) and the bottom
 * (off) of the control. on() and off() set the thumb's top margin, swap its image, record the
 * state and notify the listener. They run from taps on the two text views and at the end of a
 * drag. The drag handler moves the thumb with the finger within the control's height and settles
 * on a state when the finger lifts.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.pad.R;

public class YYSwitch extends FrameLayout {

    public interface OnSwtichListener {
        void onSwtich(boolean on);
    }

    /**
     * Finger position minus thumb margin at ACTION_DOWN, so the thumb keeps its offset under the
     * finger during the drag.
     */
    private int deltaY;
    private OnSwtichListener mListener;
    /**
     * Starts on; onSizeChanged places the thumb again only when the switch is off.
     */
    private boolean mIsOn = true;
    private ImageView mSwitch;

    public YYSwitch(final Context context) {
        super(context);
        init();
    }

    public YYSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnSwtichListener(final OnSwtichListener listener) {
        mListener = listener;
    }

    public void on() {
        FrameLayout.LayoutParams lp = (LayoutParams) mSwitch.getLayoutParams();
        lp.topMargin = 0;
        mSwitch.setLayoutParams(lp);
        mSwitch.setImageResource(R.drawable.button_animation_swtich_on);
        mIsOn = true;
        // The listener fires on every call, even if the switch was already on.
        if (mListener != null) {
            mListener.onSwtich(mIsOn);
        }
    }

    public void off() {
        FrameLayout.LayoutParams lp = (LayoutParams) mSwitch.getLayoutParams();
        int switchHeight = mSwitch.getHeight();
        int rootHeight = getHeight();
        // The thumb sits at the bottom in the off state. For example, a root 80 high with a thumb
        // 40 high gives a margin of 40. Before layout, both heights are 0, and onSizeChanged
        // places the thumb once the root has its height.
        lp.topMargin = rootHeight - switchHeight;
        mSwitch.setLayoutParams(lp);
        mSwitch.setImageResource(R.drawable.button_animation_swtich_off);
        mIsOn = false;
        if (mListener != null) {
            mListener.onSwtich(mIsOn);
        }
    }

    public boolean isOn() {
        return mIsOn;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This runs before the children are laid out, so the thumb's measured height is used and
        // the new margin takes effect in the same layout.
        if (!mIsOn) {
            FrameLayout.LayoutParams lp = (LayoutParams) mSwitch.getLayoutParams();
            lp.topMargin = h - mSwitch.getMeasuredHeight();
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.yy_switch, this);

        setBackgroundResource(R.drawable.background_yy_switch);

        // Tapping the view with id text_on turns the switch off, and tapping text_off turns it on.
        TextView onTV = (TextView) findViewById(R.id.text_on);
        onTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                off();
            }
        });

        TextView offTV = (TextView) findViewById(R.id.text_off);
        offTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                on();
            }
        });

        mSwitch = (ImageView) findViewById(R.id.swtich);
        mSwitch.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // Raw screen Y is used because the thumb itself moves. The target margin is
                // clamped between 0 and the free space: a root 80 high with a thumb 40 high gives
                // maxMargin 40, and DOWN at rawY 300 with margin 0 sets deltaY 300, so MOVE to 325
                // gives margin 25.
                final int rawY = (int) event.getRawY();
                int height = view.getHeight();
                final int rootHeight = getHeight();
                final int maxMargin = rootHeight - height;
                final int topMargin = Math.min(Math.max(rawY - deltaY, 0), maxMargin);
                FrameLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    deltaY = rawY - lp.topMargin;
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting past half the free space, 25 > 20 in the example, settles off; at or
                    // above the midpoint it settles on.
                    if (topMargin > maxMargin / 2) {
                        off();
                    } else {
                        on();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, only the image previews the state; mIsOn and the listener
                    // change only on ACTION_UP.
                    if (topMargin > maxMargin / 2) {
                        mSwitch.setImageResource(R.drawable.button_animation_swtich_off);
                    } else {
                        mSwitch.setImageResource(R.drawable.button_animation_swtich_on);
                    }
                    lp.topMargin = topMargin;
                    view.setLayoutParams(lp);
                    invalidate();
                }
                // Consuming every event keeps the gesture's MOVE and UP events coming to this
                // listener.
                return true;
            }
        });
    }
}
