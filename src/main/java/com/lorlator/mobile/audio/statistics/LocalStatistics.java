/*
 * Gathers call statistics once per second as a Runnable on the given Handler. Each run pulls link
 * and player stats from IGeneralStat and turns cumulative byte totals into per-second rates. It
 * turns send and resend counters into per-period counts and feeds played and missing packet counts
 * into two windowed sums for the play loss rate. The result goes to the listener as a
 * ConnMediaStat. Totals from the previous run are kept in fields, so each run depends on the one
 * before it. setRunningFlag(false) stops the rescheduling after the current run.
 */
package com.lorlator.mobile.audio.statistics;

import android.os.Handler;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.statistics.outlet.ConnMediaStat;
import com.lorlator.mobile.audio.statistics.outlet.IGeneralStat;
import com.lorlator.mobile.audio.statistics.outlet.LinkStatItem;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.mediasdk.AudioPlayerStatsItem;
import com.lorlator.mobile.mediasdk.YYMedia;
import com.lorlator.mobile.util.IntSum;

import java.util.List;

class LocalStatistics implements AudioIntefaces.IPlayLossRate, Runnable {
	private YYMedia.IMediaStatisticListener messenger = null;
	private Handler mHandler = null;
	private IGeneralStat mGeneralStat = null;
	/**
	 * Zero means no run has happened yet.
	 */
	private long mLastStatTimestamp = 0;
	private int mPreVoicePackageSend = 0;
	private int mPreVoicePackageResend = 0;
	private int mPreByteReadTotal = 0;
	private int mPreByteWriteTotal = 0;
	private boolean mIsRunning = true;
	
	private static final int kPlayLossWindowSize = 5;
	/**
	 * Both sums are pushed once per run and sized by kPlayLossWindowSize, so the loss rate covers
	 * recent runs rather than the whole call.
	 */
	private IntSum mPlayNormalSum = new IntSum(kPlayLossWindowSize);
	private IntSum mPlayLossSum = new IntSum(kPlayLossWindowSize);
	private float mCurPlayLossRate = 0;
	private static final int TASK_INTERVAL = 1000;
	
	public LocalStatistics(Handler handler, IGeneralStat generalStat, YYMedia.IMediaStatisticListener msger) {
		this.mHandler = handler;
		this.mGeneralStat = generalStat;
		this.messenger = msger;
	}
	
	public synchronized void setRunningFlag(boolean flag) {
		mIsRunning = flag;
	}
	
	private void gatherStatistics() {
		long timeSpan = 0;
		long timeNow = SystemClock.uptimeMillis();;
		int rttMS = 0;
		int rttRS = 0;
		int byteReadPeriod = 0;
		int byteWritePeroid = 0;
		int byteReadTotal = 0;
		int byteWriteTotal = 0;
		int voicePeroidSend= 0;
		int voicePeroidResend = 0;
		int missingPackage = 0;
		int normalPackage = 0;
		StringBuilder ipList = new StringBuilder();
		List<LinkStatItem> linkStatList = null;
		List<AudioPlayerStatsItem> audioPlayerStatList = null;
		
		if (mLastStatTimestamp == 0) {
			// The first run has no previous timestamp, so it assumes one full interval.
			timeSpan = TASK_INTERVAL;
		} else {
			timeSpan = timeNow - mLastStatTimestamp;
		}
		mLastStatTimestamp = timeNow;
		
		linkStatList = mGeneralStat.getConnectionStat();
		audioPlayerStatList = mGeneralStat.getAudioPlayerStat();
		
		if (linkStatList != null && !linkStatList.isEmpty()) {
			boolean primeLinkSumed = false;
			
			for (LinkStatItem stat: linkStatList) {
				// RTT comes only from the first item; a zero or negative RTT there leaves the
				// value at 0.
				if (!primeLinkSumed) {
					// Call RTT is based on the prime link.
					if (stat.rttMS > 0)
						rttMS = stat.rttMS;
					if (stat.rttRS > 0)
						rttRS = stat.rttRS;
					
					primeLinkSumed = true;
				}
				
				// Byte counts are summed over every link and treated as running totals, which are
				// compared with the previous run's totals below.
				byteReadTotal += stat.tcpBytesRead + stat.udpBytesRead;
				byteWriteTotal += stat.tcpBytesWrite + stat.udpBytesWrite;

				ipList.append(Utils.getIpString(stat.ip)).append(":");
				ipList.append(stat.tcpPort).append(",").append(stat.udpPort).append(";");
			}
			
			// Scales the growth to bytes per second. Example: 5000 new bytes read over a 1250 ms
			// span gives 5000*1000/1250 = 4000.
			byteReadPeriod = (byteReadTotal - mPreByteReadTotal) * 1000 / (int)timeSpan;
			byteWritePeroid = (byteWriteTotal - mPreByteWriteTotal) * 1000 / (int)timeSpan;
			mPreByteReadTotal = byteReadTotal;
			mPreByteWriteTotal = byteWriteTotal;
			
			// A falling total gives a negative rate, and then both rates are reported as 0. The
			// stored totals still drop to the new values, so the next period is measured from
			// them.
			if (byteReadPeriod < 0 || byteWritePeroid < 0) {
				byteReadPeriod = 0;
				byteWritePeroid = 0;
			}
		}
		
		if (audioPlayerStatList != null && !audioPlayerStatList.isEmpty()) {
			for (AudioPlayerStatsItem stat : audioPlayerStatList) {
				missingPackage += stat.missingPackage;
				normalPackage += stat.normalPackage;
			}
		}
		// Send and resend counters are treated as running totals, and only the growth since the
		// last run is reported.
		voicePeroidSend = mGeneralStat.getVoicePackageSend() - mPreVoicePackageSend;
		mPreVoicePackageSend = mGeneralStat.getVoicePackageSend();
		voicePeroidResend = mGeneralStat.getVoicePackageResend() - mPreVoicePackageResend;
		mPreVoicePackageResend = mGeneralStat.getVoicePackageResend();
		
		mPlayNormalSum.push(normalPackage);
		mPlayLossSum.push(missingPackage);
		
		int lossPlayNum = mPlayLossSum.getSum();
		int totalPlayNum = mPlayNormalSum.getSum() + mPlayLossSum.getSum();
		// Example: windowed sums of 90 normal and 10 missing give 10/100 = 0.1. With no packets at
		// all, the previous rate is kept.
		if (totalPlayNum > 0) {
			mCurPlayLossRate = lossPlayNum * 1.0f / totalPlayNum;
		}
		
		ConnMediaStat msg = new ConnMediaStat();
		msg.timespan = timeSpan;
		msg.rttMS = rttMS;
		msg.rttRS = rttRS;
		msg.bytesRead = byteReadPeriod;
		msg.bytesWrite = byteWritePeroid;
		msg.ipList = ipList.toString();
		msg.voicePeriodSendCount = voicePeroidSend;
		msg.voicePeriodResendCount = voicePeroidResend;
		
		if (messenger != null)
			messenger.onNewStat(msg);
	}
	
	@Override
	public void run() {
		gatherStatistics();
		
		// Without this check the task would post itself forever; clearing the flag lets the
		// current run finish without scheduling another.
		if (mIsRunning)
			mHandler.postDelayed(this, TASK_INTERVAL);
	}
	
	@Override
	public float getPlayLossRate() {
		return mCurPlayLossRate;
	}
}
