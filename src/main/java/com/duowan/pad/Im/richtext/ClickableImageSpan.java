package com.duowan.pad.Im.richtext;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * For click ImageSpan.
 *
 */
public abstract class ClickableImageSpan extends ImageSpan {
    /**
     * Subclasses handle taps through onClick, because ImageSpan itself has no click handling.
     */
    public ClickableImageSpan(Drawable d) {
        super(d);
    }

    /**
     * Callback when image is clicked.
     */
    abstract public void onClick(View view);
}
