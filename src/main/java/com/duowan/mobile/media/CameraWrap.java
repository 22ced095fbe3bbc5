/*
 * Wraps a single Android camera. It opens the front or rear camera with a chosen preview size and
 * frame rate, builds a CameraPreview, and passes NV21 preview frames to native PushData while
 * encoding is switched on. It also drives MediaRecorder through tasks posted to one background
 * HandlerThread. In one path it records one second of H.264 to a file, which is then read back
 * into native parse calls before RECORD_READY is signalled. In the other it records into a local
 * socket pair whose reader thread pushes the bytes to native. The camera, recorder, sockets,
 * isRecording and the VIDEO_WIDTH/VIDEO_HEIGHT chosen by getPara are shared by all of these, and
 * results go out through OnCameraEventHandler events.
 */
package com.duowan.mobile.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.duowan.mobile.utils.YLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraWrap {
	/**
	 * Records a short sample to ANALYSIS_FILE_PATH once the CameraPreview reports both a changed
	 * surface and a started camera.
	 */
	private class StartRecordToFileTask implements Runnable {
		private int width, height, frameRate;

		public StartRecordToFileTask(int width, int height, int frameRate) {
			this.width = width;
			this.height = height;
			this.frameRate = frameRate;
		}

		@Override
		public void run() {
			if (mCameraPrevious.mOnSurfaceChanged && mCameraPrevious.mCameraStarted) {
				if (prepareVideoRecorder(width, height, frameRate, true)) {
					isRecording = true;
					mMediaRecorder.start();
					// Stopping is scheduled 1000 ms after start, so the file holds about one
					// second of video before StopRecordToFileTask hands it to parsing.
					mHandler.postDelayed(new StopRecordToFileTask(), 1000);
					YLog.debug(this, "Start REC to file");
				} else {
					YLog.debug(this, "preprareVideoRecorder Error");
					// prepareVideoRecorder already releases the recorder on its failure paths, so
					// this call then finds mMediaRecorder null and does nothing.
					releaseMediaRecorder();
				}
			} else if (mCameraPrevious.mOnSurfaceChanged && !mCameraPrevious.mCameraStarted) {
				// A ready surface without a started camera is treated as a camera failure:
				// BAD_CAMERA is reported and no retry is scheduled.
				YLog.debug(this, "Surface ready but camera not started, error");
				if (mEventHandler != null) {
					mEventHandler.onEvent(BAD_CAMERA);
				}
			} else if (!mCameraPrevious.mOnSurfaceChanged) {
				// A new task with the same size and rate is posted, so this check repeats every
				// second for as long as the surface flag stays false.
				YLog.debug(this, "Surface not ready, wait 1s");
				mHandler.postDelayed(new StartRecordToFileTask(width, height, frameRate), 1000);
			}
		}
	}

	/**
	 * Stops the file recording and then posts ParseStartTask to the same handler queue, so parsing
	 * starts only after stop() has finalized the file.
	 */
	private class StopRecordToFileTask implements Runnable {
		@Override
		public void run() {
			YLog.debug(this, "Stop Rec Task");
			if (isRecording) {
				mMediaRecorder.stop();
				releaseMediaRecorder();
				isRecording = false;
				mHandler.post(new ParseStartTask());
			}
		}
	}

	/**
	 * 切换摄像头
	 */
	private boolean switchCamera(int id) {
		YLog.debug(this, "Switch Camera to %d", id);
		// Any id other than FRONT_CAMERA selects the rear camera; the choice only takes effect at
		// the next startCamera, and the result is always true.
		if (id == FRONT_CAMERA) {
			mUseFrontFacingCamera = true;
		} else {
			mUseFrontFacingCamera = false;
		}
		return true;
	}

	/**
	 * 实际执行开始录像任务
	 *
	 */
	private class StartRecToSocketTask implements Runnable {
		/**
		 * Builds a connected local socket pair so MediaRecorder can write into one end while
		 * ReadSocketTask reads H.264 bytes from the other.
		 */
		private int width, height, frameRate;

		public StartRecToSocketTask(int width, int height, int frameRate) {
			this.width = width;
			this.height = height;
			this.frameRate = frameRate;
		}

		@Override
		public void run() {
			receiver = new LocalSocket();
			try {
				// The server must be bound to the abstract name "VideoCamera" before receiver
				// connects to it; accept then returns the server-side peer, which becomes the
				// recorder's output.
				lss = new LocalServerSocket("VideoCamera");
				receiver.connect(new LocalSocketAddress("VideoCamera"));
				// ReadSocketTask sizes each read array from receiver's receive buffer size, so
				// this 500000 also sets the largest chunk it hands on.
				receiver.setReceiveBufferSize(500000);
				receiver.setSendBufferSize(500000);
				sender = lss.accept();
				sender.setReceiveBufferSize(500000);
				sender.setSendBufferSize(500000);

			} catch (IOException e) {
				// On socket failure nothing is recorded; any sockets already created stay in the
				// fields for StopRecToSocketTask to close.
				e.printStackTrace();
				if (mEventHandler != null) {
					mEventHandler.onEvent(BAD_CAMERA);
				}
				return;
			}
			if (prepareVideoRecorder(width, height, frameRate, false)) {
				isRecording = true;
				mMediaRecorder.start();
				// isRecording is set before the reader thread starts because its loop exits as
				// soon as the flag is false.
				mReadSocketTask = new ReadSocketTask(mUploadDataHandler);
				mReadSocketTask.start();
				YLog.debug(this, "REC Start");
			} else {
				YLog.debug(this, "preprareVideoRecorder Error");
				releaseMediaRecorder();
				if (mEventHandler != null) {
					mEventHandler.onEvent(BAD_CAMERA);
				}
			}
		}
	}

	/**
	 * 停止录像
	 * 
	 */
	private class StopRecToSocketTask implements Runnable {
		@Override
		public void run() {
			YLog.debug(this, "Stop Rec Task");
			// Clearing isRecording ends ReadSocketTask's loop at its next check; a read that
			// returns -1 after the peer closes also ends it.
			if (isRecording) {
				mMediaRecorder.stop();
				releaseMediaRecorder();
			}
			isRecording = false;
			try {
				if (lss != null) lss.close();
				if (receiver != null) receiver.close();
				if (sender != null) sender.close();
			} catch (Exception ex) {
				YLog.debug(this, "Stop Rec Task failed: " + ex.getMessage());
			}
			YLog.debug(this, "Stop Rec Task done");
		}
	}

	
	
	
	/**
	 * Task to read from local socket, for where H264Data is
	 * 
	 */
	private class ReadSocketTask extends Thread {
		/**
		 * Runs on its own thread because reading from the socket blocks until the recorder writes.
		 */
		private RecDataHandler dataHandler = null;
		private InputStream fis = null;

		public ReadSocketTask(RecDataHandler handler) {
			dataHandler = handler;
		}

		public void run() {
			YLog.debug(this, "ReadSocketThread run");
			try {
				fis = receiver.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			while (isRecording) {
				try {
					// A fresh array is allocated for each read, so the handler may keep the array
					// it is given without it being overwritten.
					byte[] data = new byte[receiver.getReceiveBufferSize()];
					int length = fis.read(data);
					// A negative length means end of stream, i.e. the other end was closed.
					if (length < 0) {
						break;
					}

					if (dataHandler != null && length != 0) {
						dataHandler.onData(data, length);
					}
					// bitRate counts bytes, not bits; CalcBitRateTask divides this running total
					// by its tick count.
					bitRate += length;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			YLog.debug(this, "ReadingThread quit");
		}
	}

	/**
	 * Creates a native parse handle, streams the recorded file into ParseH264Data, then calls
	 * GetH264Param and destroys the handle. The create, parse, query and destroy steps must keep
	 * this order.
	 */
	private class ParseStartTask implements Runnable {
		@Override
		public void run() {
			YLog.debug(this, "ParseStart Task run");
			CreateH264ParseHandle();
			File file = new File(ANALYSIS_FILE_PATH);
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int length;
				// The final chunk is usually shorter than 1024, so only the length actually read
				// is passed to native.
				while ((length = in.read(buffer)) != -1) {
					ParseH264Data(buffer, length);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
				}
			}
			GetH264Param();
			DestoryH264ParseHandle();

			// RECORD_READY is sent even when the file could not be opened or read, because those
			// exceptions are only logged.
			if (mEventHandler != null) {
				mEventHandler.onEvent(RECORD_READY);
			}
			YLog.debug(this, "ParseTask done");
		}
	}

	/**
	 * Logs the running average every second and reposts itself through the shared field. For
	 * example, after 3 ticks with 90000 bytes read it logs 30000.
	 */
	private class CalcBitRateTask implements Runnable {

		@Override
		public void run() {
			// count is incremented before the division, so the first tick divides by 1 and never
			// by zero.
			count++;
			YLog.debug(this, "bitRate %d", bitRate / count);
			mHandler.postDelayed(mCalcBitRateTask, 1000);
		}

	}

	/*
	 * UploadHandler. REC to socket case, pushes data read from the local
	 * socket to the native layer.
	 */
	private class UploadDataHandler implements RecDataHandler {

		@Override
		public void onData(byte[] data, int length) {
			// The bytes are arbitrary socket chunks of the H.264 stream; the width and height sent
			// with them are the ones getPara last chose.
			PushData(data, length, VIDEO_WIDTH, VIDEO_HEIGHT);
		}
	}

	private int anchorNativePointer = 0;
	/* camera 持有源 */
	private Camera mCamera = null;
	/* 预览视图 */
	private CameraPreview mCameraPrevious = null;
	/* android MediaRecord */
	private MediaRecorder mMediaRecorder = null;
	/* 是否开始录制数据 */
	private volatile boolean isRecording = false;
	/* 当前开启的摄像头ID */
	private int mCurrentCam = 1;
	/* 当前机器是否有前向摄像头 */
	private boolean mHasFrontCamera = false;
	/* 当前机器的camera帧中是否支持TorchMode */
	private boolean mCanTorch = false;
	/* 后台工作线程 */
	private HandlerThread mHandlerThread = null;
	/**
	 * Every task is posted here and runs in turn on mHandlerThread, so recorder start, stop and
	 * parse steps never overlap one another.
	 */
	private Handler mHandler = null;
	/* H264NativeHandle */
	private int h264HandlerNativePointer = 0;
	/* appId */
	private int mAppId = 0;
	/**
	 * These ids are compared only in switchCamera.
	 */
	public static final int FRONT_CAMERA = 0;
	public static final int REAR_CAMERA = 1;
	/* EXPECT FRAMERATE */
	private static final int EXPECT_FRAME_RATE = 10;
	/* camera prev started */
	public static final int PREVIEW_STARTED = 1;
	/**
	 * Event codes passed to OnCameraEventHandler.onEvent.
	 */
	public static final int PREVIEW_STOPPED = 2;
	public static final int RECORD_READY = 3;
	public static final int REC_START = 5;
	public static final int REC_STOP = 6;
	public static final int BAD_CAMERA = 7;
	/* analysis file name before encode */
	@SuppressLint("SdCardPath")
	private static final String ANALYSIS_FILE_PATH = "/sdcard/temp.mp4";

	/* interface： camera相关事件通知，eg REC result */
	public interface OnCameraEventHandler {
		void onEvent(int event);

		void onCapability(boolean hasCamera, boolean canTorch);
	}

	/* 抽象接口： 传递从local socket的data */
	private interface RecDataHandler {
		void onData(byte[] data, int length);

	}

	/**
	 * Holds one preview frame for a snapshot. dataWidth/dataHeight are the preview size and
	 * width/height are the encode size; updated stops later frames from overwriting data until an
	 * encoder start or stop clears it.
	 */
	public static class SnapshotInfo {
		/** 抓拍的屏幕宽度 */
		public int dataWidth;
		/** 抓拍的屏幕高度 */
		public int dataHeight;
		/** 编码的视频宽度 */
		public int width;
		/** 编码的视频高度 */
		public int height;
		public byte[] data;
		public boolean updated;

		/**
		 * dataWidth and dataHeight are not checked, only the captured data and the encode size.
		 */
		public boolean isValid() {
			return data != null && width != 0 && height != 0;
		}
		public String toString() {
			return String.format("%d %d", dataWidth, dataHeight);
		}
	}

	private SnapshotInfo mSnapshotInfo = new SnapshotInfo();
	/* camera 外部事件通知 */
	private OnCameraEventHandler mEventHandler = null;

	public void setEventHandler(OnCameraEventHandler handler) {
		mEventHandler = handler;
	}

	/**
	 * Returns the shared instance, not a copy, after refreshing the encode size, so later preview
	 * frames or encoder resets change what the caller holds.
	 */
	public SnapshotInfo getSnapshot() {
		mSnapshotInfo.width = VIDEO_WIDTH;
		mSnapshotInfo.height = VIDEO_HEIGHT;
		return mSnapshotInfo;
	}

	public boolean isTorchModeOn() {
		return mTorchMode;
	}

	/**
	 * Calls getNumberOfCameras through reflection, so a platform without that method ends in the
	 * catch and reports false. Two or more cameras count as having a front camera; the facing of
	 * each camera is not checked.
	 */
	public boolean hasFrontCamera() {
		boolean frontCamera = false;
		try {
			Method getNumber = Camera.class.getMethod("getNumberOfCameras",
					(Class[]) null);
			YLog.debug(this, "Got method");
			if (getNumber != null) {
				Object numbersOfCamera = getNumber.invoke((Object) null,
						(Object[]) null);
				YLog.debug(this, "has %d camera", numbersOfCamera);
				frontCamera = ((Integer) numbersOfCamera >= 2);
			}
		} catch (Exception ex) {
			YLog.debug(this, "Failed");
			ex.printStackTrace();
		}
		return frontCamera;
	}

	/**
	 * 保证对java camera的单例访问
	 */
	private static CameraWrap mCameraWrap = null;
	private Context mContext = null;

	/**
	 * Creates the instance on first use only; later calls ignore ctx and return the first
	 * instance.
	 */
	public static CameraWrap getCameraWrapByCtx(Context ctx) {
		if (mCameraWrap == null) {
			mCameraWrap = new CameraWrap(ctx);
		}
		return mCameraWrap;
	}

	/**
	 * InitJNI runs first so native code has this object before any other work. The handler thread
	 * is started here, and every task runs on it afterwards.
	 */
	private CameraWrap(Context ctx) {
		InitJNI(this);
		YLog.debug(this, "CameraWrap created");
		mContext = ctx;
		mHandlerThread = new HandlerThread("CameraWrap HandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		CPU_TYPE = Runtime.getRuntime().availableProcessors();
		YLog.debug(this, "CPU number %d", CPU_TYPE);
	}
	/**
	 * 构造函数，仅内部可用
	 */
	private CameraWrap() {
		// This constructor leaves mContext null, so startCamera on such an instance builds no
		// CameraPreview.
		InitJNI(this);
		YLog.debug(this, "CameraWrap created");
		mHandlerThread = new HandlerThread("CameraWrap HandlerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		CPU_TYPE = Runtime.getRuntime().availableProcessors();
		YLog.debug(this, "CPU number %d", CPU_TYPE);
	}

	private boolean mUseFrontFacingCamera = false;

	/*
	 * 使用前置摄像头开启录制 uses front facing camera for recording.
	 */
	public void useFrontFacingCamera(boolean useFront) {
		// Read only by startCamera, so a change applies at the next camera start.
		mUseFrontFacingCamera = useFront;
	}

	/**
	 * Quitting the looper drops tasks still queued, such as a pending stop or parse. mHandler is
	 * nulled, so nothing can be posted afterwards.
	 */
	public void release() {
		DeinitJNI();
		mHandlerThread.quit();
		mHandler = null;
		YLog.debug(this, "CameraWrap released");
	}

	public static interface OnSurfaceCreatedHandler {
		void surfaceCreated(CameraPreview preview);
	}

	private OnSurfaceCreatedHandler mSurfaceHandler = null;

	public void setSurfaceHandler(OnSurfaceCreatedHandler handler) {
		mSurfaceHandler = handler;
	}

	private class MyPrevCallback implements Camera.PreviewCallback {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data == null) {
				YLog.debug(this, "Empty preview frame data");
			} else {
				// Only the first frame after startVideoEncoder or stopVideoEncoder reset the flag
				// is kept; the array is stored by reference.
				if (!mSnapshotInfo.updated) {
					mSnapshotInfo.data = data;
					mSnapshotInfo.updated = true;
				}
				if (mEncodeStarted) {
					// The whole frame goes to native. NV21 at 320x240 is 320*240*3/2 = 115200
					// bytes.
					PushData(data, data.length, VIDEO_WIDTH, VIDEO_HEIGHT);
				}
			}
		}
	}

	private MyPrevCallback mPrevCallback = new MyPrevCallback();
	private boolean mEncodeStarted = false;

	/**
	 * The preview is built from whatever mCamera holds after the open attempt, which may be null
	 * if opening failed. The surface handler receives the preview, or null when there is no
	 * context.
	 */
	private void startCamera() {
		YLog.debug(this, "Start camera");
		if (!mUseFrontFacingCamera) {
			openRearCamera();
		} else {
			openFrontFacingCamera();
		}
		if (mContext != null) {
			mCameraPrevious = new CameraPreview(mContext, mCamera,
					mEventHandler, this);
		}
		if (mSurfaceHandler != null) {
			mSurfaceHandler.surfaceCreated(mCameraPrevious);
		}
	}

	private void stopCamera() {
		YLog.debug(this, "Stop Camera");
		if (mCamera != null) {
			// reconnect() re-locks a camera that prepareVideoRecorder unlocked for MediaRecorder,
			// before it is stopped and released.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				try {
					mCamera.reconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		// PREVIEW_STOPPED is reported even when no camera was open.
		if (mEventHandler != null) {
			mEventHandler.onEvent(PREVIEW_STOPPED);
		}
	}

	public void setPreviewCallback() {
		YLog.debug(this, "Set CamerPrev func");
		mCamera.setPreviewCallback(mPrevCallback);
	}

	/**
	 * No Java encoder is started here: setting mEncodeStarted makes the preview callback push each
	 * frame to native, and clearing updated makes the next frame the new snapshot. REC_START is
	 * sent even when no camera is open.
	 */
	private void startVideoEncoder(int width, int height, int frameRate) {
		YLog.debug(this, "Start Video Encoder");
		/* 开始编码 */
		if (mCamera != null) {

			mSnapshotInfo.updated = false;
			mEncodeStarted = true;

		} else {
			YLog.debug(this, "Camera empty");
		}
		if (mEventHandler != null) {
			mEventHandler.onEvent(REC_START);
		}
	}

	private void stopVideoEncoder() {
		YLog.debug(this, "Stop Video Encoder");
		mEncodeStarted = false;
		mSnapshotInfo.updated = false;
		if (mEventHandler != null) {
			mEventHandler.onEvent(REC_STOP);
		}
	}

	private boolean mTorchMode = false;

	/**
	 * Applies only when a camera is open and getPara found a torch mode. mTorchMode changes only
	 * after setParameters succeeds, so a failure keeps the previous state.
	 */
	private void setTorch(boolean torch) {
		/* Set flash light mode */
		if (mCamera != null && mCanTorch) {
			try {
				Camera.Parameters cameraParams = mCamera.getParameters();
				if (torch) {
					cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				mCamera.setParameters(cameraParams);
				mTorchMode = torch;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/* using mediarecord to write data to the analysis file or the local socket */
	private boolean prepareVideoRecorder(int width, int height, int frameRate,boolean writeToFile) {
		// Reuses the recorder after reset() or creates one. The setters run in the order
		// MediaRecorder requires: camera, source, output format, output file, size, encoder, rate,
		// and then prepare.
		YLog.debug(this, "prepare VideoRecorder %d %d %d", width, height,
				frameRate);
		if (mMediaRecorder == null) {

			mMediaRecorder = new MediaRecorder();
		} else {
			mMediaRecorder.reset();
		}

		// The camera must be unlocked before MediaRecorder can take it; it stays unlocked until
		// reconnect() in stopCamera or openRearCamera.
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		if(writeToFile){
			mMediaRecorder.setOutputFile(ANALYSIS_FILE_PATH);
		}else{
			// The socket path writes into the accepted peer, so sender must already exist.
			mMediaRecorder.setOutputFile(sender.getFileDescriptor());
		}
		mMediaRecorder.setVideoSize(width, height);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// The rate is always 10; the frameRate argument only appears in the log.
		mMediaRecorder.setVideoFrameRate(10);
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			YLog.debug(this, "IllegalStateException preparing MediaRecorder: "
					+ e.getMessage());
			// Each failure path releases the recorder, so the caller finds mMediaRecorder null
			// after a false result.
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			YLog.debug(this, "IOException preparing MediaRecorder: "
					+ e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * reset() then release(); nulling the field makes the next prepare build a new recorder, and a
	 * second call does nothing.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	private ReadSocketTask mReadSocketTask = null;
	private LocalSocket receiver;
	private LocalServerSocket lss;
	private LocalSocket sender;
	private UploadDataHandler mUploadDataHandler = new UploadDataHandler();
	private int bitRate = 0;
	private int count = 0;
	private CalcBitRateTask mCalcBitRateTask = new CalcBitRateTask();

	private native void InitJNI(Object weak_this);

	private native void PushData(byte[] data, int length, int width, int height);

	private native int CreateH264ParseHandle();

	private native void DeinitJNI();

	private native int DestoryH264ParseHandle();

	private native int GetH264Param();

	/* parse H264Data. */
	private native int ParseH264Data(byte[] h264Data,int length);

	/**
	 * Defaults until getPara replaces them with the chosen preview size; PushData and getSnapshot
	 * read them.
	 */
	public int VIDEO_WIDTH = 320;
	public int VIDEO_HEIGHT = 240;
	/* should be reset according to camera capabitlies */
	private int FRAME_RATE = 10;
	/**
	 * Set in the constructor to the number of available processors.
	 */
	private int CPU_TYPE = 1;

	/**
	 * isAvailableSprintFFC is true only when Class.forName can load the named class.
	 */
	private void checkForCamera() {
		try {
			Class.forName("android.hardware.HtcFrontFacingCamera");
			isAvailableSprintFFC = true;
		} catch (Exception e) {
			isAvailableSprintFFC = false;
		}
	}

	boolean isAvailableSprintFFC = true;
	boolean useFront = true;

	private void openRearCamera() {
		YLog.debug(this, "getCameraInstance");
		if (mCamera != null) {
			// Re-lock any camera a recorder had unlocked before releasing it and opening a new
			// one.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				try {
					mCamera.reconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			mCamera.release();
			mCamera = null;
		}

		try {
			// Camera.open() without an index opens the first back-facing camera.
			mCamera = Camera.open();
			Camera.Parameters para = mCamera.getParameters();
			Camera.Size prevSize = getPara(para);
			mSnapshotInfo.dataWidth = prevSize.width;
			mSnapshotInfo.dataHeight = prevSize.height;
			para.setPreviewSize(prevSize.width, prevSize.height);
			// FRAME_RATE has just been chosen by getPara, so this must come after that call.
			para.setPreviewFrameRate(FRAME_RATE);
			para.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(para);
		} catch (Exception ex) {
			// If the failure comes after open(), mCamera still holds an opened but unconfigured
			// camera.
			ex.printStackTrace();
			if (mEventHandler != null) {
				mEventHandler.onEvent(BAD_CAMERA);
			}
		}
	}

	/**
	 * Uses reflection for the multi-camera API, so platforms lacking it end in one of the catches
	 * and fall back to the rear camera.
	 */
	private void openFrontFacingCamera() {
		int cameraCount = 0;
		Camera cam = null;
		try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");

			Object cameraInfo = null;
			Field field = null;

			Method getNumberOfCamerasMethod = cameraClass
					.getMethod("getNumberOfCameras");

			if (getNumberOfCamerasMethod != null) {
				cameraCount = (Integer) getNumberOfCamerasMethod.invoke(null,
						(Object[]) null);
			}
			Class<?> cameraInfoClass = Class
					.forName("android.hardware.Camera$CameraInfo");

			if (cameraInfoClass != null) {
				cameraInfo = cameraInfoClass.newInstance();
			}

			if (cameraInfo != null) {
				field = cameraInfo.getClass().getField("facing");
			}

			Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo",
					Integer.TYPE, cameraInfoClass);

			if (getCameraInfoMethod != null && cameraInfoClass != null
					&& field != null) {
				// One CameraInfo instance is refilled for each index; facing value 1 is the
				// front-facing constant.
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					getCameraInfoMethod.invoke(null, camIdx, cameraInfo);
					int facing = field.getInt(cameraInfo);
					if (facing == 1) {

						try {
							Method cameraOpenMethod = cameraClass.getMethod(
									"open", new Class[] { Integer.TYPE });

							if (cameraOpenMethod != null) {
								cam = (Camera) cameraOpenMethod.invoke(null,
										camIdx);
								mCamera = cam;
								Camera.Parameters para = mCamera.getParameters();
								Camera.Size prevSize = getPara(para);
								mSnapshotInfo.dataWidth = prevSize.width;
								mSnapshotInfo.dataHeight = prevSize.height;
								para.setPreviewSize(prevSize.width,
										prevSize.height);
								para.setPreviewFrameRate(FRAME_RATE);
								para.setPreviewFormat(ImageFormat.NV21);
								mCamera.setParameters(para);
							}
						}

						catch (RuntimeException e) {
							// A RuntimeException from one camera is logged and the loop moves on
							// to the next index.
							YLog.debug(this, "Camera failed to open: "
									+ e.getLocalizedMessage());
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			YLog.debug(this, "ClassNotFoundException"
					+ e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			YLog.debug(this, "NoSuchMethodException"
					+ e.getLocalizedMessage());
		} catch (NoSuchFieldException e) {
			YLog.debug(this, "NoSuchFieldException"
					+ e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			YLog.debug(this, "IllegalAccessException"
					+ e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			YLog.debug(this, "InvocationTargetException"
					+ e.getLocalizedMessage());
		} catch (InstantiationException e) {
			YLog.debug(this, "InstantiationException"
					+ e.getLocalizedMessage());
		} catch (SecurityException e) {
			YLog.debug(this, "SecurityException"
					+ e.getLocalizedMessage());
		}
		// The fallback runs only when no camera was stored, whichever exception ended the search.
		if (mCamera == null) {
			YLog.debug(this,
					"Open Front Camera fail, fallback to open rear camera");
			openRearCamera();
		}
	}

	/**
	 * Returns 320x240 when it is listed, otherwise the first size with the smallest width. For
	 * example, from 640x480, 352x288 and 176x144 it returns 176x144. It also sets FRAME_RATE,
	 * mCanTorch and VIDEO_WIDTH/VIDEO_HEIGHT as side effects.
	 */
	private Camera.Size getPara(Camera.Parameters para) {
		// choose preview size: 320x240 if supported, otherwise the narrowest
		List<Camera.Size> prevSizes = para.getSupportedPreviewSizes();
		YLog.debug(this, ">>Supported Previous Size");
		int i = 0;
		int minWidth = Integer.MAX_VALUE;
		int index = 0;
		boolean find = false;
		Camera.Size target = null;
		for (i = 0; i < prevSizes.size(); i++) {
			if (prevSizes.get(i).width < minWidth) {
				minWidth = prevSizes.get(i).width;
				index = i;
			}
			
			if(prevSizes.get(i).width == 320 && prevSizes.get(i).height == 240){
				find = true;
				target = prevSizes.get(i);
			}
			
		}
		if(!find){
			target = prevSizes.get(index);
		}
		
		
		
		List<Integer> prevFormats = para.getSupportedPreviewFormats();

		for (i = 0; i < prevFormats.size(); i++) {
		}
		// choose the lowest frame rate not below the expected one
		minWidth = Integer.MAX_VALUE;
		// minWidth is reused here as the distance above EXPECT_FRAME_RATE. With rates 7, 15 and
		// 30 it picks 15; if no rate reaches 10, index 0 is used.
		index = 0;
		List<Integer> prevFrameRates = para.getSupportedPreviewFrameRates();
		for (i = 0; i < prevFrameRates.size(); i++) {
			int currentFrameRate = prevFrameRates.get(i);
			if (currentFrameRate >= EXPECT_FRAME_RATE
					&& (currentFrameRate - EXPECT_FRAME_RATE < minWidth)) {
				minWidth = currentFrameRate - EXPECT_FRAME_RATE;
				index = i;
			}
		}
		// Callers pass this value to setPreviewFrameRate after this method returns.
		FRAME_RATE = prevFrameRates.get(index);
		YLog.debug(this, "Find Target FrameRate %d", FRAME_RATE);

		// ---check torch support
		List<String> supportedFlashModes = para.getSupportedFlashModes();

		// The flash mode list may be null when flash is not supported.
		try {
			// Cleared first, so a null list (its size() throws, and the catch swallows it) leaves
			// torch unsupported.
			mCanTorch = false;

			for (i = 0; i < supportedFlashModes.size(); i++) {
				// A substring match, so any mode whose name contains "torch" counts.
				if (supportedFlashModes.get(i).contains(new StringBuffer("torch"))) {
					YLog.debug(this, "Support TorchMode");
					mCanTorch = true;
					break;
				}
			}
		} catch (Exception ex) {
		}
		// The encode size always equals the chosen preview size.
		VIDEO_WIDTH = target.width;
		VIDEO_HEIGHT = target.height;
		YLog.debug(this, "width %d height %d", VIDEO_WIDTH, VIDEO_HEIGHT);
		return target;
	
	
	}
}
