/*
 * Periodically checks p2p audio quality and, when playback loss gets too high, tells the audio
 * client to change how it sends. start posts kCheckTask on the given Handler after CHECK_INTERVAL
 * ms, and each run checks quality and reposts itself until stop removes it. Network types and p2p
 * state are pushed in through setters and read on the handler thread.
 */
package com.lorlator.mobile.audio;

import android.os.Handler;

import com.lorlator.mobile.util.Log;

@Deprecated
public class AudioStrategy {
	/**
	 * Delay in milliseconds between quality checks, passed to Handler.postDelayed.
	 */
	public static final int CHECK_INTERVAL = 5000;
	
	private int mMyNetworkType;
	private int mHisNetworkType;
	private volatile boolean mIsInP2pMode;
	private IAudioClient mAudioClient;
	private AudioIntefaces.IPlayLossRate mPlayLossRateProvider;
	private Handler mTaskHandler;
	private boolean mIsStarted;
	
	public AudioStrategy(IAudioClient audioClient) {
		mAudioClient = audioClient;
		// Both sides start at network type 5, which cannot match the type-1 branch in
		// checkP2pQuality.
		mMyNetworkType = 5;
		mHisNetworkType = 5;
		mIsInP2pMode = false;
		mPlayLossRateProvider = null;
		mTaskHandler = null;
		mIsStarted = false;
	}
	
	/**
	 * Calls made while already started are ignored, so the first Handler stays in use; taskHandler
	 * must be non-null.
	 */
	public synchronized void start(Handler taskHandler) {
		if (!mIsStarted) {
			mTaskHandler = taskHandler;
			mTaskHandler.postDelayed(kCheckTask, CHECK_INTERVAL);
			mIsStarted = true;
		}
	}
	
	public synchronized void stop() {
		if (mIsStarted) {
			if (mTaskHandler != null) {
				// The pending task is removed and mIsStarted is cleared under the same lock, so a
				// run already waiting on that lock returns without reposting.
				mTaskHandler.removeCallbacks(kCheckTask);
			}
			mIsStarted = false;
		}
	}

	public void updatePeersNetworkType(int myNetworkType, int hisNetworkType){
		mMyNetworkType = myNetworkType;
		mHisNetworkType = hisNetworkType;
	}
	
	public void onP2pConnected(boolean isConnected) {
		mIsInP2pMode = isConnected;
	}
	
	public void setPlayLossRateProvider(AudioIntefaces.IPlayLossRate playLossRateProvider) {
		mPlayLossRateProvider = playLossRateProvider;
	}
	
	/**
	 * Does nothing unless p2p is connected and a loss-rate provider is set. With a loss of, say,
	 * 0.06 it keeps relay plus p2p when both network types are 1, and otherwise turns both flags
	 * off.
	 */
	private void checkP2pQuality() {
		if (mIsInP2pMode && mPlayLossRateProvider != null) {
			float pl = mPlayLossRateProvider.getPlayLossRate();
			if (pl >= AudioIntefaces.IPlayLossRate.kPlayLossHigh) {
				// network type 1 on both sides: keep relay and p2p sending together
				if (mMyNetworkType == 1 &&
					mHisNetworkType == 1) {
					Log.e("yy-p2p", "[p2p]send both via server & p2p due to loss rate high:" + pl);
					mAudioClient.enableP2p(true, true);
				} else {
					Log.e("yy-p2p", "[p2p]close p2p due to loss rate high:" + pl);
					mAudioClient.enableP2p(false, false);
				}
			}
		}
	}
	
	public final Runnable kCheckTask = new Runnable() {
		@Override
		public void run() {
			synchronized (AudioStrategy.this) {
				if (!mIsStarted) {
					return;
				}
				checkP2pQuality();
				
				if (mTaskHandler != null) {
					// 保持这个循环进行
					mTaskHandler.postDelayed(kCheckTask, CHECK_INTERVAL);
				}
			}
		}
	};
}
