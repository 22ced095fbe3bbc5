/*
 * Runs a socket read loop on a single-thread executor and passes each message to the listener.
 * Before each read round it calls checkTimeoutData. The loop ends on interrupt, on any error, or
 * on a read timeout while the network is down. It then calls onBroken and releases the latch so
 * that await() returns.
 */
package com.duowan.mobile.im.p2plinkd;

import com.duowan.mobile.connection.socket.SocketBase;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

class UdpReader implements Runnable {
	
	public static final int READ_RETRY = 2;

	private final ExecutorService mReadThread = ThreadPoolFactory.getSingleThreadPool();
	private final CountDownLatch mSignal = new CountDownLatch(1);
	private final ReaderListener mListener;
	private final SocketBase mSocket;
	
	public UdpReader(SocketBase socket, ReaderListener listener) {
		mSocket = socket;
		mListener = listener;
	}
	
	public void start() {
		mReadThread.execute(this);
	}
	
	public void stop( ) {
		mReadThread.shutdownNow();
	}
	
	@Override
	public void run() {
		int readRetry = 0;
		while (true) {
			try {
				mListener.checkTimeoutData();
				readProto();
				// readProto returns on a null read or on interrupt; only an interrupt ends the
				// loop, while a null read starts another round.
				if (Thread.currentThread().isInterrupted()) {
					YLog.info(this, "Udp reader, interrupted");
					mListener.onBroken();
				} else {
					readRetry = 0;
					continue;
				}
			} catch (SocketTimeoutException e) {
				YLog.info(this,"udp reader, timeout");
				// a read timeout only ends the reader when the network is gone
				if (NetworkUtils.isNetworkAvailable()) {
					readRetry = 0;
					continue;
				}
				mListener.onBroken();
			} catch (Exception e) {
				YLog.error(this, "Exception happened in udp reader, %s", e);
				mListener.onBroken();
			} catch (OutOfMemoryError e) {
				YLog.error(this, "OOM in udp reader, %s", e);
				mListener.onBroken();
			}
			
			// Reached on every exit path, so a caller blocked in await() always wakes once the
			// loop ends.
			mSignal.countDown();
			break;
		}
	}
	
	private void readProto() throws Exception {
		// Null means nothing more to read this round, so control returns to run(), which runs the
		// timeout check again.
		while (!Thread.currentThread().isInterrupted()) {
			byte[] bytes = mSocket.readOneProto();
			if (bytes != null) mListener.onProto(bytes);
			if (bytes == null) break;
		}
	}
	
	public void await() {
		try {
			mSignal.await();
		} catch (InterruptedException e) {
			
		}
	}
	
	public static interface ReaderListener {
		void onProto(byte[] bytes);
		void onBroken();
		void checkTimeoutData();
	}
}
