/*
 * Passes a camera preview through a GPU filter on a dedicated looper thread, shows the filtered
 * picture on a caller-supplied SurfaceTexture, and keeps a YUV copy of a frame for callers to
 * poll. handleSurfaceTextureAvailable starts the thread and queues the display surface. The thread
 * then builds the camera texture and filter, and posts the camera's new preview texture to the
 * caller's handler, which restarts the preview there. Each camera frame is drawn at the output
 * size, read back, converted to YUV and drawn to the display. All state is static, so every
 * instance shares one thread and one camera.
 */
package com.duowan.mobile.gpuimage.adapter;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import yy.co.cyberagent.android.gpuimage.GPUImageFilter;
import yy.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import yy.co.cyberagent.android.gpuimage.Rotation;

/**
 * Manages long-term GPU operations. Packages the information into a Message and sends it to the
 * GPU thread, which then passes the data to the GPUImage Library. Must init thread firstly
 * 
 */
public class DoublescreenRender {
    private static final String TAG = "OffscreenRender";
    /**
     * Non-null from startRenderThread until release has joined the thread; after that, the next
     * handleSurfaceTextureAvailable starts a new thread.
     */
    private static RenderThread mRenderThread = null;
    private static int mPreviewWitdh;
    private static int mPreviewHeight;
    private static Camera mCamera = null;
    private static Handler mCallerThreadHandler;
    private static Rotation mRotation;
    /**
     * Output size in pixels, 480x320 by default. setOutPicParm replaces it with the requested size
     * swapped, and these values size both the RGBA readback buffer and the YUV buffer.
     */
    private static int mOutWitdh = 480;
    private static int mOutHeight = 320;

    /**
     * @param h must prepared looper handler,because surface will callback on this thread
     * @param cam
     */
    public DoublescreenRender(Handler h,Camera cam) {
        // Only writes static fields, so a second instance replaces the handler and camera used by
        // the first.
        mCallerThreadHandler = h;
        mCamera = cam;
    }

    
    public void handleSurfaceTextureAvailable(SurfaceTexture sf, int width, int height) {
        // Blocks until the render thread's handler exists, then queues the display surface; the GL
        // setup itself happens later on the render thread.
        startRenderThread();
        mRenderThread.getHandler().handleSurfaceTextureAvailable(sf, width, height);
    }
    
    public boolean getPreviewData(byte[] data) {
        if (mRenderThread != null) {
            return mRenderThread.getPreviewData(data);
        }
        return false;
    }

    private void startRenderThread() {
        if (mRenderThread == null) {
            mRenderThread = new RenderThread();
            mRenderThread.setName("Offscreen render");
            mRenderThread.start();
            // Needed because the handler is created inside run(); without this wait, getHandler()
            // could return null to the caller.
            mRenderThread.waitUntilReady();
        }
    }

