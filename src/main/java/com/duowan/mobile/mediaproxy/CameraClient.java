/*
 * Captures camera preview frames and feeds them, at a fixed rate, to a native encoder behind a
 * handle made in the constructor. startCamera opens and configures a camera and creates a
 * VideoPreview, and that view's surface callback starts the preview, a Timer running
 * PreviewPushTask and a thread running VideoEncodeRun. In CPU mode, onPreviewFrame swaps the
 * newest NV21 frame into mPreviewBuf; in GPU mode, a DoublescreenRender supplies the frames.
 * PreviewPushTask copies the current frame into a pooled buffer and queues it, and VideoEncodeRun
 * takes it and calls PushData. Nothing is queued until startVideoEncoder sets mIsEncoderStarted,
 * and the three lock objects guard the preview buffer, the renderer and camera teardown.
 */
package com.duowan.mobile.mediaproxy;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.duowan.mobile.gpuimage.adapter.DoublescreenRender;
import com.duowan.mobile.media.utils.MaxFrameRateWhiteList;
import com.duowan.mobile.utils.ByteArrayPool;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import yy.co.cyberagent.android.gpuimage.GPUImageFilter;

public class CameraClient implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

	/**
	 * Defaults used until startCamera overrides width, height and rate; kPreferFrameRate is also
	 * the target in selectPreferredFrameRate.
	 */
	private final int kPreferVideoWidth = 320;
	private final int kPreferVideoHeight = 240;
	private final int kPreferFrameRate = 10;

	private Context mContext = null;

	
	/**
	 * Handler that the status listener callbacks are posted to, except onPreviewStopped, which
	 * stopCamera calls directly.
	 */
	private Handler mCallerThreadHandler = null;

	/**
	 * One unit of work for the encoder thread; a null data field is the exit marker that
	 * pushExitMsg queues.
	 */
	static class VideoRawFrame{
		public byte [] data;
		public long pts;
	}

	/**
	 * Handle returned by native Initialize and passed back to PushData and Uninitialize.
	 */
	private long mCameraCtx = 0;
	private int mCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;

	private Camera mCamera = null;
	private VideoPreview mPreview = null;
	private boolean mCanTorch = false;
	private boolean mTorchOn = false;

	private boolean mIsEncoderStarted = false;

	/**
	 * Capture size; the open methods replace it with the preview size the camera actually
	 * supports, so it can differ from what startCamera was given.
	 */
	private int mVideoWidth = kPreferVideoWidth;
	private int mVideoHeight = kPreferVideoHeight;
	private int mFrameRate = kPreferFrameRate;

	//the rotation of preview image, in the clockwise direction.
	private int mFrameRotation = 90;

	/**
	 * Rotation passed to PushData in CPU mode; setRotateAngle derives it from mFrameRotation and
	 * the camera facing.
	 */
	private int mRotateAngle = 90;

	/**
	 * Newest CPU-mode frame and its tick time, written by onPreviewFrame on the camera callback
	 * and read by PreviewPushTask on the timer thread; the array swap and copy are guarded by
	 * mBufPushLock.
	 */
	byte [] mPreviewBuf = null;
	long mPreviewTs = 0;
	final Object mBufPushLock = new Object();

	private SurfaceTexture mTextureviewSurfaceTexture;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	/**
	 * Output size for GPU mode; startCamera sets it to the requested size, and unlike
	 * mVideoWidth/mVideoHeight it is not updated when the camera picks another preview size.
	 */
	private int mVidEncoderWitdh;
	private int mPVidEncoderHeight;
	/**
	 * Preview size the camera actually chose, given to DoublescreenRender as its input picture
	 * size.
	 */
	private int mPreviewWitdh;
	private int mPreviewHeight;

	VideoEncodeRun veRun;
	/**
	 * Queue between PreviewPushTask (producer) and VideoEncodeRun (consumer); it is recreated with
	 * each new encoder thread, and an older consumer keeps its own queue reference.
	 */
	LinkedBlockingQueue<VideoRawFrame> sqframe = null;

	/**
	 * Pool of five NV21 buffers whose size must match the frames copied in, so it is rebuilt when
	 * the mode or size changes. Example: 320x240 at 12 bits per pixel is 320*240*12/8 = 115200
	 * bytes.
	 */
	ByteArrayPool framePool = null;

	private DoublescreenRender offRender = null;
	private boolean mGpuImageRender = false;

	/**
	 * mGpuRenderSwitchLock guards offRender; mCameraReleasLock serializes stopping, reconfiguring
	 * and releasing mCamera. switchRender takes the camera lock before the render lock.
	 */
	final Object mGpuRenderSwitchLock = new Object();
	final Object mCameraReleasLock    = new Object();
	
	/**
	 * True only while startCamera has left a non-null camera; stopCamera clears it.
	 */
	AtomicBoolean mIsCameraStarted = new AtomicBoolean(false);
	
	private CameraStatusListener statusListener = null;

	/**
	 * Callbacks reporting preview and recording state; all but onPreviewStopped are delivered
	 * through the caller's handler.
	 */
	public interface CameraStatusListener {
		void onPreviewCreated(VideoPreview view);
		void onPreviewStartSuccess();
		void onPreviewStartFailed();
		void onPreviewStopped();
		void onOpenCameraFailed();
		void onVideoRecordStarted();
		void onVideoRecordStopped();
	}


	/**
	 * Switches between feeding the encoder from raw preview callbacks and from the GPU renderer.
	 * It stops preview, the timer and the encoder thread, rebuilds the frame pool for the new
	 * frame size, and sets up or tears down offRender. It then starts a fresh timer and encoder
	 * thread. It does nothing if the mode is unchanged.
	 */
	public void switchRender(boolean gpuimage){     // Switch video camera capture enginer
		if (mGpuImageRender != gpuimage) {

			mGpuImageRender = gpuimage;
			mGpuImageRender = gpuimage;
			if (mGpuImageRender) {
				// GPU frames come out at the encoder size, so pool buffers are sized from
				// mVidEncoderWitdh x mPVidEncoderHeight.
				framePool = new ByteArrayPool(5, mVidEncoderWitdh
						* mPVidEncoderHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);


				synchronized (mCameraReleasLock) {

					if (mCamera != null) {

						mCamera.stopPreview();

						try {
							// Detaches the view's texture from the camera before the renderer is
							// attached.
							mCamera.setPreviewTexture(null);
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (mTim != null) {
							mTim.cancel();
							mPreviewPushTask.cancel();

							mTim = null;
						}
						if (veRun != null) {
							// Ends the old consumer thread, which wakes on the queued marker and
							// leaves its loop.
							veRun.pushExitMsg();
						}
					}
					synchronized (mGpuRenderSwitchLock) {

						if (offRender == null) {
							offRender = new DoublescreenRender(
									mCallerThreadHandler, mCamera);
							offRender.setPrevPicSize(mPreviewWitdh, mPreviewHeight);

							offRender.setOutPicParm(
									mVidEncoderWitdh,
									mPVidEncoderHeight,
									!(mCameraType != Camera.CameraInfo.CAMERA_FACING_FRONT)
							);
							// The renderer gets the surface saved by onSurfaceTextureAvailable,
							// which is null before that callback or after
							// onSurfaceTextureDestroyed.
							offRender.handleSurfaceTextureAvailable(
									mTextureviewSurfaceTexture, mSurfaceWidth, mSurfaceHeight);
						}
					}
				}
			} else {

				// Back in CPU mode, buffers are sized for the raw preview frame.
				framePool = new ByteArrayPool(5, mVideoHeight * mVideoWidth
						* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);

				synchronized (mCameraReleasLock) {
					if (mCamera != null) {

						mCamera.stopPreview();

						try {
							mCamera.setPreviewTexture(null);
						} catch (IOException e) {
							e.printStackTrace();
						}


						if (mTim != null) {
							mTim.cancel();
							mPreviewPushTask.cancel();
							mTim = null;
						}
						if (veRun != null) {
							veRun.pushExitMsg();
						}


						synchronized (mGpuRenderSwitchLock) {
							if (offRender != null) {
								offRender.release();
								offRender = null;
							}
						}

						try {
							// Reattaches preview to the view's surface and restarts raw callbacks
							// with one new buffer; onPreviewFrame supplies a second buffer on its
							// first call.
							mCamera.setPreviewTexture(mTextureviewSurfaceTexture);
						} catch (IOException e) {
							e.printStackTrace();
						}
						mCamera.startPreview();

						mCamera.setPreviewCallbackWithBuffer(this);
						mCamera.addCallbackBuffer(new byte[mVideoHeight
								* mVideoWidth
								* ImageFormat.getBitsPerPixel(ImageFormat.NV21)
								/ 8]);

					}
				}
			}

			// A new queue, consumer and timer start whether or not a camera existed. The period is
			// 1000/mFrameRate ms truncated, e.g. 100 ms at 10 fps or 66 ms at 15 fps.
			sqframe = new LinkedBlockingQueue<VideoRawFrame>();

			veRun = new VideoEncodeRun(sqframe, mRotateAngle);
			Thread timerThread = new Thread(veRun);
			mTim = new Timer();

			mPreviewPushTask = new PreviewPushTask();
			mTim.schedule(mPreviewPushTask, 0,
					(long) (1000.0 / mFrameRate));
			timerThread.start();

		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mPreview.setSurfaceSize(width, height);
		// The view gets the rotated size, so at 90 or 270 degrees width and height are swapped.
		mPreview.setPicSize(getDstWidth(), getDstHeight());
		mPreview.adjustScale();
		try {
			// Must run before VideoEncodeRun is built, because the constructor captures the angle.
			setRotateAngle();

			sqframe = new LinkedBlockingQueue<VideoRawFrame>();
			veRun = new VideoEncodeRun(sqframe, mRotateAngle);
			Thread veThread = new Thread(veRun);

			mTextureviewSurfaceTexture = surface;
			mSurfaceWidth = width;
			mSurfaceHeight = height;

			if (!mGpuImageRender) {
				mCamera.setPreviewTexture(surface);
				mCamera.startPreview();

				mCamera.setPreviewCallbackWithBuffer(this);

				// Only one buffer is queued here; onPreviewFrame adds a second on its first call,
				// and from then on two buffers circulate between the camera and mPreviewBuf.
				mCamera.addCallbackBuffer(new byte[mVideoHeight * mVideoWidth
						* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
			} else {
				synchronized (mGpuRenderSwitchLock) {
					// Only creates a renderer if switchRender has not already made one.
					if (offRender == null) {
						framePool = new ByteArrayPool(
								5,
								mVidEncoderWitdh
										* mPVidEncoderHeight
										* ImageFormat
												.getBitsPerPixel(ImageFormat.NV21) / 8);

						offRender = new DoublescreenRender(mCallerThreadHandler,
								mCamera);
						offRender.setPrevPicSize(mPreviewWitdh, mPreviewHeight);

						offRender.setOutPicParm(
								mVidEncoderWitdh,
								mPVidEncoderHeight,
								!(mCameraType != Camera.CameraInfo.CAMERA_FACING_FRONT));
						offRender.handleSurfaceTextureAvailable(surface, width, height);
					}
				}
			}

			// time start
			mTim = new Timer();

			mPreviewPushTask = new PreviewPushTask();
			mTim.schedule(mPreviewPushTask, 0,
					(long) (1000.0 / mFrameRate));
			veThread.start();

			// Posted so the listener runs on the caller's thread.
			mCallerThreadHandler.post(new Runnable() {
				public void run() {
					if (statusListener != null) {
						statusListener.onPreviewStartSuccess();
					}
				}
			});
		} catch (Exception e) {
			YLog.error(this, e.getMessage());

			mCallerThreadHandler.post(new Runnable() {
				public void run() {
					if (statusListener != null) {
						statusListener.onPreviewStartFailed();
					}
				}
			});
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Only rescales the view; the camera and encoder keep running.
		mPreview.adjustScale();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (mCameraReleasLock) {
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				if (mTim != null) {
					mTim.cancel();
					mPreviewPushTask.cancel();
					mTim = null;
				}

				if (veRun != null) {
					veRun.pushExitMsg();
				}
			}
		}

		synchronized (mGpuRenderSwitchLock) {
			if (mGpuImageRender && offRender != null) {
				offRender.release();
				offRender = null;
			}
		}
		mTextureviewSurfaceTexture = null;

		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * Consumer thread: it blocks on the queue, hands each frame to native PushData with
	 * mode-dependent size, rotation and mirror flag, and returns the buffer to the pool. It exits
	 * on the null-data marker or once isExit is set.
	 */
	class VideoEncodeRun implements Runnable {

		/**
		 * Set by pushExitMsg and checked after each take, so once it is set, frames still queued
		 * are dropped instead of pushed.
		 */
		boolean isExit = false;
		public VideoEncodeRun(LinkedBlockingQueue<VideoRawFrame> qframe,
				int rotateAngle) {

			this.qframe = qframe;
			this.rotateAngle = rotateAngle;

		}

		/**
		 * Wakes a consumer blocked in take by queuing a frame with null data; the queue is
		 * unbounded, so put does not block.
		 */
		public void pushExitMsg() {
			isExit = true;
			VideoRawFrame vr = new VideoRawFrame();
			vr.data = null;
			try {
				qframe.put(vr);
			} catch (Throwable e) {
				YLog.error(CameraClient.this, e);
			}
		}

		LinkedBlockingQueue<VideoRawFrame> qframe = null;
		int rotateAngle;

		@Override
		public void run() {
			while (true) {
				try {
					VideoRawFrame vr = qframe.take();
					if (isExit || vr.data == null) {
						break;
					}
					int res = 0;

					// GPU frames are passed at the encoder size with rotation 0 and mirroring on;
					// CPU frames are passed at the preview size with rotateAngle and no mirroring.
					if (mGpuImageRender) {
						res = PushData(mCameraCtx, vr.data, vr.data.length, vr.pts,
								mVidEncoderWitdh, mPVidEncoderHeight, 0, true);
					} else {
						res = PushData(mCameraCtx, vr.data, vr.data.length, vr.pts,
								mVideoWidth, mVideoHeight, rotateAngle, false);
					}

					if (res != 0) {
						YLog.error(CameraClient.this, "Push video data failed!");
					}

					// Only buffers matching the current pool size are returned. After a mode
					// switch rebuilds the pool at another size, e.g. 115200 against 460800 bytes
					// for 320x240 against 640x480, stale buffers are left to the garbage
					// collector.
					if (framePool.getBufSize() == vr.data.length) {
						framePool.ReturnByteArray(vr.data);
					}

				} catch (Throwable e) {
					YLog.error(CameraClient.this, e);
				}
			}

		}

	}

	Timer mTim;
	PreviewPushTask mPreviewPushTask;

	/**
	 * Timer task that samples the newest frame at the target rate, copies it into a pooled buffer
	 * and queues it for the encoder. In CPU mode a tick that sees no new timestamp queues nothing,
	 * and in GPU mode each successful read is queued.
	 */
	class PreviewPushTask extends TimerTask {

		/**
		 * Timestamp of the last CPU frame queued; a tick whose mPreviewTs equals it has found no
		 * new frame.
		 */
		long prevPts = 0;
		public PreviewPushTask() {
			
		}

		public void run() {
			// Nothing is queued until startVideoEncoder sets the flag; CPU mode also waits for the
			// first preview frame.
			if (!mIsEncoderStarted
					|| (!mGpuImageRender && (mPreviewBuf == null || prevPts == mPreviewTs))) {
				return;
			}

			VideoRawFrame vr = new VideoRawFrame();
			
			// Returns null when no pool buffer is free; the tick is then skipped and logged.
			byte[] data = framePool.BorrowByteArray();
			if (data == null) {
				YLog.error(CameraClient.this, "Can't BorrowByteArray");
			} else {
				if (!mGpuImageRender) {
					prevPts = mPreviewTs;
					vr.pts = mPreviewTs;
					
					synchronized (mBufPushLock) {
						// The lock stops onPreviewFrame from handing mPreviewBuf back to the
						// camera while it is being copied.
						System.arraycopy(mPreviewBuf, 0, data, 0, mPreviewBuf.length);
					}
				} else {
					boolean dataValid;
					synchronized (mGpuRenderSwitchLock) {
						if (offRender == null) {
							framePool.ReturnByteArray(data);
							return;
						}
						// In GPU mode the timestamp is taken when the frame is read, under the
						// render lock so offRender cannot be released in between.
						mPreviewTs = ChannelSession.getTickCountLong();
						dataValid = offRender.getPreviewData(data);
					}
					// On an invalid read the buffer goes back to the pool and this tick is
					// skipped.
					if (!dataValid)
					{
						framePool.ReturnByteArray(data);
						return;
					}
					vr.pts = mPreviewTs;
				}
				
				vr.data = data;
				try {
					sqframe.put(vr);
				} catch (Throwable e) {
					YLog.error(CameraClient.this, e);
					// If put fails, the buffer goes back to the pool.
					framePool.ReturnByteArray(data);
				}
			}
		}
	}

	/**
	 * Frees only the native context; the camera itself is released in stopCamera.
	 */
	public void release() {
		Uninitialize(mCameraCtx);
		YLog.debug(this, "YCamera released.");
	}

	/**
	 * Creates the native context, sized by CPU count, before any camera is opened;
	 * enableGPUProcess sets the initial render mode.
	 */
	public CameraClient(Context c, Handler handler, boolean enableGPUProcess) {
		mGpuImageRender = enableGPUProcess;
		mContext = c;
		mCallerThreadHandler = handler;

		int cpuCount = Runtime.getRuntime().availableProcessors();
		YLog.debug(this, "CPU number %d", cpuCount);
		
		mCameraCtx = Initialize(cpuCount);
		YLog.debug(this, "YCamera created, context %d.", mCameraCtx);
	}

	public void setStatusListener(CameraStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	/**
	 * Width of the frame as displayed; width and height swap at 90 or 270 degrees, so 320x240 at
	 * rotation 90 is 240 wide.
	 */
	public int getDstWidth() {

		if (mFrameRotation == 90 || mFrameRotation == 270) {
			return mVideoHeight;
		}

		return mVideoWidth;
	}

	public int getDstHeight() {

		if (mFrameRotation == 90 || mFrameRotation == 270) {
			return mVideoWidth;
		}

		return mVideoHeight;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data != null && camera == mCamera) {
			synchronized(mBufPushLock) {
				// On the first call, allocates the second buffer that will circulate with the
				// camera's.
				if (mPreviewBuf == null) {
					mPreviewBuf = new byte[mVideoHeight
					                       * mVideoWidth
					                       * ImageFormat.getBitsPerPixel(ImageFormat.NV21)
					                       / 8];
				}
				camera.addCallbackBuffer(mPreviewBuf);
				mPreviewBuf = data;
				// The timestamp lets PreviewPushTask tell new frames from ones it has already
				// queued.
				mPreviewTs = ChannelSession.getTickCountLong();
			}
		}
	}

	/**
	 * Combines the sensor orientation of the first camera with this facing and the screen
	 * rotation, stores the result in mFrameRotation and applies it. Example: a back camera at 90
	 * on a screen at 0 gives 90; a front camera at 270 gives (270+0)%360 = 270, then (360-270)%360
	 * = 90.
	 */
	public void setCameraDisplayOrientation(int cameraType, Camera camera) {
		int orientation = 0;
		// If no camera has this facing, orientation stays 0.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraType) {
				orientation = info.orientation;
				break;
			}
		}

		WindowManager windowsMrg = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowsMrg.getDefaultDisplay().getRotation();
		int degree = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degree = 0; break;
		case Surface.ROTATION_90: degree = 90; break;
		case Surface.ROTATION_180: degree = 180; break;
		case Surface.ROTATION_270: degree = 270; break;
		}
		    
		int result;
		if(cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT){
			result = (orientation + degree) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {
			result = (orientation - degree + 360) % 360;
		}

		mFrameRotation = result;
		YLog.info(this, "camera type: %d orientation: %d, ui degrees: %d", cameraType, orientation, degree);
		camera.setDisplayOrientation(result);
	}
	
	public boolean isTorchOn() {
		return mTorchOn;
	}
	
	public boolean isCameraStarted() {
		return mIsCameraStarted.get();
	}
	
	/**
	 * Records the requested format, stops any running timer and encoder thread, opens the chosen
	 * camera, resets the frame buffer and pool, and creates the preview view whose surface
	 * callbacks then start capture. If the camera fails to open, it logs and returns with
	 * mIsCameraStarted false.
	 */
	private void startCamera(int cameraType, int width, int height, int frameRate) {
		mCameraType = cameraType;
		mVideoWidth = width;
		mVideoHeight = height;

		mVidEncoderWitdh = width;
		mPVidEncoderHeight = height;
		mFrameRate = frameRate;

		YLog.info(this, "Start camera, type %d width %d height %d framerate %d, rotation %d",
				mCameraType, mVideoWidth, mVideoHeight, mFrameRate, mFrameRotation);

		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
		}

		if (mTim != null) {
			mTim.cancel();
			mPreviewPushTask.cancel();

			mTim = null;
		}

		if (veRun != null) {
			veRun.pushExitMsg();
		}

		// Any type other than back is treated as front.
		if (mCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
			openRearCamera();
		} else {
			openFrontCamera();
		}
		
		mIsCameraStarted.set(mCamera != null);

		if (mCamera == null) {
			YLog.error(this, "Camera create failed!");
			return;
		}

		mPreviewBuf = null;
		// Sized from mVideoWidth/mVideoHeight after the open methods replaced them with the actual
		// preview size.
		framePool = new ByteArrayPool(5, mVideoHeight * mVideoWidth
				* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);

		mPreview = new VideoPreview(mContext);
		mPreview.setSurfaceTextureListener(this);
		
		mCallerThreadHandler.post(new Runnable() {
			public void run() {
				if (statusListener != null) {
					statusListener.onPreviewCreated(mPreview);
				}
			}
		});
	}

	/**
	 * Releases the renderer, then, under the camera lock, stops preview, releases the camera and
	 * stops the timer and encoder thread. onPreviewStopped is called directly on this thread, not
	 * posted.
	 */
	private void stopCamera() {
		if (mCamera != null) {
			synchronized (mGpuRenderSwitchLock) {
				if (mGpuImageRender && offRender != null) {
					offRender.release();
					offRender = null;
				}
			}

			YLog.debug(this, "Stop camera");
			if (Build.VERSION.SDK_INT > 8) {
				try {
					// reconnect is tried on API levels above 8 before release; a failure is only
					// logged.
					mCamera.reconnect();
				} catch (IOException e) {
					YLog.error(this, e.getMessage());
				}
			}

			synchronized (mCameraReleasLock) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);

				mCamera.release();
				mCamera = null;

				if (mTim != null) {
					mTim.cancel();
					mPreviewPushTask.cancel();

					mTim = null;
				}

				if (veRun != null) {
					veRun.pushExitMsg();
				}
				
				
			}
			
			mIsCameraStarted.set(false);
			if (statusListener != null) {
				statusListener.onPreviewStopped();
			}

		}

	}

	/**
	 * Lets PreviewPushTask start queuing frames; the flag is set either way, but the started
	 * callback is posted only when a camera exists.
	 */
	private void startVideoEncoder() {
		mIsEncoderStarted = true;
		if (mCamera != null) {
			mCallerThreadHandler.post(new Runnable() {
				public void run() {
					if (statusListener != null) {
						statusListener.onVideoRecordStarted();
					}
				}
			});
		}
	}

	/**
	 * The stopped callback fires only when the flag actually changes from true to false.
	 */
	private void stopVideoEncoder() {
		if (mIsEncoderStarted) {
			mIsEncoderStarted = false;
			mCallerThreadHandler.post(new Runnable() {
				public void run() {
					if (statusListener != null) {
						statusListener.onVideoRecordStopped();
					}
				}
			});
		}
	}

	/**
	 * Reads the flash mode from the camera parameters instead of returning mTorchOn.
	 */
	public boolean getTorch() {
		boolean isOn = false;
		if (mCanTorch && mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			String mode = p.getFlashMode();
			isOn = Camera.Parameters.FLASH_MODE_TORCH.equalsIgnoreCase(mode);
		}
		return isOn;
	}

	/**
	 * Returns false, changing nothing, when no camera is open or it has no torch mode.
	 */
	public boolean setTorch(boolean on) {
		if (mCanTorch && mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(p);
			mTorchOn = on;

			return true;
		}

		return false;
	}

	/**
	 * Ignored in CPU mode or while no renderer exists.
	 */
	public void setGPUImageFilter(GPUImageFilter filter) {
		if (mGpuImageRender) {
			synchronized (mGpuRenderSwitchLock) {
				if (offRender != null) {
					offRender.setParm(filter, 0);
				}
			}
		}

	}
	
	/**
	 * Opens the first back-facing camera and configures it: preview size nearest the request,
	 * highest fps range, NV21, continuous video focus and stabilization when supported, then
	 * display orientation. When the whitelist forces the fps floor to the maximum and setup
	 * throws, it retries once with the normal range. A failure without that retry releases the
	 * camera and posts onOpenCameraFailed.
	 */
	private void openRearCamera() {
		if (mCamera != null) {
			if (Build.VERSION.SDK_INT> 8) {
				try {
					mCamera.reconnect();
				} catch (Exception e) {
					YLog.error(this, e.getMessage());
				}
			}
			
			mCamera.release();
			mCamera = null;
		}
		
		// index into the fps range used as the minimum preview fps; 1 forces the max fps
		int minFpsIndex = 0;
		if (MaxFrameRateWhiteList.isBackCameraForceMaxFrameRateSupported()) {
			minFpsIndex = 1;
		}
		
		do {
			try {
				mCamera = Camera.open();
				Camera.Parameters cameraParams = mCamera.getParameters();
				
				mCanTorch = supportTorch(cameraParams);
				
				Camera.Size cameraSize = selectPreferredSize(cameraParams, mVideoWidth, mVideoHeight);
				mVideoWidth = cameraSize.width;
				mVideoHeight = cameraSize.height;
				mPreviewWitdh = cameraSize.width;
				mPreviewHeight = cameraSize.height;
				cameraParams.setPreviewSize(cameraSize.width, cameraSize.height);
				
				int[] fpsRange = getMaxFrameRateRange(cameraParams);
				if (fpsRange != null) {
					// With minFpsIndex 1 the range becomes [max, max], e.g. [30000, 30000] instead
					// of [15000, 30000].
					cameraParams.setPreviewFpsRange(fpsRange[minFpsIndex], fpsRange[1]);
				}
				
				cameraParams.setPreviewFormat(ImageFormat.NV21);
				if (cameraParams.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					cameraParams
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
						&& cameraParams.isVideoStabilizationSupported()) {
					cameraParams.setVideoStabilization(true);
				}
				
				mCamera.setParameters(cameraParams);
				
				setCameraDisplayOrientation(mCameraType, mCamera);
				
				YLog.info(this, "open back camera, width: " + mVideoWidth + ", height: " + mVideoHeight + ", framerate: " + mFrameRate);
				return;
			} catch (Exception e) {
				YLog.error(this, e.getMessage());
				
				if (mCamera != null) {
					if (Build.VERSION.SDK_INT > 8) {
						try {
							mCamera.reconnect();
						} catch (Exception err) {
							YLog.error(this, err.getMessage());
						}
					}
					
					mCamera.release();
					mCamera = null;
				}
				
				// This retry runs at most once, since minFpsIndex is now 0.
				if (minFpsIndex == 1) {
					minFpsIndex = 0;
					YLog.info(this, "cannot use max preview fps");
					continue;
				}
				
				mCallerThreadHandler.post(new Runnable() {
					public void run() {
						if (statusListener != null) {
							statusListener.onOpenCameraFailed();
						}
					}
				});
				
				break;
			}
		} while(true);
	}

	/**
	 * Finds the first front-facing camera by reflection over getCameraInfo, then configures it
	 * like openRearCamera, with the same one-time fps fallback. It fails early when fewer than two
	 * cameras are reported.
	 */
	private void openFrontCamera() {
		if (mCamera != null) {
			if (Build.VERSION.SDK_INT > 8) {
				try {
					mCamera.reconnect();
				} catch (Exception e) {
					YLog.error(this, e.getMessage());
				}
			}

			mCamera.release();
			mCamera = null;
		}
		
		if (!hasFrontCamera()) {
			YLog.error(this, "Open front camera failed, camera is not found!");
			mCallerThreadHandler.post(new Runnable() {
				public void run() {
					if (statusListener != null) {
						statusListener.onOpenCameraFailed();
					}
				}
			});
			return;
		}
		
		// index into the fps range used as the minimum preview fps; 1 forces the max fps
		int minFpsIndex = 0;
		if (MaxFrameRateWhiteList.isFrontCameraForceMaxFrameRateSupported()) {
			minFpsIndex = 1;
		}
		
		do {
			try {
				Class<?> cameraClazz = Class
						.forName("android.hardware.Camera");
				if (cameraClazz == null) {
					YLog.error(this,
							"Open front camera failed, camera class is not found!");
					break;
				}
				Class<?> cameraInfoClazz = Class
						.forName("android.hardware.Camera$CameraInfo");
				if (cameraInfoClazz == null) {
					YLog.error(this,
							"Open front camera failed, camera info class is not found!");
					break;
				}
				Method getCameraInfo = cameraClazz.getMethod("getCameraInfo",
						int.class, cameraInfoClazz);
				if (getCameraInfo == null) {
					YLog.error(
							this,
							"Open front camera failed, getCameraInfo method is not found!");
					break;
				}
				Object cameraInfoObj = cameraInfoClazz.newInstance();
				Field facingField = cameraInfoObj.getClass().getField("facing");
				int facing = -1;
				// Indices 0 to count-1 are probed in order, and the first front-facing one is
				// used.
				int cameraNum = getCameraCount();
				int frontCameraId = -1;
				for (int i = 0; i < cameraNum; i++) {
					getCameraInfo.invoke(null, i, cameraInfoObj);
					facing = facingField.getInt(cameraInfoObj);
					if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						frontCameraId = i;
						break;
					}
				}
				// Leaves the loop with mCamera null and no retry.
				if (frontCameraId == -1) {
					YLog.error(this, "Front camera is not found!");
					mCallerThreadHandler.post(new Runnable() {
						public void run() {
							if (statusListener != null) {
								statusListener.onOpenCameraFailed();
							}
						}
					});
					break;
				}
				Method openMethod = cameraClazz.getMethod("open", int.class);
				if (openMethod == null) {
					YLog.error(this,
							"Open front camera failed, open method is not found!");
					break;
				}
				
				mCamera = (Camera) openMethod.invoke(null, frontCameraId);
				
				Camera.Parameters cameraParams = mCamera.getParameters();
				
				mCanTorch = supportTorch(cameraParams);
				
				Camera.Size cameraSize = selectPreferredSize(cameraParams, mVideoWidth, mVideoHeight);
				mVideoWidth = cameraSize.width;
				mVideoHeight = cameraSize.height;
				mPreviewWitdh = cameraSize.width;
				mPreviewHeight = cameraSize.height;
				cameraParams.setPreviewSize(cameraSize.width, cameraSize.height);
				
				int[] fpsRange = getMaxFrameRateRange(cameraParams);
				if (fpsRange != null) {
					cameraParams.setPreviewFpsRange(fpsRange[minFpsIndex], fpsRange[1]);
				}
				cameraParams.setPreviewFormat(ImageFormat.NV21);
				
				List<String> focusModes = cameraParams.getSupportedFocusModes();
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
						&& cameraParams.isVideoStabilizationSupported()) {
					cameraParams.setVideoStabilization(true);
				}
				mCamera.setParameters(cameraParams);
				
				setCameraDisplayOrientation(mCameraType, mCamera);
				
				YLog.info(this, "open front camera, width: " + mVideoWidth + ", height: " + mVideoHeight + ", framerate: " + mFrameRate); 
				return;
			} catch (Exception e) {
				YLog.error(this, e.getMessage());
				
				if (mCamera != null) {
					if (Build.VERSION.SDK_INT > 8) {
						try {
							mCamera.reconnect();
						} catch (Exception err) {
							YLog.error(this, err.getMessage());
						}
					}
					
					mCamera.release();
					mCamera = null;
				}
				
				if (minFpsIndex == 1) {
					minFpsIndex = 0;
					YLog.info(this, "cannot use max preview fps");
					continue;
				}
				
				mCallerThreadHandler.post(new Runnable() {
					public void run() {
						if (statusListener != null) {
							statusListener.onOpenCameraFailed();
						}
					}
				});
				return;
			}
		} while(true);
	}

	/**
	 * Zoom queries return 0 or false when no camera is open.
	 */
	public int getZoom(){
		if (mCamera == null) {
			return 0;
		} else {
			return mCamera.getParameters().getZoom();
		}
	}
	
	public int getMaxZoom() {
		if (mCamera == null) {
			return 0;
		} else {
			return mCamera.getParameters().getMaxZoom();
		}
	}
	
	public boolean isZoomSupported() {
		if (mCamera == null) {
			return false;
		} else {
			return mCamera.getParameters().isZoomSupported();
		}
	}
	
	/**
	 * Errors thrown while applying the value are logged and ignored.
	 */
	public void setZoom(int value) {
		if (mCamera != null) {
			try {
				Camera.Parameters p = mCamera.getParameters();
				p.setZoom(value);
				mCamera.setParameters(p);
			} catch (Throwable err) {
				YLog.error(this, err);
			}
		}
	}
	// native methods

	private native long Initialize(int cpuCount);

	private native int Uninitialize(long handle);

	/**
	 * Native encoder input: NV21 bytes with timestamp, frame size, rotation in degrees and mirror
	 * flag; callers treat a nonzero result as failure.
	 */
	private native int PushData(long handle, byte[] data, int sz_byte, long pts,
			int width, int height, int rotation, boolean mirror);
	
	/**
	 * Picks a supported preview size in three passes: an exact match, else the size at least as
	 * large in both dimensions with the smallest summed excess, else the smallest summed absolute
	 * difference. Example: asking for 320x240 with 352x288 and 640x480 supported gives 352x288
	 * (excess 32+48 = 80). It returns null only when no sizes are listed.
	 */
	public static Camera.Size selectPreferredSize(Camera.Parameters cameraParams, int prefer_width, int prefer_height) {
		List<Camera.Size> cameraSizeList = cameraParams.getSupportedPreviewSizes();

		for (Camera.Size cameraSize : cameraSizeList) {
			YLog.info("CameraClient", "camera preview size: "
					+ cameraSize.width + "x"
					+ cameraSize.height);
		}

		Camera.Size optimalSize = null;
		for (Camera.Size cameraSize : cameraSizeList) {
			if (cameraSize.width == prefer_width
					&& cameraSize.height == prefer_height) {
				optimalSize = cameraSize;
				break;
			}
		}

		if (optimalSize == null) {
			int minDiff = Integer.MAX_VALUE;
			int temp = 0;
			for (Camera.Size cameraSize : cameraSizeList) {
				if (cameraSize.width >= prefer_width
						&& cameraSize.height >= prefer_height) {
					temp = (cameraSize.width - prefer_width)
							+ (cameraSize.height - prefer_height);
					if (temp < minDiff) {
						minDiff = temp;
						optimalSize = cameraSize;
					}
				}
			}
		}

		if (optimalSize == null) {
			int minDiff = Integer.MAX_VALUE;
			int temp = 0;
			for (Camera.Size cameraSize : cameraSizeList) {
				temp = Math.abs((cameraSize.width - prefer_width))
						+ Math.abs((cameraSize.height - prefer_height));
				if (temp < minDiff) {
					minDiff = temp;
					optimalSize = cameraSize;
				}
			}
		}
		
		return optimalSize;
	}

	/**
	 * Sorts the supported rates descending in place and returns the lowest rate not below
	 * kPreferFrameRate. If even the highest is below it, index 0, the highest rate, is returned.
	 * Example: 30, 15, 10, 7 gives 10. An empty list makes get(0) throw.
	 */
	private int selectPreferredFrameRate(Camera.Parameters cameraParams) {

		List<Integer> frameRateList = cameraParams.getSupportedPreviewFrameRates();
		Comparator<Integer> cmp = new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return b - a;
			}
		};
		Collections.sort(frameRateList, cmp);
		int index = 0;
		int delta = Integer.MAX_VALUE;
		int count = frameRateList.size();
		for (int i = 0; i < count; ++i) {
			int rate = frameRateList.get(i);
			if (rate < kPreferFrameRate) {
				break;
			}

			int diff = rate - kPreferFrameRate;
			if (diff < delta) {
				delta = diff;
				index = i;
			}
		}

		return frameRateList.get(index);
	}

	/**
	 * Any flash mode whose name contains "torch" counts; a null mode list, returned when the
	 * camera has no flash, gives false.
	 */
	private boolean supportTorch(Camera.Parameters p) {
		boolean ret = false;
		List<String> modes = p.getSupportedFlashModes();
		if (modes != null) {
			for (String mode : modes) {
				if (mode.contains("torch")) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Calls Camera.getNumberOfCameras by reflection; any failure gives 0, which hasFrontCamera
	 * treats as no front camera.
	 */
	private int getCameraCount() {
		int count = 0;
		try {
			Class<?> cameraClazz = Class
					.forName("android.hardware.Camera");
			Method getCameraCount = cameraClazz.getMethod("getNumberOfCameras");
			if (getCameraCount != null) {
				count = (Integer) getCameraCount.invoke(null, (Object[]) null);
			}
		} catch (Exception e) {
			YLog.error(this, e.getMessage());
		}
		return count;
	}

	/**
	 * Picks the range with the highest max fps, breaking ties by the higher min: [15000, 30000]
	 * and [30000, 30000] give [30000, 30000]. An empty list gives null.
	 */
	private static int[] getMaxFrameRateRange(Camera.Parameters parameters) {
		List<int[]> listFpsRange = parameters.getSupportedPreviewFpsRange();
		int[] maxFpsRange = null;
		
		for (int[] fpsRange : listFpsRange) {
			if (maxFpsRange == null) {
				maxFpsRange = fpsRange;
			} else if (fpsRange[1] > maxFpsRange[1]) {
				maxFpsRange = fpsRange;
			} else if (fpsRange[1] == maxFpsRange[1] && fpsRange[0] > maxFpsRange[0]) {
				maxFpsRange = fpsRange;
			}
		}
		
		return maxFpsRange;
	}

	/**
	 * Maps display rotation and facing to the encoder rotation: the back camera keeps 90 or 270,
	 * and the front camera swaps them. At 0 or 180, mRotateAngle keeps its previous value.
	 */
	private void setRotateAngle() {
		if (mFrameRotation == 90 || mFrameRotation == 270) {
			if (mFrameRotation == 90) {
				if (mCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mRotateAngle = 90;
				} else {
					mRotateAngle = 270;
				}
			} else {
				if (mCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mRotateAngle = 270;
				} else {
					mRotateAngle = 90;
				}
			}
		}
	}

	/**
	 * Reports a front camera only when at least two cameras are found; openFrontCamera still
	 * searches for one by facing.
	 */
	private boolean hasFrontCamera() {
		int numberOfCameras = getCameraCount();
		if (numberOfCameras < 2) {
			return false;
		} else {
			return true;
		}
	}
}
