package com.duowan.mobile.media;

/**
 * Play figures of one speaker's audio.
 */
public class AudioPlayerStatsItem {
	public int uid = 0;
	public int playTime = 0;
}
