package com.duowan.mobile.media;

/**
 * A player of recorded audio, which reports its status and progress under the tag it was made
 * with.
 */
public interface IPlayer {
	interface IPlayerStatusUpdate {
		void onStatusUpdate(long tag, int status, int errorCode);
	}

	interface IProgressUpdate {
		void onProgressUpdate(long tag, int duration, int progress);
	}

	void startPlayback(String path);

	void stopPlayback();

	boolean isRunning();
}