    public static void onGPUTextureSurfaceAvaliable(final SurfaceTexture sf) {
        // Invoked on the render thread but posted to the caller's handler, so the camera is
        // reconfigured on that thread. The preview is stopped and detached before the new texture
        // is attached. The work is skipped if release cleared mRenderThread before the runnable
        // ran.
        mCallerThreadHandler.post(new Runnable() {
            public void run() {
                if (mRenderThread != null) {
                    mCamera.stopPreview();
                    try {
                        mCamera.setPreviewTexture(null);
                        mCamera.setPreviewTexture(sf);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mCamera.startPreview();
                }
            }
        });
    }
    
    public void setParm(GPUImageFilter filter, int value) {
        if (mRenderThread != null) {
            mRenderThread.getHandler().setParm(filter, value);
        }
    }

    /**
     * Runnable that runs on a private thread, used to do all of the setup/config work.
     */
    private static class RenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
        /**
         * Volatile because it is written on the render thread and read by callers after
         * waitUntilReady.
         */
        private volatile RenderHandler mHandler;

        private Object mStartLock = new Object();

        private boolean mReady = false;

        private int mCameraTextureID;

        private OffscreenSurface mOffscreenSurface;

        private WindowSurface mPreviewTextureWindow;

        // in pixels
        private int surfaceWidth, surfaceHeight;

        private EglCore mEglCore;

        private RectSpirit2d mFullScreen;
        private GPUImageRendererWraper mRender;

        private SurfaceTexture mCameraTexture = null;
        private Object mPreviewDataLock = new Object();

        /**
         * Handshake flag guarded by mPreviewDataLock. frameAvailable converts a frame only while
         * the flag is false and then sets it; getPreviewData copies the data and clears it. A
         * caller therefore gets each converted frame at most once, and frames that arrive before
         * the caller reads are not converted.
         */
        private boolean mRecodeDataUpdate = false;

        private boolean mShutdown = false;

        private boolean mRecordingEnabled = false;

        private SurfaceTexture mTextureViewSurfaceTexture;

        private File mOutputFile;

        private ByteBuffer mYUVBuffer;

        /**
         * The rotation passed is always ROTATION_90. Only the first boolean flag differs: it is
         * true whenever mRotation is not ROTATION_90, which covers the back camera (ROTATION_270)
         * and a null rotation before setOutPicParm has run.
         */
        public void createRender(int textureID) {
            GPUImageFilter sf = new GPUImageSharpenFilter(2.0f);
            mRender = new GPUImageRendererWraper(sf, textureID);
            if (mRotation == Rotation.ROTATION_90) {
                mRender.setRotation(Rotation.ROTATION_90, false, false);
            } else {
                mRender.setRotation(Rotation.ROTATION_90, true, false);
            }
        }

        ByteBuffer pixelBuf;

        @Override
        public void run() {
            // Looper.prepare must come before RenderHandler is created so the handler binds to
            // this thread. loop() blocks until shutdown quits it, and then the GL objects are
            // released before the EGL core they belong to.
            Looper.prepare();
            mHandler = new RenderHandler(this);
            mEglCore = new EglCore(null);
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify(); 
            }

            Looper.loop();
            Log.d(TAG, "looper quit");
            releaseGl();
            mEglCore.release();

            synchronized (mStartLock) {
                mReady = false;
            }
        }

