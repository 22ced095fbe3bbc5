/*
 * Feeds raw frames through a pool of codec buffers to a native encoder on a background thread and
 * hands each encoded frame to a callback. Callers either borrow a pool array with getEncoderBuffer
 * or pass their own array to encode, which queues it as a dirty buffer and wakes the thread. The
 * thread waits for data and free sender-queue slots, paces itself to the real frame rate, encodes
 * into one shared direct buffer and returns the pool buffer to the empty list. open must run
 * before encode, since it sizes the pool, opens the native encoder and starts the thread; after
 * close, open is needed again.
 */
package com.lorlator.mobile.video.codec;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class VideoEncoder implements IVideoEncoder
{
	public static final String TAG = "VideoEncoder";

	public static final int EncoderType_H264 = 0;
	public static final int EncoderType_VP8 = 1;
	public static final int EncoderType_H264HW = 2;

	/**
	 * Capacity of the single direct buffer that receives each encoded frame.
	 */
	public static final int EncoderBufSize = 153600;
	/**
	 * Minimum pool buffer size, 460800 bytes; open uses a larger size only when the picture itself
	 * is bigger.
	 */
	public static final int EncoderMaxSize = 640 * 480 * 3 / 2;

	public static final int RC_MethodType_CRF = 1;
	public static final int RC_MethodType_ABR = 2;

	private VideoEncoderThread mVideoEncoderThread = null;
	/**
	 * Polled by the encoder thread's loop; stopEncodeThread clears it before interrupting, so an
	 * interrupted wait or sleep ends the loop.
	 */
	volatile boolean       mIsRunning = false;
	IOnVideoEncodeCallBack mIOnVideoEncodeCallBack = null;
	IOnVideoEncodeChangeListener mIOnVideoEncodeChangeListener = null;

	int mEncoderType = EncoderType_H264;
	int mWidth = 0;
	int mHeight = 0;
	int mPicWidth = 0;
	int mPicHeight = 0;
	int mCodeRate = 0;
	int mFrameRate = 0;
	int mIFrameInterval = 10;
	int mRCMethod = RC_MethodType_ABR;
	boolean mNeedSkipFrame = false;

	/**
	 * Values actually sent to the native encoder after resetparams raises a low frame rate; the
	 * getters return the requested m-prefixed values instead.
	 */
	int mRealCodeRate = 0;
	int mRealFrameRate = 0;
	int mRealIFrameInterval = 10;
	private long mVideoEncodeBytes;  //统计数据：编码后的视频数据总量

	static final int NUM_ENCODER_BUFFERS = 3;

	int nativePointer                 = 0;
	ByteBuffer encodedBytes           = null;

	/**
	 * Read by the encoder thread after encodeFrame returns true, to bound encodedBytes and label
	 * the callback; stopEncodeThread puts encodedBytesLen back to -1.
	 */
	int encodedBytesLen               = -1;
	int encodedpts                    = -1;
	int encodeddts                    = -1;
	int encodedframeType              = -1;
	int encodedseq                    = -1;

	CodecBufferManager codecBufMgr       = new CodecBufferManager();

	/* encode thread */
	private long         mLastEncode = 0;
	private Object       mReadyEvent = new Object();

	private boolean		 forceSendIFrame = false;
	
	void fillFree(byte[] encoding, int limit) {
		// Clamps the length so neither the limit nor the copy can run past the array.
		if (limit > encoding.length)
			limit = encoding.length;
		
		// An array handed out by getEncoderBuffer is already backed by a pool buffer, so it is
		// queued without copying, with position 0 and the given limit.
		CodecBufferManager.CodecBuffer encbuf = codecBufMgr.getOwner(encoding);
		if (encbuf != null) {
			encbuf.bytebuf.rewind();
			encbuf.bytebuf.limit(limit);
		} else {
			//如果队列中不存在，则取一个空缓冲区复制数据
			encbuf = codecBufMgr.forceGetEmptyBuffer();
			// Any other array is copied into a pool buffer; forceGetEmptyBuffer may return null,
			// in which case the frame is dropped.
			if((encbuf != null)) {
				try {
					encbuf.bytebuf.clear();
					encbuf.bytebuf.put(encoding, 0, limit);
					encbuf.bytebuf.flip();
				} catch (BufferOverflowException boe) {
					// A frame larger than the pool buffer goes back as empty and is dropped rather
					// than queued half-copied.
					codecBufMgr.putEmptyBuffer(encbuf);
					encbuf = null;
				}
			}
		}
		if(encbuf != null)
			codecBufMgr.putDirtyBuffer(encbuf);
	}
	
	public byte[] getEncoderBuffer() {
		CodecBufferManager.CodecBuffer buf = codecBufMgr.forceGetEmptyBuffer();
		// The caller can fill this backing array and pass it to encode, which then skips the copy;
		// the result is null when no buffer is available.
		return buf == null ? null : buf.bytebuf.array();
	}
    
	public void recyleEncoderBuffer(byte[] buf) {
		// Arrays not owned by the pool are ignored.
		CodecBufferManager.CodecBuffer encbuf = codecBufMgr.getOwner(buf);
		if((encbuf != null))
			codecBufMgr.putEmptyBuffer(encbuf);
	}

	boolean hasEncodingData() {
		return codecBufMgr.hasDirtyBuffer();
	}
	
	public void setRcControlMethod(int rcMethod) {
		// Only 1 (CRF) and 2 (ABR) are accepted; other values keep the current method, which open
		// passes to the native encoder.
		if(rcMethod <= RC_MethodType_ABR && rcMethod >= RC_MethodType_CRF) {
			mRCMethod = rcMethod;
		}
	}


	public void open(int encoderType, int width, int height, int picwidth, int picheight, int codeRate, int frameRate) {
		// Reopening stops the running thread first, which also closes the native encoder.
		if (mIsRunning) stopEncodeThread();
		mEncoderType = encoderType;
		mWidth = width;
		mHeight = height;
		mPicWidth = picwidth;
		mPicHeight = picheight;
		mCodeRate = codeRate;
		mFrameRate = frameRate;

		mRealFrameRate = mFrameRate;
		mRealCodeRate = mCodeRate;

		// The listener hears the new size even if validation below fails.
		if(mIOnVideoEncodeChangeListener != null) {
			mIOnVideoEncodeChangeListener.onEncodeSizeChange(mWidth, mHeight);
		}

		// Allocated on each open because the encoder thread nulls encodedBytes and releases the
		// pool when it exits.
		encodedBytes = ByteBuffer.allocateDirect(EncoderBufSize);
		// For 1280x720, picsize is 1382400, above 460800, so three buffers of that size are made;
		// for 320x240 (115200) the pool uses 460800-byte buffers.
		int picsize = picwidth * picheight * 3 / 2;

		if(picsize > EncoderMaxSize) {
			codecBufMgr.initBuffers(NUM_ENCODER_BUFFERS, picsize);
		} else {
			codecBufMgr.initBuffers(NUM_ENCODER_BUFFERS, EncoderMaxSize);
		}

		// Invalid parameters leave the encoder closed and no thread running, so encode returns
		// false.
		if(mEncoderType < 0 || mEncoderType > 2 ||
				mWidth <= 0 || mHeight <= 0 ||
				mPicWidth <= 0 || mPicHeight <= 0 ||
				mCodeRate <= 0 || mFrameRate <= 0) {
			Log.e("yy-videoencoder", "VideoEncoder para error ===> mEncoderType:" + mEncoderType
					+ " mWidth:" + mWidth
					+ " mHeight:" + mHeight
					+ " mPicWidth:" + mPicWidth
					+ " mPicHeight:" + mPicHeight
					+ " mCodeRate" + mCodeRate
					+ " mFrameRate:" + mFrameRate);
			return;
		}

		boolean ret = openEncoder(mEncoderType, mWidth, mHeight, mPicWidth, mPicHeight, mCodeRate, mFrameRate, mRCMethod);

		if(!ret) {
			Log.e("yy-videoencoder", "openEncoder fail ===> mEncoderType:" + mEncoderType
					+ " mWidth:" + mWidth
					+ " mHeight:" + mHeight
					+ " mPicWidth:" + mPicWidth
					+ " mPicHeight:" + mPicHeight
					+ " mCodeRate" + mCodeRate
					+ " mFrameRate:" + mFrameRate
			);
		} else {
			// The thread starts only after the native encoder opened successfully.
			resetX264InterleaveMode(Env.videoControl().canEnableInterleaveMode());
			startEncodeThread();
		}
	}

	public void close() {
		stopEncodeThread();
	}

	private void notifyReady() {
		synchronized (mReadyEvent) {
			mReadyEvent.notify();
		}
	}

	/**
	 * The send code will call this method once its done the send,
	 * so the encode thread wakes up.
	 */
	public void notifySendDone() {
		// Wakes the encoder thread so it rechecks for free sender-queue slots instead of waiting
		// out its period.
		notifyReady();
	}
	
	/**
	 * 清空队列
	 */
	public void reset() {
		codecBufMgr.clear();
	}

	public boolean encode(byte[] encoding, int limit) {

		// Before open succeeds or after close, no thread is running to consume the frame.
		if (!mIsRunning) {
			Log.e("yy-videoencoder", "EncodeFrame fail ===> VideoEncoderThread do not running!");
			return false;
		}

		fillFree(encoding, limit);
		notifyReady();
		// True means the thread is running, not that the frame was queued; fillFree may have
		// dropped it.
		return true;
	}

	/**
	 * 设置编码后调用回调函数。 在视讯开始前或视讯编码过程中设置回调函数。
	 * @param onVideoEncodeCallBack
	 */
	public void addEncodeCallback(IOnVideoEncodeCallBack onVideoEncodeCallBack) {
		mIOnVideoEncodeCallBack = onVideoEncodeCallBack;
	}

	public void addEncodeChangeListener(IOnVideoEncodeChangeListener onVideoEncodeChangeListener) {
		mIOnVideoEncodeChangeListener = onVideoEncodeChangeListener;
	}



	public void resetparams(int framerate, int coderate, int ivaltime, boolean enhance, int limitFrameRate) {

		// Zero values pass this check; only negatives are rejected.
		if(framerate < 0 || coderate < 0 || ivaltime < 0) {
			Log.e("yy-videoencoder", "resetparams input params error ===> frameRate:" + framerate
					+ " codeRate:" + coderate
					+ " iframeIval:" + ivaltime
					+ " , lowCodeRateEnhancement:" + enhance
					);
			return;
		}

		// The requested values are kept as given; the adjusted values below go only into the mReal
		// fields and the native encoder.
		mFrameRate = framerate;
		mCodeRate = coderate;
		mIFrameInterval = ivaltime;

		// The floor never exceeds 10 fps.
		if(limitFrameRate > 10) limitFrameRate = 10;

		// Example: framerate 5, coderate 200 and limit 8 give coderate 200*8/5 = 320, with
		// framerate and ivaltime set to 8; with framerate 0 the code rate is kept and the frame
		// rate becomes the limit.
		if(framerate < limitFrameRate) {  //帧率低于下限时提升到下限，码率按比例放大
			if (framerate > 0) coderate = coderate * limitFrameRate / framerate;
			ivaltime = framerate = limitFrameRate;
		}

		mRealFrameRate = framerate;
		mRealCodeRate = coderate;
		mRealIFrameInterval = ivaltime;

		resetNativeParams(framerate, coderate, ivaltime, enhance);
		// Interleave mode is applied again after each parameter change, from the current video
		// control setting.
		resetX264InterleaveMode(Env.videoControl().canEnableInterleaveMode());
	}

	public void resetEncodeSize(int width, int height, int picWidth, int picheight) {

		// Unchanged sizes skip both the native call and the listener.
		if (width == mWidth
				&& height == mHeight
				&& mPicWidth == picWidth
				&& mPicHeight == picheight
				) {
			return;
		}

		mWidth = width;
		mHeight = height;

		mPicWidth = picWidth;
		mPicHeight = picheight;

		resetNativeSizes(width, height, mPicWidth, mPicHeight);
		if(mIOnVideoEncodeChangeListener != null) {
			mIOnVideoEncodeChangeListener.onEncodeSizeChange(mWidth, mHeight);
		}
	}

	public void forceSendIFrame(boolean force) {
		// Only sets a flag; the encoder thread calls forceIFrame before its next encode and clears
		// it.
		forceSendIFrame = force;
	}

	public int getFrameRate() {
		return mFrameRate;
	}

	public int getCodeRate() {
		return mCodeRate;
	}

	public int getIFrameIVal() {
		return mIFrameInterval;
	}

	native boolean encodeFrame(ByteBuffer rawbytes, int rawBytesLen, ByteBuffer encodedbuffer);
	private native boolean openEncoder(int encodertype, int width, int height, int picwidth, int picheight, int codeRate, int framerate, int rcMethod);
	private native boolean closeEncoder();
	private native void    resetNativeParams(int framerate, int coderate, int ivaltime, boolean enhance);
	private native void    resetNativeSizes(int width, int height, int picWidth, int picHeight);
	private native void    resetX264InterleaveMode(boolean can);
	private native void	   forceIFrame();

	private void startEncodeThread() {
		Log.i("yy-videoencoder", "startEncodeThread");
		// Repeats open's guard, so a second thread is never started alongside a running one.
		if (mIsRunning) stopEncodeThread();
		mVideoEncoderThread = new VideoEncoderThread();
		// Set before start so the loop's first check sees true.
		mIsRunning = true;
		mVideoEncoderThread.start();
	}
	
	private void stopEncodeThread() {
        Log.i("yy-videoencoder", "stopEncodeThread");
        if (!mIsRunning)
            return;
        
        mIsRunning = false;
        if (mVideoEncoderThread != null) {
            mVideoEncoderThread.interrupt();
            try {
                // Joining first ensures the thread is no longer inside encodeFrame when
                // closeEncoder runs.
                mVideoEncoderThread.join();
            }catch(Exception e) {
                e.printStackTrace();
            }
            mVideoEncoderThread = null;
        }
        
        closeEncoder();
        encodedBytesLen = -1;
        nativePointer = 0;
    }

	class VideoEncoderThread extends Thread {
		VideoEncoderThread() {
			super("Video Encoder thread");
		}
		
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// mIsRunning is set by startEncodeThread before the thread starts.
			int framerate = 100;
			
			if(Env.VIDEO_QUALITY_TESTER != null) {
				Env.VIDEO_QUALITY_TESTER.start();
			}
			
			while (mIsRunning) {
				// framerate here is the frame period in milliseconds: 25 fps gives 40 ms, and it
				// stays 100 ms while the real rate is 0.
				if (mRealFrameRate > 0) framerate = 1000 / mRealFrameRate;
				
				synchronized(mReadyEvent) {
					// Waits at most one period when there is no queued frame or the sender has no
					// free slot; encode and notifySendDone cut the wait short.
					if(!hasEncodingData() || Env.videoClient().getVideoSender().queueEmptySize() <= 0) {
						try {
							mReadyEvent.wait(framerate);
						} catch (InterruptedException ex) {
							continue;
						}
					}
				}
				
				// Checked again after the wait, because a timeout does not mean a slot became
				// free.
				if(Env.videoClient().getVideoSender().queueEmptySize() <= 0) {
					Log.v("yy-send", "encode queueEmptySize <= 0");
					continue;
				}
				
				long curuptime = SystemClock.uptimeMillis();
				
				// Pacing keeps encodes at least period minus 5 ms apart: with 40 ms and the last
				// encode 20 ms ago, it sleeps 15 ms; the first encode, with mLastEncode still 0,
				// is not delayed.
				if(mLastEncode > 0) {
					int timeVal = (int)(curuptime - mLastEncode);
					if(timeVal >= 0 && timeVal < framerate - 5) {
						try {
							Thread.sleep(framerate - 5 - timeVal);
						} catch (InterruptedException e) {
							continue;
						}
						
						curuptime = SystemClock.uptimeMillis();
					}
				}
				
				// Null here when the queue was cleared by reset or the wait timed out with no
				// data.
				CodecBufferManager.CodecBuffer bufEncoding = codecBufMgr.getDirtyBuffer();

				if (bufEncoding == null) {
					Log.v("yy-videoencoder", "encode getEncoding return null");
					continue;
				}

                // handle force i frame
                if(forceSendIFrame) {
                    // The key-frame request reaches the native encoder before encodeFrame runs for
                    // the current frame.
                    forceIFrame();
                    forceSendIFrame = false;
					Log.i("yy-videoencoder", "force send i frame.");
                }
				
				// Skipped frames also count as encodes, both for pacing and for the encode
				// counter.
				mLastEncode = curuptime;
				Env.videoControl().incEncodeCount();

				// The one direct output buffer is reused for every frame, so its contents are
				// valid only until the next loop pass.
				encodedBytes.clear();

				if(!mNeedSkipFrame) {
					boolean ret = encodeFrame(bufEncoding.bytebuf, bufEncoding.bytebuf.limit(), encodedBytes);
	
					if(ret) {
						// Bounds the output to the reported length so the callback reads only this
						// frame's bytes.
						encodedBytes.limit(encodedBytesLen);
						
						if(Env.VIDEO_QUALITY_TESTER != null) {
							Env.VIDEO_QUALITY_TESTER.pushFrame(bufEncoding.bytebuf, encodedseq);
						}
	
						if(mIOnVideoEncodeCallBack != null) {
							mIOnVideoEncodeCallBack.onVideoEncodeCallBack(ret, encodedBytes, encodedframeType, encodedpts, encodeddts, encodedseq);
						}
	
						Log.v("yy-videoencoder", "encodeFrame suc ===> size: "
								+ encodedBytesLen
								+ " frametype:" + encodedframeType
								+ " time:" + (SystemClock.uptimeMillis() - mLastEncode)
								);
						mVideoEncodeBytes += encodedBytesLen;
					}else{
						Log.e("yy-videoencoder", "encodeFrame fail ===> ret: " + ret);
						Log.v("yy-send", "encode fail");
					}
					
				} else {
					// Skips one frame each time the flag is set, then clears it.
					mNeedSkipFrame = false;
					Log.v("yy-videoencoder", "Skip One Frame after I Frame");
				}
				// Returned to the empty list whether the frame was encoded, failed or skipped.
				codecBufMgr.putEmptyBuffer(bufEncoding);
			}
			
			// On exit the output buffer and the pool are freed, so open must allocate them again.
			encodedBytes = null;
			codecBufMgr.releaseBuffers();
			if(Env.VIDEO_QUALITY_TESTER != null) {
				Env.VIDEO_QUALITY_TESTER.stop();
			}
		}
	}

	public long getVideoEncodeBytes() {
		// Running total of encoded bytes from successful encodes, added by the encoder thread.
		return mVideoEncodeBytes;
	}
}
