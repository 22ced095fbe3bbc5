/*
 * A SurfaceView that shows a camera preview and sizes itself to the video aspect ratio. The holder
 * callbacks drive the camera: each surfaceChanged stops the preview, binds it to this surface,
 * restarts it, reports the outcome through the event handler, and then applies the CameraWrap
 * video size as the aspect ratio. onMeasure uses that ratio to enlarge one side of the size the
 * parent offers. surfaceDestroyed stops the preview again.
 */
package com.duowan.mobile.media;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.duowan.mobile.utils.YLog;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Set true only when startPreview returns without throwing and false after a failed start;
	 * surfaceDestroyed leaves it unchanged.
	 */
	public boolean mCameraStarted = false;
	private CameraWrap mCameraInst;
	public boolean mOnSurfaceChanged = false;
	private CameraWrap.OnCameraEventHandler mEventHandler = null;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	public CameraPreview(Context context, Camera camera, CameraWrap.OnCameraEventHandler h, CameraWrap wrapInstance) {
		super(context);

		YLog.debug(this, "CameraPreview create");
		mCamera = camera;

		mHolder = getHolder();
		mHolder.addCallback(this);

		// deprecated setting, but required on Android versions prior to 3.0
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mEventHandler = h;
		
		mCameraInst = wrapInstance;
		YLog.debug(this, "CamearaPreview create done");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		YLog.debug(this, "SurfaceChanged");
		// A different holder is only logged, and the rest of the method still works on mHolder.
		if (mHolder != holder) {
			YLog.debug(this, "Not the same holder");
		}
		if (mHolder.getSurface() == null) {
			YLog.debug(this, "Get surface failed");

			return;
		}

		// Stopping first lets a resize rebind a preview that is already running. A failure here,
		// such as when no preview has started yet, is ignored.
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			YLog.debug(this, "1");
		}

		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mCameraStarted = true;

			// PREVIEW_STARTED is delivered on the main looper, whereas BAD_CAMERA below is sent
			// directly on the calling thread.
			if (mEventHandler != null)
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mEventHandler.onEvent(CameraWrap.PREVIEW_STARTED);
					}
				});

			mCameraInst.setPreviewCallback();
		} catch (Exception e) {
			mCameraStarted = false;
			e.printStackTrace();
			if (mEventHandler != null)
				mEventHandler.onEvent(CameraWrap.BAD_CAMERA);
		}
		// Runs after both success and failure, so the layout follows the video size even when the
		// camera could not start.
		setAspectRatio(mCameraInst.VIDEO_WIDTH, mCameraInst.VIDEO_HEIGHT);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		YLog.debug(this, "SurfaceDestoryed");
		YLog.debug(this, "Destory Done");
		if (mCamera != null)
			mCamera.stopPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		YLog.debug(this, "surface created");
	}

	/**
	 * Width divided by height. A value of 0 (DONT_CARE, also the initial value) makes onMeasure
	 * use the default SurfaceView measure.
	 */
	private float mAspectRatio;
	public static final float DONT_CARE = 0.0f;

	public void setAspectRatio(int width, int height) {
		setAspectRatio((float) width / height);
	}

	public void setAspectRatio(float aspectRatio) {
		// Only a real change triggers a new layout pass, so repeated surfaceChanged calls with the
		// same video size do no layout work.
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		YLog.debug(this, "onMeasure");

		if (mAspectRatio == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Get the size offered by the parent.
			int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

			int width = widthSpecSize;
			int height = heightSpecSize;

			if (width > 0 && height > 0) {

				float viewRatio = (float) width / height;

				// The offered side that is too short for the ratio is enlarged, never shrunk. For
				// example, an offer of 1080x1920 with ratio 640/480 gives viewRatio 0.5625, so
				// width becomes (int)(1920 * 1.3333) = 2560 and the view measures 2560x1920,
				// larger than its parent.
				if (viewRatio > mAspectRatio)
					height = (int) (width / mAspectRatio);
				else if (viewRatio < mAspectRatio)
					width = (int) (height * mAspectRatio);

				Log.i("VideoPreview", "ar " + mAspectRatio + " setting size: "
						+ width + 'x' + height);
				setMeasuredDimension(width, height);
			} else {
				// A zero size in either spec falls back to the default measure.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

}
