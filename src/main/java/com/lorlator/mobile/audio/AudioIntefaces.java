/*
 * Groups the callback and query interfaces that audio components use to pass voice frames, report
 * link quality, and signal connection, player, peer and recording-device events.
 */
package com.lorlator.mobile.audio;

import com.lorlator.mobile.audio.audiors.AudioRSP2pStat;
import com.lorlator.mobile.mediasdk.VoiceFrame;

public final class AudioIntefaces {

	public static interface IVoiceDataHandler {
		void onVoiceData(VoiceFrame vf, boolean isFEC);

		int getWorstLinkLossRate();

		void onRSP2pStat(AudioRSP2pStat stat);
	}

	public static interface IConnectionStatusRender {
		int getMediaMaxRtt();
	}

	public static interface IPlayLossRate {
		/**
		 * AudioStrategy compares getPlayLossRate() against this value with >=, so a rate of
		 * exactly 0.05 already counts as high.
		 */
		public static final float kPlayLossHigh = 0.05f;

		float getPlayLossRate();
	}

	public static interface IOnPlayerChange {
		void onChange(int[] visibleUids, int change);
	}

	public static interface IOnConnectEvent {
		void onChange(int change);
	}
	
	public static interface IPeerConnectListener{
		void onPeerConnected();
	}
	
	public static interface IPeerAliveListener {
		void onPing();
	}
	
	public static interface IRecordDeviceListener{
	    /* Some error happened then we can't not record sucessful */
	    void onError();
	}
}
