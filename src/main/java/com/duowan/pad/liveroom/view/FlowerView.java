/*
 * Animates flower bitmaps on a transparent SurfaceView placed above the window. sendFlower queues
 * flowers, and a render thread started in surfaceCreated redraws every queued flower each 41 ms
 * until surfaceDestroyed. Each flower flies from its start point to a shared spin point over 20
 * frames and waits there until 18 flowers have arrived. The group then rises and spins for 15
 * frames and sinks while shrinking and fading for 60 more before removal. The flower lists are
 * shared between callers and the render thread; additions and clears lock mSurfaceHolder, the lock
 * the thread holds while drawing.
 */
package com.duowan.pad.liveroom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.duowan.ark.util.DensityUtil;
import com.duowan.pad.R;

import java.util.ArrayList;
import java.util.Iterator;

public class FlowerView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    /**
     * Cap on flowers alive at once; sendFlower ignores calls beyond it.
     */
    private static final int MAX_FLOWER_COUNT = 36;
    private static final int FLOWER_DP = 40;
    private static final int TIME_IN_FRAME = 41; //  24fps

    private static final int FIRST_ANIMATION_FRAMES_COUNT = 20;
    private static final int SECOUND_ANIMATION_FRAMES_COUNT = 15;
    private static final int THIRD_ANIMATION_FRAMES_COUNT = 60;
    /**
     * Slots in one ring: indexes cycle 0..17, each 20 degrees apart, and this many flowers must
     * gather before a group moves on.
     */
    private static final int FLOWER_COUNT = 18;

    private static final float MAX_ALPHA = 0.75f;
    private static final float MIN_ALPHA = 0.2f;
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 1.0f;

    private SurfaceHolder mSurfaceHolder;
    private Thread mThread;
    private int mCurrentFlowerIndex = 0;
    private Paint mPaint;
    /**
     * Spin point of the previous call; a call with a different point first discards every flower
     * still animating, including those waiting to gather.
     */
    private float mLastSpinX = -1;
    private float mLastSpinY = -1;
    private ArrayList<Flower> mFlowers = new ArrayList<Flower>();
    private ArrayList<Flower> mReadyFlowers = new ArrayList<Flower>();
    private Bitmap mFlower;
    private int mFlowerWidth;
    private int mFlowerHeight;

    private boolean mRunning = false;

    public FlowerView(Context context) {
        super(context);
        init();
    }

    public FlowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public synchronized void sendFlower(float startX, float startY,
            float spinX, float spinY) {
        if (spinX != mLastSpinX || spinY != mLastSpinY) {
            clearFlowers();
        }

        mLastSpinX = spinX;
        mLastSpinY = spinY;

        if (mFlowers.size() < MAX_FLOWER_COUNT) {
            Flower flower = new Flower();
            flower.flowerIndex = mCurrentFlowerIndex;
            flower.frameIndex = 0;
            flower.startX = startX;
            flower.startY = startY;
            flower.spinX = spinX;
            flower.spinY = spinY;
            synchronized (mSurfaceHolder) {
                mFlowers.add(flower);
            }
            mCurrentFlowerIndex++;

            // Wraps the slot index so the next flower starts a new ring.
            if (mCurrentFlowerIndex == FLOWER_COUNT) {
                mCurrentFlowerIndex = 0;
            }
        }
    }

    public void clearFlowers() {
        synchronized (mSurfaceHolder) {
            mReadyFlowers.clear();
            mFlowers.clear();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder hoder) {
        // Ends the loop after its current pass; the thread is not joined.
        mRunning = false;
        clearFlowers();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
            int format, int w, int h) {
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        long diffTime;
        long endTime;

        while (mRunning) {

            // Holding the lock keeps sendFlower and clearFlowers from changing the lists
            // mid-frame; nothing is drawn while no flowers exist.
            synchronized (mSurfaceHolder) {
                if (mFlowers.size() > 0) {
                    Canvas canvas = mSurfaceHolder.lockCanvas();
                    drawFlower(canvas);
                    try {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException exception) {
                        exception.printStackTrace();
                    }
                }
            }

            endTime = System.currentTimeMillis();
            // Sleeps out the rest of the 41 ms frame: a 15 ms pass sleeps 26 ms, and a pass over
            // 41 ms starts the next frame at once.
            diffTime = endTime - startTime;

            // 帧间隔不足时休眠剩余时间
            if (diffTime <= TIME_IN_FRAME) {
                try {
                    Thread.sleep(TIME_IN_FRAME - diffTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Thread.yield();
            }
            startTime = System.currentTimeMillis();
        }

    }

    private void init() {
        // Draws the surface above the window and makes it translucent, so only the flowers cover
        // what lies beneath.
        setZOrderOnTop(true);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        mFlower = BitmapFactory.decodeResource(getResources(), R.drawable.icon_flower);
        // Each flower is drawn as a square 40 dp box before scaling.
        mFlowerHeight = mFlowerWidth = DensityUtil.dip2px(getContext(), FLOWER_DP);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    private void drawFlower(Canvas canvas) {
        if (canvas == null)
            return;

        // Wipes the previous frame to transparent, because every frame redraws all flowers.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        ArrayList<Flower> removeFlowers = new ArrayList<Flower>();

        Iterator<Flower> iter = mFlowers.iterator();
        while (iter.hasNext()) {
            Flower flower = iter.next();

            int flowerIndex = flower.flowerIndex;
            int frameIndex = flower.frameIndex;
            float startX = flower.startX;
            float startY = flower.startY;
            float spinX = flower.spinX;
            float spinY = flower.spinY;

            float x = 0;
            float y = 0;
            float py = 0;
            float scale = 1.0f;
            // Base angle of the flower's ring slot: index 3 gives -60 degrees.
            float degrees = -(flowerIndex * 360.0f / FLOWER_COUNT);
            float alpha = MAX_ALPHA;
            // Height of the rise, five flower sizes.
            float maxTranslate = mFlowerHeight * 5.0f;

            if (frameIndex < FIRST_ANIMATION_FRAMES_COUNT) { //1st
                float time = frameIndex;
                float maxTime = FIRST_ANIMATION_FRAMES_COUNT;
                float percent = time / maxTime;

                float maxTranslateX = spinX - startX;
                float maxTranslateY = spinY - startY;
                float maxRotate = -0.0f;

                // Phase one moves in a straight line and turns from 0 to the base angle; at frame
                // 10 a slot-3 flower is halfway along at -30 degrees.
                x = startX + maxTranslateX * percent;
                y = startY + maxTranslateY * percent;
                degrees = (degrees + maxRotate) * percent;
            } else if (frameIndex >= FIRST_ANIMATION_FRAMES_COUNT
                    && frameIndex < (FIRST_ANIMATION_FRAMES_COUNT + SECOUND_ANIMATION_FRAMES_COUNT)) {
                //2nd
                float time = frameIndex - FIRST_ANIMATION_FRAMES_COUNT;
                float maxTime = SECOUND_ANIMATION_FRAMES_COUNT;
                float percent = time / maxTime;

                float maxRotate = -720.0f;

                x = spinX;
                // Phase two begins at frame 20 with percent 0, so a waiting flower sits at the
                // spin point. It then rises by up to maxTranslate while making two more full
                // turns.
                y = spinY - maxTranslate * percent;
                degrees = degrees + maxRotate * percent;
            } else {
                //3rd
                float time = frameIndex - FIRST_ANIMATION_FRAMES_COUNT
                        - SECOUND_ANIMATION_FRAMES_COUNT;
                float maxTime = THIRD_ANIMATION_FRAMES_COUNT;
                float percent = time / maxTime;

                x = spinX;
                y = spinY - maxTranslate;
                // Phase three draws from the raised point while py carries it back down, scale
                // goes from 1 to 0.3 and alpha from 0.75 to 0.2; percent reaches 1 at frame 95.
                py = maxTranslate * percent;
                scale = MAX_SCALE - (MAX_SCALE - MIN_SCALE) * percent;
                degrees = degrees + 0;
                alpha = MAX_ALPHA - (MAX_ALPHA - MIN_ALPHA) * percent;
            }

            int maxFrame = FIRST_ANIMATION_FRAMES_COUNT
                    + SECOUND_ANIMATION_FRAMES_COUNT
                    + THIRD_ANIMATION_FRAMES_COUNT;

            // A flower stops counting at frame 20 until 18 are ready, then each ready one advances
            // together, so a ring leaves the spin point as one group.
            if (frameIndex == FIRST_ANIMATION_FRAMES_COUNT) {
                if (!mReadyFlowers.contains(flower))
                    mReadyFlowers.add(flower);
                if (mReadyFlowers.size() == FLOWER_COUNT) {
                    Iterator<Flower> iter2 = mReadyFlowers.iterator();
                    while (iter2.hasNext()) {
                        iter2.next().frameIndex++;
                    }
                    mReadyFlowers.clear();
                }
            } else if (frameIndex == maxFrame) {
                // The last frame, 95, is drawn one final time before the flower is dropped.
                removeFlowers.add(flower);
            } else {
                flower.frameIndex++;
            }

            drawFlower(canvas, x, y, degrees, scale, alpha, py);
        }

        // Removal waits until the loop ends, since removing from mFlowers while iterating it would
        // throw ConcurrentModificationException.
        iter = removeFlowers.iterator();
        while (iter.hasNext()) {
            mFlowers.remove(iter.next());
        }
        removeFlowers.clear();
    }

    private void drawFlower(Canvas canvas, float x, float y,
            float degrees, float scale, float alpha, float py) {
        // Maps the 0..1 alpha to 0..255: 0.75 gives 191.
        mPaint.setAlpha((int) (255 * alpha));
        float width = mFlowerWidth * scale;
        float height = mFlowerHeight * scale;
        float centerX = x + width / 2.0f;
        float centerY = y + height / 2.0f;
        // Rotates about the centre of the scaled box, ignoring py, and draws. A further turn of
        // 360 - degrees makes a full turn, restoring the canvas for the next flower.
        canvas.rotate(degrees, centerX, centerY);
        RectF rf = new RectF(x, y + py, x + width, y + py + height);
        canvas.drawBitmap(mFlower, null, rf, mPaint);
        canvas.rotate(360.0f - degrees, centerX, centerY);
    }

    /**
     * frameIndex runs 0..95 across the three phases; flowerIndex picks the ring slot.
     */
    private class Flower {
        public int flowerIndex;
        public int frameIndex;
        public float startX;
        public float startY;
        public float spinX;
        public float spinY;
    }
}
