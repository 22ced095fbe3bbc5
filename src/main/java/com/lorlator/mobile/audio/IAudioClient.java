/*
 * Defines what an audio call client offers: connection lifecycle, setup through prepare, recorder
 * and volume control, codec, VAD, AGC and jitter-buffer tuning, media server addresses, and the
 * p2p sending mode.
 */
package com.lorlator.mobile.audio;

import com.lorlator.mobile.audio.net.IRequestMSListener;
import com.lorlator.mobile.mediasdk.IPInfo;

import java.util.List;

public interface IAudioClient {

	void connect();
	
	void disconnect();
	
	void pause();
	
	void resume();
	
	void prepare(int connectionNumber, int connectionType, int selfUid, byte[] rsaModulus,
				 int rsaPublicExponent, int streamType);
	
	void setIsCaller(boolean isCaller);
	
	void setConnectionNumber(int number);
	
	void setRegetMediaAddrs(List<IPInfo> addrs);
	
	void setMicType(int type);
	
	void stopRecorder();

	void startRecorder();
	
	void changeSystemVol(int mode);
	
	void setVolLevel(int level);
	
	void setAGC(boolean isCurTE, int rate);
	
	void setVadConfig(int threshold, int pretime);
	
	void enablePeerAliveCheck(boolean enable);
	
	void setMediaAddrs(List<IPInfo> addr);
	
	void setMediaAddrsRegetListener(IRequestMSListener listener);
	
	void setEncoderType(int codecType, boolean enableFec, boolean enableDtx, int complex);

	/**
	 * AudioStrategy calls this with both flags true to send through relay and p2p together, and
	 * with both false when loss is high on other network types.
	 */
	void enableP2p(boolean relaySend, boolean tryP2pSend);

	void setJitterBuffer(int minBufSize, int maxBufSize);

	void stopStatistics();
}
