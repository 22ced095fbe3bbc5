/*
 * Plays the animated smileys in its text. After each setText, it finds the ImageSpans of the text
 * as shown whose drawables are AnimationDrawables, makes this view their callback and starts them.
 * invalidateDrawable and verifyDrawable then accept those drawables, which are neither the
 * background nor compound drawables, so each new frame redraws the view. Apart from that, the view
 * holds a list of tags that callers add and read back.
 */
package com.duowan.pad.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.duowan.pad.base.smile.ImageClickSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that plays the animated smileys of its text and keeps the places of its image and
 * voice markers.
 */
public class AnimationTextView extends TextView {

    /**
     * Handed out as the same list, so callers share it. setText does not clear it, so tags from
     * earlier texts stay.
     */
    private final List<ImageClickSpan.ImageClickSpanTag> mTags = new ArrayList<ImageClickSpan.ImageClickSpanTag>();

    public AnimationTextView(Context context) {
        super(context);
    }

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addImageMsgSpanTag(ImageClickSpan.ImageClickSpanTag tag) {
        mTags.add(tag);
    }

    public List<ImageClickSpan.ImageClickSpanTag> getImageMsgSpanTags() {
        return mTags;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Reads the text back because TextView may store it wrapped for the buffer type, and the
        // spans to start are on the stored copy.
        CharSequence shown = getText();
        if (shown instanceof Spanned) {
            Spanned sp = (Spanned) shown;
            for (ImageSpan span : sp.getSpans(0, sp.length(), ImageSpan.class)) {
                Drawable d = span.getDrawable();
                if (d instanceof AnimationDrawable) {
                    // Without this callback, frame changes would not reach this view and the
                    // smiley would stay on its first frame.
                    d.setCallback(this);
                    ((AnimationDrawable) d).start();
                }
            }
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            // Redraws the whole view because the span's place in the text layout is not known
            // here.
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // View's scheduleDrawable and unscheduleDrawable check this, so returning false would drop
        // the frame timing of the spans' animations.
        return who instanceof AnimationDrawable || super.verifyDrawable(who);
    }
}
