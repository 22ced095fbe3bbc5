/*
 * A snapshot of media connection statistics: lists of per-connection and audio-player entries plus
 * packet counters, stamped with its creation time. Callers fill the public lists and counters,
 * then read them back as a log line, averages, byte totals or a compact address list. Each
 * aggregate over connections returns -1 when the list is empty, while getIpList returns an empty
 * string.
 */
package com.duowan.mobile.media;

import com.duowan.mobile.utils.NetworkUtils;

import java.util.ArrayList;

public class MediaStatsItem {
	public ArrayList<ConnectionStatsItem> mConnectStatsItem = null;
	public ArrayList<AudioPlayerStatsItem> mAudioPlayerStatsItem = null;
	/**
	 * Milliseconds since the epoch, taken once in the constructor.
	 */
	public long timeTAG = 0;
	public int sid = 0;
	public int mTotalPacket = 0;
	public int mMissingPacket = 0;

	public int mListenTime = 0;
	public int mSpeakTime = 0;

	public MediaStatsItem() {
		mConnectStatsItem = new ArrayList<ConnectionStatsItem>();
		mAudioPlayerStatsItem = new ArrayList<AudioPlayerStatsItem>();
		timeTAG = System.currentTimeMillis();
	}

	public String printLog() {
		StringBuilder sb = new StringBuilder();

		if (mConnectStatsItem.size() == 0) {
			sb.append("NO CONNECTION AVAILABLE ");
		} else {
			// Appends one segment per connection with the address, TCP port, UDP-connected flag,
			// UDP port, four byte counters and the two round-trip figures, all on a single line.
			for (int i = 0; i < mConnectStatsItem.size(); ++i) {
				ConnectionStatsItem csi = mConnectStatsItem.get(i);
				sb.append(" ip ").append(NetworkUtils.getIpString(csi.ip));
				sb.append(" ").append(csi.tcpPort);
				sb.append(" ").append(csi.udpConnected);
				sb.append(" ").append(csi.udpPort);
				sb.append(" TBR ").append(csi.tcpBytesRead);
				sb.append(" TBW ").append(csi.tcpBytesWrite);
				sb.append(" UBR ").append(csi.udpBytesRead);
				sb.append(" UBW ").append(csi.udpBytesWrite);
				sb.append(" RTTMS ").append(csi.rttMsNum);
				sb.append(" RTTRS ").append(csi.rttRS);
			}
		}

		sb.append(" MP ").append(mMissingPacket);
		sb.append(" TP ").append(mTotalPacket);

		if (mAudioPlayerStatsItem.size() == 0) {
			sb.append(" NO AUDIOPLAYER AVAILABLE");
		} else {
			for (int i = 0; i < mAudioPlayerStatsItem.size(); ++i) {
				AudioPlayerStatsItem asi = mAudioPlayerStatsItem.get(i);

			}
		}

		return sb.toString();
	}
	
	/**
	 * Integer mean of rttMS over all connections, truncated: values 30 and 45 give 75 / 2 = 37. A
	 * result of -1 means there are no connections, not a zero RTT.
	 */
	public int getAvgRttMS() {
		int avgRtt = 0;
		
		if (this.mConnectStatsItem.size() == 0) {
			avgRtt = -1;
		} else {
			int size = this.mConnectStatsItem.size();
			for(int idx = 0; idx < size; ++idx) {
				ConnectionStatsItem csi = mConnectStatsItem.get(idx);
				avgRtt += csi.rttMS;
			}
			avgRtt /= size;
		}
		
		return avgRtt;
	}
	
	/**
	 * Same truncating average as getAvgRttMS, but over rttRS.
	 */
	public int getAvgRTTRS() {
		int avgRTTRS = 0;
		
		if (this.mConnectStatsItem.size() == 0) {
			avgRTTRS = -1;
		} else {
			int size = this.mConnectStatsItem.size();
			for(int idx = 0; idx < size; ++idx) {
				ConnectionStatsItem csi = mConnectStatsItem.get(idx);
				avgRTTRS += csi.rttRS;
			}
			avgRTTRS /= size;
		}
		
		return avgRTTRS;
	}
	
	public int getMissingPackage() {
		return this.mMissingPacket;
	}
	
	public int getNormalPackage() {
		return this.mTotalPacket;
	}
	
	/**
	 * Sums TCP and UDP bytes written over every connection into one int. Returning -1 for an empty
	 * list keeps a real total of 0 distinct from having no connections.
	 */
	public int getBytesWrite() {
		int bytesWrite = 0;
		
		if (this.mConnectStatsItem.size() == 0) {
			bytesWrite = -1;
		} else {
			int size = this.mConnectStatsItem.size();
			for(int idx = 0; idx < size; ++idx) {
				ConnectionStatsItem csi = mConnectStatsItem.get(idx);
				bytesWrite += csi.tcpBytesWrite;
				bytesWrite += csi.udpBytesWrite;
			}
		}
		
		return bytesWrite;
	}
	
	public int getBytesRead() {
		int bytesRead = 0;
		
		if (this.mConnectStatsItem.size() == 0) {
			bytesRead = -1;
		} else {
			int size = this.mConnectStatsItem.size();
			for(int idx = 0; idx < size; ++idx) {
				ConnectionStatsItem csi = mConnectStatsItem.get(idx);
				bytesRead += csi.tcpBytesRead;
				bytesRead += csi.udpBytesRead;
			}
		}
		
		return bytesRead;
	}
	
	public String getIpList() {
		String result = "";
		
		if (this.mConnectStatsItem.size() > 0) {
			StringBuilder sb = new StringBuilder();
			int size = this.mConnectStatsItem.size();
			for(int idx = 0; idx < size; ++idx) {
				ConnectionStatsItem csi = mConnectStatsItem.get(idx);
				sb.append(NetworkUtils.getIpString(csi.ip)).append(":");
				sb.append(csi.tcpPort).append(":");
				// A connection without UDP reports port 0 instead of its stored udpPort.
				if (csi.udpConnected) {
					sb.append(csi.udpPort);
				} else {
					sb.append("0");
				}
				sb.append("|");
			}
			
			result = sb.toString();
			// Drops the final separator, so two connections give "a:80:0|b:443:5000" rather than a
			// string ending in a pipe.
			if (result.endsWith("|")) {
				result = result.substring(0, result.length() - 1);
			}
		}
		
		return result;
	}
}
