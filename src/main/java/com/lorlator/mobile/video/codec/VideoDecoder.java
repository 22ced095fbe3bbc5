/*
 * Wraps a native video decoder. The constructor opens it for one codec type, decodeFrame decodes
 * one compressed frame into a pooled buffer and passes it on, and close releases the native side.
 * On success the output buffer goes to RawVideoMemory's display queue, the optional quality tester
 * sees it, and the callback gets the picture size when the caller asked for playback. On failure
 * the buffer returns to the decoding pool and the native result code is logged.
 */
package com.lorlator.mobile.video.codec;

import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Env;
import com.lorlator.mobile.videosdk.RawVideoMemory;

import java.nio.ByteBuffer;

public class VideoDecoder implements IVideoDecoder {
	public static final int FrameType_I = 0;
	public static final int FrameType_P = 1;
	public static final int FrameType_B = 2;

	public static final int DecoderType_H264 = 0;
	public static final int DecoderType_VP8 = 1;
	public static final int DecoderType_H264HW = 2;

	/**
	 * Output capacity requested from the pool for each decode; a 640x480 picture at 1.5 bytes per
	 * pixel needs 460800 bytes, which fits.
	 */
	public static final int DecoderBufSize = 461824;

	/**
	 * Negative results of the native decodeFrame; printErrInfo maps each one to a log message, and
	 * a result of zero is also treated as a failure.
	 */
	public static final int DECODE_ERR_UNKNOWN = -1;
	public static final int DECODE_ERR_TYPE = -2;
	public static final int DECODE_ERR_NOCODEC_X264 = -3;
	public static final int DECODE_ERR_NOCODEC_VP8 = -4;
	public static final int DECODE_ERR_DECODEX264 = -5;
	public static final int DECODE_ERR_DECODEVP8 = -6;
	public static final int DECODE_ERR_BUF = -7;

	private int nativePointer = 0;

	/**
	 * Both start at -1; decodeFrame reads them only after a native decode returns a positive
	 * result.
	 */
	private int decodedWidth = -1;
	private int decodedHeight = -1;

	IOnVideoDecodeCallBack mIOnVideoDecodeCallBack = null;


	public VideoDecoder(IOnVideoDecodeCallBack onVideoDecodeCallBack, int decoderType) {

		mIOnVideoDecodeCallBack = onVideoDecodeCallBack;

		// A failed open is only logged; the object is still constructed.
		boolean ret = openDecoder(decoderType);

		if(!ret) {
			Log.e("yy-videodecoder", "openDecoder fail ===> encoderType: " + decoderType);
		}
	}

	/**
	 * 设置解码后调用回调函数。
	 * @param onVideoDecodeCallBack
	 */
	public void addDecodeCallback(IOnVideoDecodeCallBack onVideoDecodeCallBack) {
		mIOnVideoDecodeCallBack = onVideoDecodeCallBack;
	}

	public void close() {
		closeDecoder();
	}

	public void decodeFrame(int frameType, int frameSeq, ByteBuffer encodedbytes, int offset, int encodedbyteslen, int timestamp, boolean shouldPlay) {
		// The buffer comes from a shared pool, so each branch below hands it back: to the display
		// queue on success or to the decoding pool on failure.
		ByteBuffer decodedBytes = RawVideoMemory.inst().getBufferForDecoding(DecoderBufSize);

		int ret = decodeFrame(frameType, encodedbytes, offset, encodedbyteslen, decodedBytes);

		// Only a positive native result counts as a decoded frame; zero and the error codes take
		// the else branch.
		if(ret > 0) {
			Log.v("yy-videodecoder", "decodeFrame suc ===> ret: " + ret);

			// One and a half bytes per pixel, so 352x288 gives 152064 bytes; the value is used
			// only for the size check and the logs.
			int decodedlen = decodedWidth * decodedHeight * 3 / 2;

			// An oversized result is only logged; the buffer is still passed on for display.
			if(decodedlen > VideoDecoder.DecoderBufSize) {
				Log.e("yy-videodecoder", "decodedWidth=" + decodedWidth + ", decodedHeight=" + decodedHeight);
			}

			if(Env.VIDEO_QUALITY_TESTER != null) {
				Env.VIDEO_QUALITY_TESTER.onRecvFrame(decodedBytes, frameType, frameSeq);
			}

			// The buffer is queued for display before the callback runs, so it is already queued
			// when the callback fires.
			RawVideoMemory.inst().putBufferForDisplaying(decodedBytes);

			// With shouldPlay false the frame is still queued for display, but no callback fires.
			if (mIOnVideoDecodeCallBack != null && shouldPlay) {
				Log.v("yy-videodecoder", "decodeFrame suc ===> size: " + decodedlen);
				mIOnVideoDecodeCallBack.onVideoDecodeCallBack(decodedWidth, decodedHeight);
			}

		} else {
			RawVideoMemory.inst().putBufferForDecoding(decodedBytes);
			printErrInfo(ret);
		}

	}

	private void printErrInfo(int ret) {
		if(ret == DECODE_ERR_UNKNOWN) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: unknown but in native");
		} else if (ret == DECODE_ERR_TYPE) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode type error");
		} else if (ret == DECODE_ERR_NOCODEC_X264) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: has not set x264 codec ,maybe not rec i frame");
		} else if (ret == DECODE_ERR_NOCODEC_VP8) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: has not set vp8 codec ,maybe not rec i frame");
		} else if (ret == DECODE_ERR_DECODEX264) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode in x264 error");
		} else if (ret == DECODE_ERR_DECODEVP8) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode in vp8 error");
		} else if (ret == DECODE_ERR_BUF) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: decode buf is too big");
		} else if(ret == 0) {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: size is 0");
		} else {
			Log.e("yy-videodecoder", "decodeFrame fail ===> reason: sorry unknow err type");
		}

	}

	private native boolean openDecoder(int encoderType);
	private native boolean closeDecoder();
	private native int decodeFrame(int frameType, ByteBuffer encodedbytes,
                                      int offset, int encodedbyteslen,
                                      ByteBuffer decodedbytes);

}
