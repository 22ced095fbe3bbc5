/*
 * Runs a single background selector loop for many channels. setEvent records each NIORunnable's
 * interest ops in mReqMap from any thread and starts the loop if needed. Each pass of the loop
 * re-registers every non-blocking channel and calls its onInterval, which drives the beats; then
 * it selects and calls onRead on readable channels. mReqMap is shared between threads and guarded
 * by its own monitor, while mWorkingList and mSelMap are touched only by the loop thread.
 */
package com.lorlator.mobile.video.network;

import com.lorlator.mobile.util.Log;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NIORunner implements Runnable {
	private AtomicBoolean mRunning = new AtomicBoolean(false);
	/**
	 * Non-null from start until stop has joined the thread; start uses it to make repeated calls
	 * do nothing.
	 */
	private volatile Thread mThread;
	private NIORunnable mTimmer = null;
	private HashMap<NIORunnable, ReqInfo> mReqMap = new HashMap<NIORunnable, ReqInfo>();
	private HashMap<SelectionKey, ReqInfo> mSelMap = new HashMap<SelectionKey, ReqInfo>();
	private LinkedList<ReqInfo> mWorkingList = new LinkedList<ReqInfo>();
	private volatile Selector mSelector;
	/**
	 * Rewritten on each pass by every registered runnable's onInterval, so the value returned by
	 * the last one in the pass is used.
	 */
	private int selectTimeout = 5; // select timeout in milliseconds
	
	public synchronized void start() {
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.setName("NetLoop");

			Log.i("yy-network", "NIO selector thread starting...");
			mRunning.set(true);
			mThread.start();
		}
	}
	
	public synchronized void stop() {
		if (mThread != null) {
			// Clearing the flag ends the loop after the current pass. The interrupt wakes a
			// blocked select, and join waits until the selector has been closed.
			mRunning.set(false);
			android.util.Log.e("mark", "NIORunner.stop()....");
	        try {
	        	mThread.interrupt();
	        } catch (Exception e) {
				e.printStackTrace();
	        }
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}
	}
	
	public boolean isRunning() {
		return mRunning.get();
	}

	public void setTimer(NIORunnable r) {
		mTimmer = r;
	}

	public void setEvent(NIORunnable r, int op) {
		if (r == null) {
			Log.e("yy-network", "setEvent get null NIORunnable");
			return;
		}

		ReqInfo info = null;
		synchronized (mReqMap) {
			info = mReqMap.get(r);
			if (info == null) {
				info = new ReqInfo();
				mReqMap.put(r, info);
				Log.d("yy-network", "setEvent addr=" + r.address() + ", info=" + info);
			}
			info.runnable = r;
			// Ops are ORed in, so repeated calls only add interest and never remove any.
			info.op |= op;
		}

		if (mSelector != null) {
			// Wakes a pending select so the new request is registered on the next pass instead of
			// after the timeout.
			mSelector.wakeup();
		}

		if (!mRunning.get()) {
			android.util.Log.e("mark", "start NIORunner in NIORunner.setEvent(" + r + "," + op + ")");
			this.start();
		}
	}

	public void remove(NIORunnable r) {
		if (r == null) {
			Log.e("yy-network", "remove get null NIORunnable");
			return;
		}

		ReqInfo info = null;
		synchronized (mReqMap) {
			info = mReqMap.remove(r);
		}

		Log.d("yy-network", "remove addr=" + r.address() + ", info=" + info);
		if (info != null && info.selKey != null) {
			// A cancelled key is deregistered by the selector during its next select.
			info.selKey.cancel();
		}
	}

	private void prepareSelect() {
		// Copying the requests under the lock lets channel registration and onInterval run without
		// blocking setEvent or remove.
		mWorkingList.clear();
		synchronized (mReqMap) {
			Collection<ReqInfo> c = mReqMap.values();
			for (ReqInfo info : c) {
				mWorkingList.add(info);
			}
		}

		mSelMap.clear();
		for (ReqInfo info : mWorkingList) {
			
			if (info.runnable == null) {
				Log.w("yy-network", "info.runnable == null");
				continue;
			}

			// A blocking channel cannot be registered with a selector, so it gets neither
			// selection nor onInterval calls here.
			if (info.runnable.isBlocking()) {
				Log.w("yy-network", "ignore blocking mode channel, addr=" + info.runnable.address());
				continue;
			}

			try {
				// Registering an already registered channel returns its existing key with the
				// interest set updated, so this runs safely on every pass.
				info.selKey = info.runnable.channel().register(mSelector, info.op);
				mSelMap.put(info.selKey, info);
			} catch (CancelledKeyException e) {
				// The old key is deregistered by the next select; the request is retried on the next pass.
				continue;
			} catch (ClosedChannelException e) {
				Log.w("yy-network",
						"channel is closed but not removed from the map, " + "addr=" + info.runnable.address());
				synchronized (mReqMap) {
					mReqMap.remove(info.runnable);
				}
				continue;
			}

			selectTimeout = info.runnable.onInterval();
		}

		if (mTimmer != null)
			mTimmer.onInterval();
	}

	@Override
	public void run() {
		Log.i("yy-network", "NIO selector thread started");

		try {
			mSelector = Selector.open();
		} catch (Exception e) {
			Log.e("yy-network", "NIO selector.open", e);
			mRunning.set(false);
			return;
		}

		while (mRunning.get()) {
			try {
				prepareSelect();
				try {
					// Timeout in milliseconds, taken from the last onInterval; wakeup or an
					// interrupt returns earlier.
					mSelector.select(selectTimeout);
				} catch (CancelledKeyException e) {
					continue;
				}

				Set<SelectionKey> keys = mSelector.selectedKeys();
				for (Iterator<SelectionKey> i = keys.iterator(); i.hasNext();) {
					SelectionKey key = i.next();
					ReqInfo info = mSelMap.get(key);
					
					if (info != null) {
						if (key.isReadable()) {
							info.runnable.onRead();
							i.remove();
						}
						synchronized (mReqMap) {
							info.op |= SelectionKey.OP_READ;
						}
					}
				}
			} catch (Exception e) {
				Log.e("yy-network", "NIO selector thread exception", e);
			}

		}
		mRunning.set(false);
		try {
			mSelector.close();
		} catch (Exception e) {
			Log.e("yy-network", "NIO selector.close", e);
		}
		// Cleared so that setEvent no longer calls wakeup on a closed selector.
		mSelector = null;
		Log.i("yy-network", "NIO selector thread stopped");
	}

	/**
	 * One request per runnable: its most recent selection key, the runnable itself and the ops it
	 * has accumulated.
	 */
	static class ReqInfo {
		SelectionKey selKey;
		NIORunnable runnable;
		int op;
	}
}
