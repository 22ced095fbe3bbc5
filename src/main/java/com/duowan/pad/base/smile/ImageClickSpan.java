package com.duowan.pad.base.smile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.duowan.pad.Im.richtext.ClickableImageSpan;
import com.duowan.pad.ui.widget.AnimationTextView;

/**
 * An image in a message that reacts to a tap, for the url it stands for. The text view that shows
 * it keeps an ImageClickSpanTag per marker, so a span can be swapped for another one with the
 * same url (while it downloads, plays, ...).
 */
public abstract class ImageClickSpan extends ClickableImageSpan {

    protected String url;
    /** The span first put at this marker: it keeps the state of the download or play. */
    private ImageClickSpan first = this;

    public ImageClickSpan(Context context, int resourceId, int verticalAlignment) {
        super(bounded(context.getResources().getDrawable(resourceId)));
    }

    public ImageClickSpan(Bitmap b, int verticalAlignment) {
        super(bounded(new BitmapDrawable(b)));
    }

    /** Another span with the drawable and url of span, for one more marker of that url. */
    private ImageClickSpan(ImageClickSpan span) {
        super(span.getDrawable());
        url = span.url;
    }

    private static Drawable bounded(Drawable d) {
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Puts newSpan in the place of the span of each marker of textView that holds url; a span
     * stands at one place only, so each marker after the first gets a copy of newSpan. Taps on
     * newSpan or a copy go to the span first put at its marker, whose state the caller goes on
     * setting.
     */
    protected static void replaceImageMsgSpan(AnimationTextView textView, final ImageClickSpan newSpan, String url) {
        newSpan.url = url;
        CharSequence text = textView.getText();
        Spannable sp = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        for (ImageClickSpanTag tag : textView.getImageMsgSpanTags()) {
            if (url != null && url.equals(tag.url) && tag.end <= sp.length()) {
                ImageClickSpan span = sp.getSpanStart(newSpan) < 0 ? newSpan : new ImageClickSpan(newSpan) {
                    @Override
                    public void onClick(View view) {
                        newSpan.onClick(view);
                    }
                };
                for (ImageClickSpan old : sp.getSpans(tag.start, tag.end, ImageClickSpan.class)) {
                    if (sp.getSpanStart(old) == tag.start) {
                        span.first = old.first;
                        sp.removeSpan(old);
                    }
                }
                sp.setSpan(span, tag.start, tag.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(sp);
    }

    /** Where a marker stands in the text, and its url. */
    public static class ImageClickSpanTag {
        public int start;
        public int end;
        public String url;
    }

    /**
     * Link movement that also hands a tap on a ClickableImageSpan to the span.
     */
    public static class ClickableMovementMethod extends LinkMovementMethod {

        private static ClickableMovementMethod sInstance;

        public static ClickableMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new ClickableMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                if (layout != null) {
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    ClickableImageSpan[] spans = buffer.getSpans(off, off, ClickableImageSpan.class);
                    if (spans.length > 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            ClickableImageSpan span = spans[0];
                            if (span instanceof ImageClickSpan) {
                                span = ((ImageClickSpan) span).first;
                            }
                            span.onClick(widget);
                        }
                        return true;
                    }
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
