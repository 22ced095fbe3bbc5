/*
 * Interface implemented by network channels, used to send and read data, control the keep-alive
 * beats and report RTT and traffic statistics.
 */
package com.lorlator.mobile.video.network;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface NetSender {

	/**
	 * Header sizes in bytes: IPv4 and TCP headers without options take 20 bytes each, and a UDP
	 * header takes 8.
	 */
	int IP_HEADER_LENGTH = 20;
	int TCP_HEADER_LENGTH = 20;
	int UDP_HEADER_LENGTH = 8;
	int MAX_PKT_SIZE = 1400;

	int ulSend();

	int ulRecv();

	int rttMS();

	int rttRS();

	InetSocketAddress address();

	void setBlockingMode(boolean isBlocking);

	boolean isBlocking();

	boolean prepare();

	void close();

	boolean write(ByteBuffer b);

	ByteBuffer read();
	
	boolean checkBeat();
	
	void enableHeartBeat(boolean enable);

	void enableCheckBeat(boolean enable);
	
	void enableP2PBeat(boolean enable);
	
	void enableLinkCheck(boolean enable);
	
	boolean isTcp();

	int pktsWrite();
	
	int pktsRead();
	
	int p2pRtt();

	long bytesWrite();
	
	long bytesRead();
	
	int pktsVideoReadAll();
	
	int pktsVideoReadNoDup();
	
	long bytesVideoReadFec();

	int linkQuality();
}
