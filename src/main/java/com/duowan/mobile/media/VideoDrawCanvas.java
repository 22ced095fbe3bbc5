/*
 * A SurfaceView that paints up to two RGB_565 picture layers onto its surface: layer 1 when picId
 * is 1, and layer 0 for any other picId. Native code calls CreateByteBuffer to get a direct buffer
 * and bitmap for a layer, fills the buffer, then calls DrawCallBackFromJni, which sets source and
 * destination rectangles through getRendRect and hands off to DrawByteBuffer and DrawBitmap.
 * Surface callbacks record the surface size, publish the view and surface in MediaSDK static
 * fields, pass size changes to native code and notify an optional observer. Destroying the surface
 * recycles both layers, so drawing skips until buffers are created again.
 */
package com.duowan.mobile.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.duowan.mobile.utils.YLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDrawCanvas extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Receives the surface format and size, either from surfaceChanged or replayed through
     * querySurface.
     */
    public static interface OnSurfaceResult {
        public void onResult(int fmt, int w, int h);
    }

    /**
     * No-op observer, so mObserver can be called without a null check.
     */
    private static final OnSurfaceResult NONE = new OnSurfaceResult() {
        public void onResult(int fmt, int w, int h) {
        }
    };

    private int mFormat;
    private int mWidth;
    private int mHeight;
    /**
     * True only when surfaceChanged follows surfaceCreated; cleared when the surface is destroyed.
     */
    private boolean mSurfaceOK;
    /**
     * Set once any layer buffer is created and never cleared in this class; read through legacy().
     */
    private AtomicBoolean mLegacyDevice = new AtomicBoolean(false);
    /**
     * Layer 1 state: the bitmap, the buffer native code writes into, and the source and
     * destination rectangles. The fields ending in 0 hold the same for layer 0.
     */
    private Bitmap mBitmap = null;
    private ByteBuffer byteBuffer = null;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Bitmap mBitmap0 = null;
    private ByteBuffer byteBuffer0 = null;
    private Rect srcRect0 = new Rect();
    private Rect dstRect0 = new Rect();
    /**
     * Picture sizes from the last CreateBitmap call for each layer, used by getRendRect to reset
     * the source rectangle.
     */
    private int picW0 = 0;
    private int picH0 = 0;
    private int picW = 0;
    private int picH = 0;
    /**
     * Set by surfaceCreated so that surfaceChanged can tell whether the surface is live.
     */
    private boolean mIsCreated = false;

    public VideoDrawCanvas(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
    }

    public VideoDrawCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ******************************create bitmap function*********************************
    public Bitmap CreateBitmap(int picId, int width, int height) {
        // The source rectangle becomes the whole picture, and the size is kept for getRendRect.
        if (picId == 1) {
            srcRect.left = 0;
            srcRect.top = 0;
            srcRect.right = width;
            srcRect.bottom = height;

            picW = width;
            picH = height;
            // A null bitmap marks the first allocation for this layer, so the calling thread's
            // priority is raised only then; a failure to change priority is ignored.
            if (mBitmap == null) {
                // raise the priority of the rendering thread
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                } catch (Exception e) {
                }
            }

            try {
                YLog.debug(this, "dbg createBitmap width %d, height %d.",
                        width, height);
                // The old bitmap is recycled and cleared before allocating, so if createBitmap
                // throws, the method returns null rather than a recycled bitmap.
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                // RGB_565 uses 2 bytes per pixel, which matches the buffer size allocated in
                // CreateByteBuffer.
                mBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
            } catch (Throwable throwable) {
                YLog.error(this, "dbg createBitmap (w %d * h %d) error %s",
                        width, height, throwable);
            }
            return mBitmap;
        } else {
            srcRect0.left = 0;
            srcRect0.top = 0;
            srcRect0.right = width;
            srcRect0.bottom = height;

            picW0 = width;
            picH0 = height;

            if (mBitmap0 == null) {
                // raise the priority of the rendering thread
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                } catch (Exception e) {
                }
            }

            try {
                YLog.debug(this, "dbg createBitmap width %d, height %d.",
                        width, height);
                if (mBitmap0 != null) {
                    mBitmap0.recycle();
                    mBitmap0 = null;
                }
                mBitmap0 = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
            } catch (Throwable throwable) {
                YLog.error(this, "dbg createBitmap (w %d * h%d) error %s",
                        width, height, throwable);
            }
            return mBitmap0;
        }
    }

    public ByteBuffer CreateByteBuffer(int width, int height, int picId) {
        // For layer 1, a size of (-1, -1) releases the bitmap and buffer and returns null. Layer 0
        // has no such release path and always allocates.
        if (picId == 1) {
            if (width == -1 && height == -1) {

                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                mBitmap = null;
                byteBuffer = null;
            } else {

                // Marks that the buffer-copy drawing path is in use; legacy() reports this.
                mLegacyDevice.set(true);

                // CreateBitmap has already stored the bitmap in mBitmap, so this assignment keeps
                // the same reference.
                mBitmap = CreateBitmap(picId, width, height);

                byteBuffer = null;
                try {
                    YLog.debug(this,
                            "dbg CreateByteBuffer width %d, height %d.", width,
                            height);
                    // Two bytes per RGB_565 pixel, so 640 x 480 gives 614400 bytes. A direct
                    // buffer can be reached from native code through JNI. If allocation fails, the
                    // buffer stays null and DrawByteBuffer skips this layer.
                    byteBuffer = ByteBuffer.allocateDirect(width * height * 2);
                } catch (Throwable throwable) {
                    YLog.error(this,
                            "dbg CreateByteBuffer (w %d * h%d) error %s",
                            width, height, throwable);
                }
                return byteBuffer;
            }
        } else {
            mLegacyDevice.set(true);

            mBitmap0 = CreateBitmap(picId, width, height);

            byteBuffer0 = null;
            try {
                YLog.debug(this, "dbg CreateByteBuffer width %d, height %d.",
                        width, height);
                byteBuffer0 = ByteBuffer.allocateDirect(width * height * 2);
            } catch (Throwable throwable) {
                YLog.error(this, "dbg CreateByteBuffer (w %d * h%d) error %s",
                        width, height, throwable);
            }
            return byteBuffer0;
        }
        // Reached only after the layer 1 release case.
        return null;
    }

    public boolean legacy() {
        return mLegacyDevice.get();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ******************************create bitmap function*********************************

    private void getRendRect(int picId, int nVideoW, int nVideoH, int nRenL,
            int nRenT, int nRenR, int nRenB, int showModel) {
        // 初始化图片
        if (picId == 1) {
            // Every call first resets the source rectangle to the whole picture. With showModel 0
            // nothing else changes, so the picture is stretched over the destination rectangle as
            // given.
            srcRect.left = 0;
            srcRect.top = 0;
            srcRect.right = picW;
            srcRect.bottom = picH;
        } else {
            srcRect0.left = 0;
            srcRect0.top = 0;
            srcRect0.right = picW0;
            srcRect0.bottom = picH0;
        }

        if (showModel != 0) {
            // Mode 2 crops the source to the window's aspect ratio and leaves the destination as
            // it is. For example, a 640 x 480 picture in an 800 x 400 window has a ratio of 1.33,
            // below 2.0. So tmp = 640 / 2 = 320, and the source becomes rows 80 to 400 across the
            // full width, which is 640 x 320.
            if (showModel == 2) { // 达到最适比裁剪
                int w = nRenR - nRenL;
                int h = nRenB - nRenT;
                float videoRatio = nVideoW / (float) nVideoH;
                float windowRatio = w / (float) h;
                // A picture wider than the window keeps its full height and trims equal columns
                // from left and right.
                if (videoRatio >= windowRatio) {
                    float tmp = nVideoH * windowRatio;
                    nRenL = (int) (nVideoW - tmp) / 2;
                    nRenR = nVideoW - (int) (nVideoW - tmp) / 2;
                    nRenT = 0;
                    nRenB = nVideoH;
                } else {
                    float tmp = nVideoW / windowRatio;
                    nRenT = (int) (nVideoH - tmp) / 2;
                    nRenB = nVideoH - (int) (nVideoH - tmp) / 2;
                    nRenL = 0;
                    nRenR = nVideoW;
                }
                if (picId == 1) {
                    srcRect.left = nRenL;
                    srcRect.top = nRenT;
                    srcRect.right = nRenR;
                    srcRect.bottom = nRenB;
                } else {
                    srcRect0.left = nRenL;
                    srcRect0.top = nRenT;
                    srcRect0.right = nRenR;
                    srcRect0.bottom = nRenB;
                }
            } else { // 达到最适比填充全屏
                // Any other nonzero mode fits the whole picture inside the window, centred, by
                // shrinking the destination. For example, 640 x 480 into (0, 0, 800, 400) scales
                // to a width of (int)(640 * 400 / 480) = 533. Then (800 - 533) / 2 = 133 comes off
                // each side, giving (133, 0, 667, 400).
                int w = nRenR - nRenL;
                int h = nRenB - nRenT;
                float videoRatio = nVideoW / (float) nVideoH;
                float windowRatio = w / (float) h;
                // A picture wider than the window keeps the window width and moves the top and
                // bottom inward instead.
                if (videoRatio >= windowRatio) {
                    nRenT = nRenT
                            + (h - (int) ((float) nVideoH * w / nVideoW)) / 2;
                    nRenB = nRenB
                            - (h - (int) ((float) nVideoH * w / nVideoW)) / 2;
                } else {
                    nRenR = nRenR
                            - (w - (int) ((float) nVideoW * h / nVideoH)) / 2;
                    nRenL = nRenL
                            + (w - (int) ((float) nVideoW * h / nVideoH)) / 2;
                }

                if (picId == 1) {
                    dstRect.left = nRenL;
                    dstRect.top = nRenT;
                    dstRect.right = nRenR;
                    dstRect.bottom = nRenB;
                } else {
                    dstRect0.left = nRenL;
                    dstRect0.top = nRenT;
                    dstRect0.right = nRenR;
                    dstRect0.bottom = nRenB;
                }
            }
        }
    }

    // 根据bytes刷新图片
    public void DrawCallBackFromJni(int l, int t, int r, int b,
            int showModel, int picId) {
        // Layer 1 keeps only the requested height and is pinned to the bottom of the surface. With
        // mHeight 1280, t = 0 and b = 360, it spans rows 920 to 1280. Layer 0 uses the rectangle
        // as passed.
        if (picId == 1) {
            dstRect.left = l;
            dstRect.top = mHeight - (b - t);
            dstRect.right = r;
            dstRect.bottom = mHeight;

            // The destination fields are passed as window bounds, and fit mode writes the adjusted
            // rectangle back into them.
            getRendRect(picId, picW, picH, dstRect.left, dstRect.top,
                    dstRect.right, dstRect.bottom, showModel);
        } else {
            dstRect0.left = l;
            dstRect0.top = t;
            dstRect0.right = r;
            dstRect0.bottom = b;

            getRendRect(picId, picW0, picH0, dstRect0.left, dstRect0.top,
                    dstRect0.right, dstRect0.bottom, showModel);
        }

        DrawByteBuffer(picId);
    }

    // 根据byteBuffer刷新图片
    public void DrawByteBuffer(int picId) {
        if (picId == 1) {
            // Skips quietly until CreateByteBuffer has made both the buffer and the bitmap for
            // this layer.
            if (byteBuffer != null && mBitmap != null) {
                // Rewinding makes the copy start from the first pixel, whatever position earlier
                // access left the buffer at.
                byteBuffer.rewind();
                mBitmap.copyPixelsFromBuffer(byteBuffer);
                DrawBitmap(picId);
            }
        } else {
            if (byteBuffer0 != null && mBitmap0 != null) {
                byteBuffer0.rewind();
                mBitmap0.copyPixelsFromBuffer(byteBuffer0);
                DrawBitmap(picId);
            }
        }
    }

    /**
     * Compresses layer 1 at JPEG quality 100 into a file named after the current time. Write and
     * close errors are ignored, and nothing happens when there is no bitmap.
     */
    private void saveBitmapToJPEG(int width, int height) {

        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

        if (mBitmap != null) {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutStream);

            FileOutputStream fOutputStream = null;

            try {
                fOutputStream = new FileOutputStream(String.format(
                        "/sdcard/testdraw/render_%d.jpg",
                        System.currentTimeMillis()));
                fOutputStream.write(byteOutStream.toByteArray());
                fOutputStream.flush();

            } catch (FileNotFoundException e) {

            } catch (IOException e) {
            } finally {
                if (fOutputStream != null) {
                    try {
                        fOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public void DrawBitmap(int picId) {
        // The fields are read once into locals, so the null and recycled checks and the drawing
        // use the same objects.
        Bitmap bitmap = mBitmap;
        Bitmap bitmap0 = mBitmap0;
        // picId 1 needs a live layer 1 bitmap, and picId 0 needs a live layer 0 bitmap. Any other
        // picId skips both checks.
        if ((picId != 1 || (null != bitmap && !bitmap.isRecycled()))
                && (picId != 0 || (null != bitmap0 && !bitmap0.isRecycled()))) {
            try {
                Canvas canvas = getHolder().lockCanvas();
                if (null != canvas) {
                    try {
                        // Each frame clears to opaque black and redraws both layers, layer 0
                        // first, so layer 1 is on top where they overlap.
                        canvas.drawColor(0xFF000000);
                        if (bitmap0 != null)
                            canvas.drawBitmap(bitmap0, srcRect0, dstRect0, null);

                        if (bitmap != null)
                            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                    } finally {
                        // The canvas is posted in finally, so a drawing error cannot leave the
                        // surface locked.
                        getHolder().unlockCanvasAndPost(canvas);
                    }

                }
            } catch (Throwable e) {
                // Errors from locking or drawing are logged, and that frame is dropped.
                YLog.error(this, e);
            }
        }
    }

    public void querySurface() {
        YLog.info(this, "query surface, OK=%B", mSurfaceOK);
        // Replays the last recorded surface details, but only while the surface is usable.
        if (mSurfaceOK) {
            mObserver.onResult(mFormat, mWidth, mHeight);
        }
    }

    private OnSurfaceResult mObserver = NONE;

    public VideoDrawCanvas setObserver(OnSurfaceResult obs) {
        // Passing null restores the no-op observer.
        mObserver = obs == null ? NONE : obs;
        return this;
    }

    /**
     * Built during construction, after the superclass constructor has set the context.
     */
    Point[] sizes = makeSizes();

    private Point[] makeSizes() {
        Point sz = ScreenSizeUtil.screenSize(getContext());
        // The first size keeps the screen width with a 4:3 height, so a 720 x 1280 screen gives
        // (720, 540). The second swaps the screen sides, giving (1280, 720).
        Point similiar = new Point(sz.x, sz.x * 240 / 320);
        YLog.debug(this, "sz1: (%d x %d), sz2: (%d x %d)", sz.x, sz.y,
                similiar.x, similiar.y);
        return new Point[] { similiar, new Point(sz.y, sz.x) };
    }

    private static boolean near(Point sz1, Point sz2) {
        // True when the two points are closer than a tenth of sz2's length. For example, (700,
        // 540) and (720, 540) are 20 apart, and 200 < 900.
        return Math.hypot(sz1.x - sz2.x, sz1.y - sz2.y) * 10 < Math.hypot(
                sz2.x, sz2.y);
    }

    private static Point size(int w, int h) {
        return new Point(w, h);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        YLog.info(this, "media_sdk:surface changed: fmt=%d, w=%d, h=%d", format,
                width, height);
        YLog.info(this, "surfaceChanged : surface holder %s, surfaceview %s",
                holder, this);
        // mSurfaceOK becomes true only if surfaceCreated ran before this call.
        if (mIsCreated) {
            mSurfaceOK = true;
        }
        mFormat = format;
        mWidth = width;
        mHeight = height;
        // Publishes this view and its Surface in MediaSDK static fields.
        MediaSDK.videoSurfaceView = this;
        MediaSDK.videoSurface = holder.getSurface();
        try {
            // Passes the new size to native code. If the native method is not bound, both
            // libraries are loaded and the call is retried once; a second UnsatisfiedLinkError
            // propagates out of this callback.
            surfaceChanged(width, height);
        } catch (UnsatisfiedLinkError err) {
            YLog.info(this, err.toString());
            System.loadLibrary("yycommonlib");
            System.loadLibrary("medialibrary");
            surfaceChanged(width, height);
            YLog.info(this, "VideoDrawCanvas::Reload mediaLibrary done");
        }
        // The observer is told of every change, even while mSurfaceOK is false.
        mObserver.onResult(format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        YLog.info(this, "media_sdk:surface created");
        YLog.info(this, "surfaceCreated :surface holder %s, surfaceview %s",
                holder, this);
        mIsCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        YLog.info(this, "media_sdk:surface destroyed");
        // The size (-1, -1) tells native code the surface is gone; it is sent before the MediaSDK
        // fields are cleared.
        surfaceChanged(-1, -1);
        MediaSDK.videoSurface = null;
        MediaSDK.videoSurfaceView = null;
        // Both layers are released and reset, so the draw methods skip until CreateByteBuffer runs
        // again.
        if (mBitmap != null)
            mBitmap.recycle();
        mBitmap = null;
        byteBuffer = null;
        if (mBitmap0 != null)
            mBitmap0.recycle();
        mBitmap0 = null;
        byteBuffer0 = null;
        mSurfaceOK = false;
        mIsCreated = false;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ******************************Native function*********************************
    private native void surfaceChanged(int width, int height);

}
