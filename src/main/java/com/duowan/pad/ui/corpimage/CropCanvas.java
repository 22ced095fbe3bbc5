/*
 * An ImageView that stretches its bitmap over its whole bounds (FIT_XY) and draws a red stroked
 * square over it as the crop selection. Each touch event moves the square so that its centre
 * follows the finger, and the square is kept inside the view. getCropBitmap scales the square from
 * view coordinates back to bitmap pixels and cuts that region out of the copy stored by
 * setSrcBitmap. setAreaSize rebuilds the square at its top-left start position, so a call to it
 * discards any earlier drag.
 */
package com.duowan.pad.ui.corpimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropCanvas extends ImageView {

    private static final String TAG = "CropCanvas";
    private RectF chooseArea = null;
    private Paint paint = null;
    private Bitmap srcBmp = null;

    private int areaLeft = 10;
    private int areaTop = 10;
    /**
     * The side length is the left offset plus the size, so the defaults give 10 + 250 = 260 pixels
     * per side.
     */
    private int areaWidth = areaLeft + 250;
    private int areaHeight = areaTop + 250;
    private int halfAreaW = 0;
    private int halfAreaH = 0;
    private int intrinsicWidth;
    private int intrinsicHeight;
    private int areaSize = 0;

    public CropCanvas(Context context) {
        super(context);
        init();
    }

    public CropCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        halfAreaW = areaWidth / 2;
        halfAreaH = areaHeight / 2;

        // With the defaults the square spans (10,10) to (270,270). Its width, areaWidth, also
        // feeds the half sizes used to centre it under touches.
        chooseArea = new RectF(areaLeft, areaTop, areaLeft + areaWidth, areaTop + areaHeight);
        paint = new Paint();
        paint.setColor(0xffff0000);
        paint.setStyle(Paint.Style.STROKE);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float curX = event.getX();
        float curY = event.getY();

        // The two subtractions cancel chooseArea.left, which leaves left = curX - halfAreaW. For
        // example, a touch at x=300 with a half width of 130 gives left 170 and right 430.
        float moveX = (chooseArea.left - curX) + halfAreaW;
        float moveY = (chooseArea.top - curY) + halfAreaH;

        float left = chooseArea.left - moveX;
        float top = chooseArea.top - moveY;

        float right = left + areaWidth;
        float bottom = top + areaHeight;

        if (left < 0) {
            left = 0;
            right = left + areaWidth;
        }

        if (top < 0) {
            top = 0;
            bottom = top + areaHeight;
        }

        // The right and bottom checks run after the left and top ones. If the view is narrower
        // than the square, the square ends up flush with the right or bottom edge.
        if (right >= this.getWidth()) {
            right = this.getWidth();
            left = right - areaWidth;
        }

        if (bottom >= this.getHeight()) {
            bottom = this.getHeight();
            top = bottom - areaHeight;
        }

        chooseArea.set(left, top, right, bottom);
        invalidate();
        // Consuming every event keeps the move events of a drag coming to this view.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(chooseArea, paint);
    }

    public void setSrcBitmap(Bitmap bitmap) {
        // Stores a mutable ARGB_8888 copy for display and cropping. The intrinsic sizes come from
        // the bitmap passed in and later serve as the mapping scale.
        srcBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        intrinsicWidth = bitmap.getWidth();
        intrinsicHeight = bitmap.getHeight();
        setImageBitmap(srcBmp);
    }

    public void setAreaSize(int size) {
        areaSize = size;
        areaWidth = areaLeft + areaSize;
        areaHeight = areaTop + areaSize;
        halfAreaW = areaWidth / 2;
        halfAreaH = areaHeight / 2;
        chooseArea = new RectF(areaLeft, areaTop, areaLeft + areaWidth, areaTop + areaHeight);
        invalidate();
    }

    /**
     * If the view has not been laid out or no bitmap has been set, this returns srcBmp unchanged,
     * which is null before setSrcBitmap. Otherwise each edge is scaled by the bitmap-to-view
     * ratio. For example, a 1000x500 bitmap in a 500x250 view gives a scale of 2, so a left edge
     * of 10 maps to 20.
     */
    public Bitmap getCropBitmap() {
        Bitmap bmp = null;
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0 && intrinsicHeight > 0 && intrinsicWidth > 0) {
            float scaleW = ((float) intrinsicWidth) / w;
            float scaleH = ((float) intrinsicHeight) / h;
            float left = scaleW * chooseArea.left;
            float right = scaleW * chooseArea.right;
            float top = scaleH * chooseArea.top;
            float bottom = scaleH * chooseArea.bottom;
            // A left edge past the bitmap's right side is pulled back 20 pixels inside it.
            if (left > intrinsicWidth) {
                left = intrinsicWidth - 20;
            }
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (right > intrinsicWidth) {
                right = intrinsicWidth;
            }
            if (bottom > intrinsicHeight) {
                bottom = intrinsicHeight;
            }

            int width = (int) (right - left);
            int height = (int) (bottom - top);
            if (width > intrinsicWidth) {
                width = intrinsicWidth;
            }
            if (height > intrinsicHeight) {
                height = intrinsicHeight;
            }
            bmp = Bitmap.createBitmap(srcBmp, (int) left, (int) top, width, height);
        } else {
            bmp = srcBmp;
        }
        return bmp;
    }
}
