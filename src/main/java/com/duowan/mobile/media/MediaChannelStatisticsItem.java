package com.duowan.mobile.media;

/**
 * The media figures reported for one channel: round trip time, loss and the time stamp of the
 * last report.
 */
public class MediaChannelStatisticsItem {
	public int sid = 0;
	public int rtt = 0;
	public int lac = 0;
	public int acc = 0;
	public long timeStamp = 0;
}