        /**
         * Interruptions are swallowed and the wait resumes, so this returns only after run() has
         * set mReady.
         */
        public void waitUntilReady() {
            synchronized (mStartLock) {
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException ie) { /* not expected */
                    }
                }
            }
        }

        /**
         * Runs on the render thread when MSG_SHUTDOWN arrives. mShutdown makes frameAvailable,
         * setParm and startRecord do nothing from then on, and quitting the looper lets run()
         * continue to its cleanup.
         */
        private void shutdown() {
            Log.d(TAG, "shutdown");
            mShutdown = true;
            Looper.myLooper().quit();
        }

        /**
         * Called from caller threads. Copies the whole YUV array, so data must hold
         * mOutWitdh*mOutHeight*3/2 bytes (230400 for 480x320). A shorter array raises an
         * exception, which is caught, logged and reported as false. Also returns false before the
         * first frame, or when no frame has been converted since the last read.
         */
        public boolean getPreviewData(byte[] data) {
            synchronized (mPreviewDataLock) {
                try {
                    if (mYUVBuffer == null) {
                        return false;
                    }
                    if (mRecodeDataUpdate) {
                        System.arraycopy(mYUVBuffer.array(), 0, data, 0, mYUVBuffer.array().length);
                        mRecodeDataUpdate = false;
                        return true;
                    }
                } catch (Throwable e) {
                    Log.e("doublerender", "getPreviewData exception");
                }

                return false;
            }
        }

        public RenderHandler getHandler() {
            return mHandler;
        }

        /**
         * Handles MSG_SURFACE_AVAIL. The display window is made current first, because the
         * textures and programs created next need a current EGL context.
         */
        private void surfaceChanged(int width, int height,SurfaceTexture sft) {
            Log.d(TAG, "surfaceChanged " + width + "x" + height);
            surfaceWidth = width;
            surfaceHeight = height;
            mPreviewTextureWindow = new WindowSurface(mEglCore, sft);
            mPreviewTextureWindow.makeCurrent();
            doStartCameraAndReadyOffscreen();
        }

        private void doStartCameraAndReadyOffscreen() {
            // Order matters: the OES texture must exist before the renderer and the camera
            // SurfaceTexture that wrap it. The readback buffer holds width*height*4 bytes, for
            // example 480*320*4 = 614400. The frame listener is attached only after the hand-off
            // to the caller's handler has been posted.
            mFullScreen = new RectSpirit2d(RectSpirit2d.ProgramType.TEXTURE_2D);
            mCameraTextureID = GlUtil.createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            createRender(mCameraTextureID);
            mCameraTexture = new SurfaceTexture(mCameraTextureID);

            pixelBuf = ByteBuffer.allocateDirect(mOutWitdh * mOutHeight * 4); 
            pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
            mRender.setImageSize(mPreviewWitdh,mPreviewHeight);
            mRender.onSurfaceChanged(mOutWitdh, mOutHeight);
            onGPUTextureSurfaceAvaliable(mCameraTexture);

            mCameraTexture.setOnFrameAvailableListener(this);
        }

        /**
         * Releases most of the GL resources we currently hold. Does not release EglCore.
         */
        private void releaseGl() {
            GlUtil.checkGlError("releaseGl start");

            if (mPreviewTextureWindow != null) {
                mPreviewTextureWindow.release();
                mPreviewTextureWindow = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mCameraTexture != null) {
                mCameraTexture.release();
                mCameraTexture = null;
            }

            int[] values = new int[1];

            if (mCameraTextureID > 0) {
                values[0] = mCameraTextureID;
                GLES20.glDeleteTextures(1, values, 0);
                // Resetting the id to -1 makes the check above false, so a later release does not
                // delete the texture again.
                mCameraTextureID = -1;
            }

            if (mFullScreen != null) {
                mFullScreen.release(false);
                mFullScreen = null;
            }

            GlUtil.checkGlError("releaseGl done");
            pixelBuf = null;
            mEglCore.makeNothingCurrent();
        }

        /**
         * Swaps the renderer's filter on the render thread. This is ignored after shutdown, and
         * also before the first surface has created mRender.
         */
        private void setParm(GPUImageFilter filter, int value) {
            if (!mShutdown && mRender != null) {
                mRender.setFilter(filter);
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Only queues a message, so drawing happens in frameAvailable through the render
            // thread's handler. The fixed value 1000 travels through the message unchanged.
            mHandler.sendFrameAvailable(1 * 1000);
        }

        private void startRecord(int enable, File file) {
            if (!mShutdown) {
                mOutputFile = file;
                if (enable == 1) {
                    mRecordingEnabled = true;
                } else {
                    mRecordingEnabled = false;

                }
            }
        }

        /**
         * Two passes per frame. First, the renderer draws the camera image at the output size and
         * glReadPixels copies it into pixelBuf as RGBA. Then the default framebuffer is bound, and
         * the renderer's last texture is drawn at the display size and swapped to the window.
         * updateTexImage comes first so the newest camera image is latched into the OES texture.
         */
        private void frameAvailable(long time) {
            if (!mShutdown) {
                mCameraTexture.updateTexImage();
                // draw camera texture to offscreen then
                GLES20.glViewport(0, 0, mOutWitdh, mOutHeight);
                mRender.onDrawFrame();
                GLES20.glReadPixels(0, 0, mOutWitdh, mOutHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
                synchronized (mPreviewDataLock) {
                    if (mYUVBuffer == null) {
                        // Allocated once, on the first frame, as a heap buffer of 1.5 bytes per
                        // pixel (480*320*3/2 = 230400), so that its array() can be filled and
                        // copied.
                        mYUVBuffer = ByteBuffer.allocate(mOutWitdh * mOutHeight * 3 / 2);
                    }
                    if (mRecodeDataUpdate == false) {
                        RBGAtoYUV(pixelBuf.array(), mOutWitdh, mOutHeight, mYUVBuffer.array());
                        mRecodeDataUpdate = true;
                    }
                }     
                // draw offscreen texture to display
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GlUtil.checkGlError("draw start");
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                mFullScreen.drawFrame(mRender.getLastTextureID(), GlUtil.IDENTITY_MATRIX);
                mPreviewTextureWindow.swapBuffers();
            }
        }

    }

    public static native void RBGAtoYUV(byte[] rgba, int width, int height, byte[] yuv);
    
    public void setPrevPicSize(int width, int height) {
        // Camera preview size, passed to the renderer as its image size when the surface arrives.
        mPreviewWitdh = width;
        mPreviewHeight = height;
    }

    public void setOutPicParm(int w, int h, boolean forntCam) {
        // Stores w and h swapped: setOutPicParm(640, 480, true) gives an output 480 wide and 640
        // high with ROTATION_90, while the back camera gets ROTATION_270. The values are read when
        // the surface arrives, so this must be called before then.
        mOutWitdh = h;
        mOutHeight = w;
        if (forntCam) {
            mRotation = Rotation.ROTATION_90;
        } else {
            mRotation = Rotation.ROTATION_270;
        }
    }

    public void startRecored(int enable, File file) {
        // On the render thread this only records the file and sets recording on when enable is 1,
        // off otherwise.
        mRenderThread.getHandler().startRecord(enable, file);
    }

    public void release() {
        if (mRenderThread != null) {
            // Queues the shutdown and then waits for the render thread to finish its GL cleanup.
            // The field is cleared only after the join.
            mRenderThread.getHandler().sendShutdown();
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRenderThread = null;
            
        }

    }

    /**
     * Handler for RenderThread. Used for messages sent from the UI thread to the render thread.
     * <p>
     * The object is created on the render thread, and the various "send" methods are called from the UI thread.
     */
    private static class RenderHandler extends Handler {

        /**
         * For MSG_SURFACE_AVAIL, arg1, arg2 and obj carry width, height and surface; for
         * MSG_SET_PARM they carry value and filter; for MSG_START_REC, enable and file.
         */
        private static final int MSG_START_REC = 5;
        private static final int MSG_SHUTDOWN = 4;
        private static final int MSG_START_CAM = 3;
        private static final int MSG_DO_FRAME = 2;
        private static final int MSG_SURFACE_AVAIL = 0;
        private static final int MSG_SET_PARM = 1;
        /**
         * Held weakly so a pending message does not keep the thread object alive; if the thread
         * has been collected, messages are dropped with a warning.
         */
        private WeakReference<RenderThread> mWeakRenderThread;

        /**
         * Call from render thread.
         */
        public RenderHandler(RenderThread rt) {
            mWeakRenderThread = new WeakReference<RenderThread>(rt);
        }

        /**
         * Sends the "surface available" message with the surface texture and its size.
         * <p>
         * Call from UI thread.
         */
        public void handleSurfaceTextureAvailable(SurfaceTexture holder, int width, int height) {
            sendMessage(obtainMessage(MSG_SURFACE_AVAIL, width, height, holder));
        }

        /**
         * Sends the filter to apply.
         * <p>
         * Call from UI thread.
         */
        public void setParm(GPUImageFilter filter, int value) {
            sendMessage(obtainMessage(MSG_SET_PARM, value, 0, filter));
        }

        /**
         * Sends the "do frame" message, which will call frameAvailable().
         */
        public void sendFrameAvailable(long frameTimeNanos) {
            // Splits the 64-bit value into two ints: for 1000, the high word is 0 and the low word
            // is 1000.
            sendMessage(obtainMessage(MSG_DO_FRAME, (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
        }

        /**
         * Sends the "start camera" message.
         */
        public void handleCameraOpen(Camera ca) {
            sendMessage(obtainMessage(MSG_START_CAM, ca));
        }

        /**
         * Sends the "shutdown" message, which tells the render thread to halt.
         * <p>
         * Call from UI thread.
         */
        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        public void startRecord(int enable, File file) {
            sendMessage(obtainMessage(MSG_START_REC, enable, 0, file));

        }

        @Override // runs on RenderThread
        public void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread renderThread = mWeakRenderThread.get();
            if (renderThread == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }
            switch (what) {
            case MSG_SURFACE_AVAIL:
                renderThread.surfaceChanged(msg.arg1, msg.arg2,(SurfaceTexture) msg.obj);
                break;
            case MSG_DO_FRAME:
                // Rebuilds the long. Masking arg2 stops a negative low word from sign-extending
                // over the high bits; for example, arg2 = -1 becomes 0xffffffff rather than -1.
                long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                renderThread.frameAvailable(timestamp);
                break;
            case MSG_SET_PARM:
                renderThread.setParm((GPUImageFilter) msg.obj, msg.arg1);
                break;
            case MSG_START_REC:
                renderThread.startRecord(msg.arg1, (File) msg.obj);
                break;
            case MSG_SHUTDOWN:
                renderThread.shutdown();
                break;
            default:
                throw new RuntimeException("unknown message " + what);
            }
        }
    }
}
