package com.duowan.mobile.media;

/**
 * Stand-in for the native voice recorder (no microphone or audio codec here). A recording is
 * reported as started (status 1); on stop it ends with no file (status 0 and no path), since
 * nothing could be recorded.
 */
public class FileRecorder {
	public interface IRecordLocalFileListener {
		void onVolumeUpdate(int volume);

		void onRecordEvent(int status, int toUid, int msgid, String path);

		void onError(int errorCode);
	}

	private static final int STATUS_STARTED = 1;
	private static final int STATUS_FINISHED = 0;

	private IRecordLocalFileListener mListener;
	private int mUid;

	public void startRecordToFile(int uid, String path, IRecordLocalFileListener listener) {
		mUid = uid;
		mListener = listener;
		if (mListener != null) {
			mListener.onRecordEvent(STATUS_STARTED, uid, 0, null);
		}
	}

	public void stopRecordToFile(String path) {
		if (mListener != null) {
			mListener.onRecordEvent(STATUS_FINISHED, mUid, 0, null);
		}
		mListener = null;
	}
}
