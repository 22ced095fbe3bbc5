/*
 * Pairs an outgoing data packet with the time it was sent, so UdpWriter can tell when it has gone
 * more than 6000 ms without an ack. retry() swaps in a new counter, which restarts that timer.
 */
package com.duowan.mobile.im.p2plinkd;

import android.os.SystemClock;

import com.duowan.mobile.parser.PP2PLinkdParser;

import java.util.concurrent.atomic.AtomicReference;

class UdpDataPacket {

	private final AtomicReference<RetryCounter> mRetry = new AtomicReference<UdpDataPacket.RetryCounter>();
	/**
	 * Milliseconds, measured against elapsedRealtime, which is monotonic and not moved by
	 * wall-clock changes.
	 */
	private static final int TIMEOUT = 6000;
	
	private static class RetryCounter {
		
		public final long sendTime;
		public final int retryCount;
		
		public RetryCounter(int count) {
			retryCount = count;
			sendTime = SystemClock.elapsedRealtime();
		}
		
		public boolean isTimeout() {
			return SystemClock.elapsedRealtime() - sendTime > TIMEOUT;
		}
	};

	public final PP2PLinkdParser.UdpTransmitData data;
	
	public UdpDataPacket(PP2PLinkdParser.UdpTransmitData d) {
		data = d;
		mRetry.set(new RetryCounter(0));
	}
	
	public boolean isTimeout() {
		return mRetry.get().isTimeout();
	}
	
	/**
	 * The new counter takes a fresh send time, so the next timeout is measured from the resend.
	 */
	public void retry() {
		RetryCounter old= mRetry.get();
		mRetry.set(new RetryCounter(old.retryCount + 1));
	}
	
}
