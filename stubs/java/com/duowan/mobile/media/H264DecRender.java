package com.duowan.mobile.media;

import android.view.Surface;

import com.duowan.mobile.mediaproxy.PlayNotify;

/**
 * Stand-in for the hardware H.264 decoder that renders into a surface (no codec here). It
 * reports itself unavailable and refuses every frame (-1).
 */
public class H264DecRender {
	private boolean mNeedConfig = true;

	public H264DecRender(Surface surface, PlayNotify notify, int width, int height, String filesDir) {
	}

	public static boolean IsAvailable() {
		return false;
	}

	public void reset(int width, int height) {
		mNeedConfig = true;
	}

	public boolean IsNeedConfig() {
		return mNeedConfig;
	}

	public void ConfigDone() {
		mNeedConfig = false;
	}

	public long PushFrame(byte[] frame, long pts, boolean isSpsPps) {
		return -1;
	}

	public void release() {
	}
}
