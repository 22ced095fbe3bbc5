/*
 * Queues outgoing frames and writes them on a dedicated thread in FIFO order. write accepts data
 * only while the channel is connected and wakes the thread, which writes one frame per pass and
 * then waits on this object until notified. A failed socket write reports the channel broken and
 * stops the writer; stop clears the queue, so frames still pending are dropped.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.utils.YLog;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ProtoWriter implements Runnable {
	private static class DataWrapper {
		public byte[] data;
		public Object tag;

		public DataWrapper(byte[] bytes, Object name) {
			data = bytes;
			tag = name;
		}
	}

	private static final String TAG = "login";

	private final AtomicReference<DataChannel> mConn = new AtomicReference<DataChannel>();
	private AtomicBoolean mRun = new AtomicBoolean();
	private ConcurrentLinkedQueue<DataWrapper> mDataQueue = new ConcurrentLinkedQueue<DataWrapper>();

	public void start(DataChannel conn) {
		if (mRun.compareAndSet(false, true)) {
			mConn.set(conn);
			new Thread(this).start();
		}
	}

	public void stop() {
		if (mRun.compareAndSet(true, false)) {
			mConn.set(null);
			mDataQueue.clear();
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public boolean write(byte[] data) {
		return write(data, null);
	}

	/**
	 * True means the data was queued, not that it reached the socket.
	 */
	public boolean write(byte[] data, String name) {
		if (data != null) {
			DataChannel conn = mConn.get();
			if (conn != null && conn.isConnected()) {
				mDataQueue.add(new DataWrapper(data, name));
				synchronized (this) {
					notifyAll();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		YLog.info(TAG, "ProtoWriter start");
		while (mRun.get()) {
			DataChannel conn = mConn.get();
			if (conn != null && conn.isConnected()) {
				DataWrapper dw = mDataQueue.poll();
				if (dw != null) {
					if (dw.tag != null) {
						YLog.debug(this, "write proto %s", dw.tag);
					}
					if (dw.data != null) {
						// A null payload is skipped, while a failed write ends the thread after
						// reporting the channel broken.
						if (!conn.writeToSocket(dw.data)) {
							YLog.warn(TAG, "fail to write to socket, data channel is broken");
							conn.onBroken();
							stop();
							break;
						}
					}
				}
				// The wait is skipped while frames remain, so the queue drains one frame per pass;
				// an interrupt just loops back to re-check mRun.
				try {
					// checked under the lock so a notify between check and wait is not lost
					synchronized (this) {
						if (mRun.get() && mDataQueue.isEmpty()) {
							wait();
						}
					}
				} catch (InterruptedException e) {
				}
			} else {
				// A cleared or disconnected channel ends the thread, and stop() drops anything
				// still queued.
				stop();
				break;
			}
		}
		YLog.info(TAG, "ProtoWriter quit");
	}
}
