package com.lorlator.mobile.video.env;

/**
 * The audio clock that video is synchronised to: the capture timestamp of the last voice frame
 * played and the uptime at which it was played, both in ms, or -1 before any frame was played.
 */
public class PlaybackTime {
    public static final PlaybackTime DUMMY_TABLE = new PlaybackTime();

    private long mCapTime = -1;
    private long mPlayTime = -1;

    public synchronized void record(int uid, int capTime, int playTime) {
        mCapTime = capTime;
        mPlayTime = playTime;
    }

    public synchronized long getCapTime() {
        return mCapTime;
    }

    public synchronized long getPlayTime() {
        return mPlayTime;
    }
}
