package com.duowan.mobile.media;

/**
 * Traffic and round trip figures of one media server connection.
 */
public class ConnectionStatsItem {
	public int ip = 0;
	public int tcpPort = 0;
	public boolean udpConnected = false;
	public int udpPort = 0;
	public int tcpBytesRead = 0;
	public int tcpBytesWrite = 0;
	public int udpBytesRead = 0;
	public int udpBytesWrite = 0;
	public int rttMS = 0;
	public int rttMsNum = 0;
	public int rttRS = 0;
}
