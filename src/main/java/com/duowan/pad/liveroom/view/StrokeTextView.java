/*
 * Draws an outline behind TextView text by painting the text eight times in the stroke colour.
 * Each copy is shifted by the stroke size in a different direction, and TextView then draws the
 * normal text on top. init must run before setTextSize, because updateFont reads the paint that
 * init creates. Outlines appear only for stroke sizes 1 to 3.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class StrokeTextView extends TextView {
    private int mStrokeSize;
    private float mBigFontBottom;
    private float mBigFontHeight;
    private Paint mPaint;
    private String mText;

    public StrokeTextView(Context context) {
        super(context);
    }

    public void init(int strokeSize, int strokeColor) {
        mPaint = new Paint();
        mStrokeSize = strokeSize;
        mPaint.setColor(strokeColor);
        mPaint.setAntiAlias(true);
        updateFont();
    }

    private void updateFont() {
        mPaint.setTextSize(getTextSize());
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        mBigFontBottom = fm.bottom;
        mBigFontHeight = fm.bottom - fm.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStrokeSize > 0 && mStrokeSize < 4) {
            // mBigFontHeight - mBigFontBottom reduces to -top, the ascent above the baseline; top
            // padding and 1 px are added.
            float y = getPaddingTop() + mBigFontHeight - mBigFontBottom + 1;
            // Eight copies: straight up, straight down, and three each to the right and left at
            // up, level and down offsets.
            canvas.drawText(mText,             0, y - mStrokeSize, mPaint);
            canvas.drawText(mText,             0, y + mStrokeSize, mPaint);
            canvas.drawText(mText,   0 + mStrokeSize, y,           mPaint);
            canvas.drawText(mText,   0 + mStrokeSize, y + mStrokeSize, mPaint);
            canvas.drawText(mText,   0 + mStrokeSize, y - mStrokeSize, mPaint);
            canvas.drawText(mText,   0 - mStrokeSize, y,           mPaint);
            canvas.drawText(mText,   0 - mStrokeSize, y + mStrokeSize, mPaint);
            canvas.drawText(mText,   0 - mStrokeSize, y - mStrokeSize, mPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Keeps a plain string for the outline passes; null becomes empty.
        mText = text == null ? "" : text.toString();
        invalidate();
    }

    
    @Override
    public void setTextSize(float size) {
    	
    	super.setTextSize(size);
    	// Re-reads the font metrics so the outline baseline follows the new size.
    	updateFont();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mStrokeSize > 0 && mStrokeSize < 4) {
            // Widens by the stroke size so the right-shifted copies are not clipped.
            setMeasuredDimension(getMeasuredWidth() + mStrokeSize,
                    getMeasuredHeight());
        }
    }
}
