/*
 * Reads frames from a DataChannel on its own thread and passes each to a ProtoParseQueue until
 * stopped or the connection is lost. start stores the channel and queue and spawns the thread;
 * stop clears them, and the loop ends once mStart is false or a newer start has replaced this
 * thread. A read timeout reports the channel broken only on the second timeout in a row without
 * network, while other exceptions and out-of-memory errors report it at once.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ProtoReader implements Runnable {
	private static final String TAG = "login";
	private final AtomicReference<DataChannel> mConn = new AtomicReference<DataChannel>();
	private final AtomicReference<ProtoParseQueue> mQueue = new AtomicReference<ProtoParseQueue>();
	private final AtomicReference<Thread> mThread = new AtomicReference<Thread>();

	private AtomicBoolean mStart = new AtomicBoolean();
	
	/**
	 * Counts consecutive timeouts seen without network; only the reader thread touches it.
	 */
	private int mNetworkCheckTimes = 0;
	
	public void start(DataChannel conn, ProtoParseQueue queue) {
		if (mStart.compareAndSet(false, true)) {
			YLog.debug(TAG, "ProtoReader.start");
			Thread thread = new Thread(this);
			mThread.set(thread);
			mConn.set(conn);
			mQueue.set(queue);
			thread.start();
		}
	}

	public void stop() {
		if (mStart.compareAndSet(true, false)) {
			YLog.debug(TAG, "ProtoReader.stop");
			mConn.set(null);
			mQueue.set(null);
		}
	}

	@Override
	public void run() {
		YLog.info(TAG, "ProtoReader start");
		// A thread from an earlier start that is still blocked in a read leaves on its next pass
		// instead of running alongside the new one.
		while (mStart.get() && mThread.get() == Thread.currentThread()) {
			final DataChannel conn = mConn.get();
			if (conn != null && conn.isConnected()) {
				if (conn.isConnected()) {
					try {
						ProtoParseQueue queue = mQueue.get();
						if (queue == null) {
							throw new IllegalStateException("Not found ProtoParseQueue in ProtoReader");
						}
						byte[] proto;
						// Keeps reading until readOneProto returns null, then the outer loop
						// re-checks state and reads again.
						do {
							proto = conn.readOneProto();
							if (proto != null) {
								queue.onRawData(proto);
							}
						} while (proto != null);
					} catch (SocketTimeoutException ste){// Socket read time out,检查网络是否可用
						// Any timeout with network available resets the count, so only two
						// timeouts in a row without network report broken.
						boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
						if(isNetworkAvailable) {
							mNetworkCheckTimes = 0;
						}
						else {
							// report broken only on the second timeout in a row without network
							if (mNetworkCheckTimes == 0) {
								mNetworkCheckTimes++;
							}
							else {
								mNetworkCheckTimes = 0;
								YLog.error(this, "network is broken");
								reportBroken(conn);
							}
						}
					}
					catch (Exception ex) {
						YLog.error(this, "Exception happened in ProtoReader(%s) read, %s", conn.getRemoteAddress().toString(),
								ex.toString());
						reportBroken(conn);
					} catch (OutOfMemoryError ex) {
						YLog.error(this, "OOM in ProtoReader, %s", ex);
						reportBroken(conn);
					}
				} else {
					YLog.info(this, "ProtoReader started but socket is null or not connected");
					break;
				}
			} else {
				YLog.info(this, "ProtoReader started but connector is null or not connected");
				break;
			}
		}
		// Only the thread still registered clears mStart, so a stale thread exiting does not stop
		// a newer reader.
		if (mThread.compareAndSet(Thread.currentThread(), null)) {
			mStart.set(false);
		}
		YLog.debug(TAG, "ProtoReader quit");
	}

	/**
	 * Clearing mStart ends the read loop. compareAndSet gives at most one onBroken per connection, and
	 * it runs on a pool thread so the reader thread can exit.
	 */
	private void reportBroken(final DataChannel conn) {
		// The thread check keeps a stale reader thread from reporting a connection that belongs to
		// a newer start.
		if (conn != null && mThread.get() == Thread.currentThread() && mConn.compareAndSet(conn, null)) {
			mStart.set(false);
			ThreadPoolFactory.getCachedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					YLog.warn(TAG, "fail to read proto so data channel is broken");
					conn.onBroken();
				}
			});
		}
	}
}
