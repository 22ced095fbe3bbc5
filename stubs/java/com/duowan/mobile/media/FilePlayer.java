package com.duowan.mobile.media;

import com.norletix.video.IChannelSessionCallback;

import java.io.File;

/**
 * Stand-in for the native player of recorded voice files (no audio codec or device here). A
 * file that exists is reported as started (status 1) and then played to its end (status 3) at
 * once, without sound; a missing file is reported as an error (status 101).
 */
public class FilePlayer implements IPlayer {
	private static final int STATUS_START = 1;
	private static final int STATUS_END = 3;
	private static final int STATUS_ERROR = 101;

	private final long mTag;
	private IPlayerStatusUpdate mStatusHandler;
	private IProgressUpdate mProgressHandler;
	private IChannelSessionCallback mCallback;
	private boolean mRunning;

	public FilePlayer(long tag) {
		mTag = tag;
	}

	public void setStatusUpdateHandler(IPlayerStatusUpdate handler) {
		mStatusHandler = handler;
	}

	public void setProgressUpdateHandler(IProgressUpdate handler) {
		mProgressHandler = handler;
	}

	public void setChannelSessionCallback(IChannelSessionCallback callback) {
		mCallback = callback;
	}

	@Override
	public void startPlayback(String path) {
		if (path == null || !new File(path).exists()) {
			notifyStatus(STATUS_ERROR, 1);
			return;
		}
		mRunning = true;
		notifyStatus(STATUS_START, 0);
		if (mProgressHandler != null) {
			mProgressHandler.onProgressUpdate(mTag, 0, 0);
		}
		mRunning = false;
		notifyStatus(STATUS_END, 0);
	}

	@Override
	public void stopPlayback() {
		mRunning = false;
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	private void notifyStatus(int status, int errorCode) {
		if (mStatusHandler != null) {
			mStatusHandler.onStatusUpdate(mTag, status, errorCode);
		}
	}
}
