/*
 * Adds a custom night drawable state to a TextView so state-list drawables can switch looks; the
 * flag is read from XML or set by setNightPattern, each followed by refreshDrawableState.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.duowan.pad.R;

public class ChannelToolButton extends TextView {
    private static final int[] STATE_NIGHT = {R.attr.nightPattern};
    private boolean nightPattern = false;

    public ChannelToolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChannelToolButton);
        nightPattern = a.getBoolean(R.styleable.ChannelToolButton_nightPattern, false);
        a.recycle();
        refreshDrawableState();
    }

    public void setNightPattern(boolean night) {
        nightPattern = night;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the night state can be merged in without overflowing the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (nightPattern) {
            mergeDrawableStates(drawableState, STATE_NIGHT);
        }
        return drawableState;
    }
}
