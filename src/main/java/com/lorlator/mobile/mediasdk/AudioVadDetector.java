/*
 * Tracks runs of silent and voiced reports and calls IVadStateChange.onMute only when the speaking
 * state changes. It passes true after enough silence while speaking, and false after enough voice
 * while not speaking. Thresholds are given in milliseconds and stored as 20ms frame counts, and
 * each report adds the number of frames it covers.
 */
package com.lorlator.mobile.mediasdk;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;

public class AudioVadDetector {
	
	public static class VadConfig {
		public int mMuteThresMs;
		public int mVoiceThresMs;
	}
	
	public static interface IVadStateChange {
		public void onMute(int uid, boolean isMute);
	}
	
	private IVadStateChange mStateHandler;
	private int mEmptyVoiceRecvCount = 0;
	private int mNormalVoiceRecvCount = 0;
	private boolean mIsSpeaking = false;
	private int mMuteThresCount = 0x40000000;
	private int mVoiceThresCount = 0;
	private int mUid = 0;
	
	long mLastVoiceTimestamp = SystemClock.uptimeMillis();
	
	public AudioVadDetector(int uid) {
		mUid = uid;
	}

	public void setStateHandler(IVadStateChange stateHandler) {
		mStateHandler = stateHandler;
	}
	
	/**
	 * Integer division drops remainders: 1000 ms gives 50 frames, 30 ms gives 1, and anything
	 * under 20 gives 0, so a single report is then enough.
	 */
	public void setVadConfig(int muteDetectIntervInMs, int voiceDetectIntervInMs) {
		Log.d("test", "setVadConfig muteDetectInMs=" + muteDetectIntervInMs + ",voiceDetectInMs=" + voiceDetectIntervInMs);
		// thresholds are counted in 20ms frames
		mMuteThresCount = muteDetectIntervInMs / 20;
		mVoiceThresCount = voiceDetectIntervInMs / 20;
	}
	
	public long getLastVoiceTimestamp() {
		return mLastVoiceTimestamp;
	}
	
	/**
	 * A report of the other kind zeroes the opposite counter, so only an unbroken run reaches a
	 * threshold, and mIsSpeaking makes each transition fire once.
	 */
	public void vadDetectNoVoice(boolean isNoVoice, int voicePacketNum) {
		if(isNoVoice) {
			mNormalVoiceRecvCount = 0;
			mEmptyVoiceRecvCount += voicePacketNum;
			// check whether speaking stopped
			if(mIsSpeaking && mEmptyVoiceRecvCount >= mMuteThresCount) {
				mIsSpeaking = false;
				if(mStateHandler != null) {
					mStateHandler.onMute(mUid, true);
				}
			}
		} else {
			mEmptyVoiceRecvCount = 0;
			mNormalVoiceRecvCount += voicePacketNum;
			mLastVoiceTimestamp = SystemClock.uptimeMillis();
			// check whether speaking started
			if(!mIsSpeaking && mNormalVoiceRecvCount >= mVoiceThresCount) {
				mIsSpeaking = true;
				if(mStateHandler != null) {
					mStateHandler.onMute(mUid, false);
				}
			}
		}
	}
	
	
	
}
