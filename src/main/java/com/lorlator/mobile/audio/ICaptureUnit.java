package com.lorlator.mobile.audio;

import com.lorlator.mobile.mediasdk.AudioTapeManager;

public interface ICaptureUnit {

	void init();
	
	void release();
	
	void start();
	
	void stop();
	
	boolean isStarted();

	/**
	 * Same signature as IAudioClient.setAGC. setEncoderType and setMicType below also match
	 * IAudioClient.
	 */
	void setAGC(boolean isCurTE, int rate);

	void setEncodedDataHandler(AudioTapeManager.IEncodedDataHandler handler);
	
	void setEncodedDataExHandler(AudioTapeManager.IEncodedDataExHandler handler);

	void setRecordDeviceListener(AudioIntefaces.IRecordDeviceListener listener);	
	 /* Set the audio encoder attributes
	    used to encode the pcm data to audio format data */
	public void setEncoderType(int codecType, boolean enableFec, boolean enableDtx, int complex);

	void setMicType(int type);
}
