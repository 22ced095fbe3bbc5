/*
 * Raw frames get a sequence number in arrival order and are parsed concurrently on a cached pool,
 * then put into a map keyed by that number. A single fetch thread drains the map strictly in
 * sequence and hands each proto to a single dispatch thread, so the processor sees protos in
 * arrival order even when parsing finishes out of order. After each drain a watchdog task waits
 * for the next sequence number to appear. If none arrives within the max interval, it writes a
 * connection check request, and if nothing arrives in the network-dependent wait time it reports
 * the channel broken once. stop() disables fetching and the watchdog until the next frame arrives
 * through onRawData.
 */
package com.duowan.mobile.connection;

import android.content.Context;
import android.os.SystemClock;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ProtoParsers;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Proto解析队列，把次序的保证和网络结构解耦合。
 * 如果队列在最大间隔内没有收到消息，会往Channel扔一个轻量数据包检测是否有回应到达，如果没有及时回应，就会断开Channel。
 */
class ProtoParseQueue {

	/**
	 * Minimum gap between traffic statistics updates, in milliseconds.
	 */
	private static final long STATIS_INTERVAL = 60000; // 60 secs
	private static final String TAG = "Proto";

	/**
	 * Index is taken from mCount when the raw frame arrives; proto is filled in once a parser matches.
	 */
	private static class ProtoWrapper {
		public IProto proto;
		public final long index;
		public final byte[] data;

		public ProtoWrapper(long idx, byte[] bytes) {
			index = idx;
			data = bytes;
		}
	}

	/**
	 * Watchdog for incoming protos: post() schedules it only when it is not already running, so at
	 * most one check is pending on the fetch thread at a time.
	 */
	private class CheckTask implements Runnable {
		private final AtomicLong mBegin = new AtomicLong();
		private final AtomicBoolean mRun = new AtomicBoolean();

		public void post() {
			if (mRun.compareAndSet(false, true)) {
				mBegin.set(SystemClock.elapsedRealtime());
				mFetchThread.execute(this);
			}
		}

		public void cancel() {
			mRun.set(false);
		}

		/**
		 * Polls every WAIT_INTERVAL ms for the next expected index to appear in mParseMap. Because
		 * this runs on the fetch thread, fetch tasks queue behind it, so it must look at the map
		 * directly rather than wait for mLastIndex to move. Returns true on arrival or when
		 * cancelled, so a cancel never counts as broken, and false on timeout; a non-positive
		 * timeout returns false at once while running.
		 */
		private boolean getProtoDuring(long timeout) {
			final long begin = SystemClock.elapsedRealtime();
			long left = timeout;
			while (mRun.get() && left > 0) {
				SystemClock.sleep(WAIT_INTERVAL);
				if (mParseMap.containsKey(mLastIndex.get())) {
					return true;
				}
				// Remaining time is measured from this call's start, e.g. timeout 12000 with 5000
				// ms elapsed leaves 7000.
				left = timeout - SystemClock.elapsedRealtime() + begin;
			}
			return mRun.get() ? false : true;
		}

		@Override
		public void run() {
			boolean broken = false;
			final long begin = mBegin.get();
			if (mRun.get() && mMaxInterval.get() != INFINITE) {
				// The deadline counts from post(), not from now: with a max interval of 36000 ms
				// and this task starting 1000 ms after post, it waits 35000 ms.
				if (getProtoDuring(mMaxInterval.get() - SystemClock.elapsedRealtime() + begin)) {
					// got proto during max interval, cancel task
				} else {
					// broken unless the check request gets an answer in time
					broken = true;
					// broken stays true if the check request is null, the write fails, or building
					// or writing it throws; only an answer within the wait time clears it.
					do {
						try {
							byte[] check = mChannel.mConnector.getConnectionCheckRequest();
							if (check != null) {
								if (mChannel.writeProto(check)) {
									// wait for response; no proto arrived during wait
									// interval means data channel is broken
									broken = !getProtoDuring(getWaitTimeByNetworkType());
								}
							}
							break;
						} catch (Throwable e) {
							YLog.error(TAG, "Exception happend in onMaxProtoIntervalExpire, %s", e);
						}
					} while (false);
				}
			}
			if (broken && mRun.get()) {
				// got nothing, it's time to reconnect
				if (mStart.compareAndSet(true, false)) {
					YLog.warn(TAG, "No proto arrived in time, data channel is broken");
					mChannel.onBroken();
				}
			}
			mRun.set(false);
		}
	}

	private volatile YYTrafficStats mTrafficStats;
	private volatile ProtoStats mProtoStats;
	private final ProtoParsers mParses;
	private final DataChannel mChannel;
	private final ProtoProcessor mProcessor;

	/**
	 * Starts at -1 so the first frame gets index 0, matching mLastIndex's initial value.
	 */
	private final AtomicLong mCount = new AtomicLong(-1);

	// 保存解析完的proto，等待处理
	private final ConcurrentHashMap<Long, ProtoWrapper> mParseMap = new ConcurrentHashMap<Long, ProtoWrapper>();
	// 下一个待处理proto的序号
	private final AtomicLong mLastIndex = new AtomicLong();
	// 仅仅用来排序
	private final ExecutorService mFetchThread = ThreadPoolFactory.getSingleThreadPool();
	private final ExecutorService mDispatchThread = ThreadPoolFactory.getSingleThreadPool();	
	
	private static final long WAIT_INTERVAL = 20; // 20 msecs for waiting incoming proto
	private static final long INFINITE = -1;
	
	// proto should arrive during a max interval or alert
	private AtomicLong mMaxInterval = new AtomicLong(INFINITE);
	private final AtomicBoolean mStart = new AtomicBoolean(false);

	private final CheckTask mCheckTask = new CheckTask();

	/**
	 * Removes consecutive indexes starting at mLastIndex and stops at the first gap. Later protos
	 * stay in the map until the missing one is parsed, and that parse posts another fetch that
	 * resumes draining.
	 */
	private final Runnable mFetchTask = new Runnable() {
		private long mPrevStatis = 0;

		private void doStatis() {
			final long now = SystemClock.elapsedRealtime();
			// Updates traffic at most once per STATIS_INTERVAL; mPrevStatis is only touched on the
			// fetch thread.
			if (now - mPrevStatis > STATIS_INTERVAL) {
				mPrevStatis = now;
				if (mTrafficStats != null) {
					mTrafficStats.updateCurrentTraffics();
				}
			}
		}

		@Override
		public void run() {
			if (mStart.get()) {
				while (true) {
					final long index = mLastIndex.get();
					YLog.debug(TAG, "try to get proto %d", index);
					final ProtoWrapper pw = mParseMap.remove(index);
					if (pw != null) {
						mLastIndex.incrementAndGet();
						YLog.debug(TAG, "get proto %d, uri = %s, length = %d", pw.index, pw.proto.getUri(), pw.data.length);
						runHandleProtoInThread(pw.index, pw.proto);
					} else {
						break;
					}
				}
				doStatis();
				// Re-arms the watchdog after every drain, so it always waits for the index just
				// after the last one handled.
				mCheckTask.post();
			}
		}
	};

	public ProtoParseQueue(DataChannel channel, ProtoProcessor channelProcessor, ProtoParsers parses) {
		mChannel = channel;
		mParses = parses;
		mProcessor = channelProcessor;
	}

	public void stop() {
		mCheckTask.cancel();
		mStart.set(false);
	}

	public void setStatsUtils(ProtoStats proto, YYTrafficStats traffic) {
		if (proto != null) {
			mProtoStats = proto;
		}
		if (traffic != null) {
			mTrafficStats = traffic;
		}
	}

	/**
	 * Stored with 20% slack, e.g. 30 secs gives 36000 ms.
	 */
	public void setProtoMaxIntervalSecs(long secs) {
		// 1.2 times, in ms
		mMaxInterval.set((long) (secs * 1200));
	}

	/**
	 * Stored with 20% slack, e.g. 10000 ms gives 12000 ms.
	 */
	public void setProtoMaxInterval(long ms) {
		// 1.2 times
		mMaxInterval.set((long) (ms * 1.2));
	}

	public ProtoParsers getParses() {
		return mParses;
	}

	/**
	 * The index is taken on the caller's thread, so order follows the call order from the reader.
	 * Null or empty frames are dropped before taking an index, so they leave no gap that would
	 * stall fetching.
	 */
	public void onRawData(final byte[] proto) {
		if (proto != null && proto.length > 0) {
			mStart.set(true);
			final long index = mCount.incrementAndGet();
			ThreadPoolFactory.getCachedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					ProtoWrapper pw = tryParseProto(index, proto);
					mParseMap.put(pw.index, pw);
					YLog.debug(TAG, "parse, get proto %d, uri = %s", pw.index, pw.proto.getUri());
					mFetchThread.execute(mFetchTask);
				}
			});
		}
	}

	/**
	 * The first parser in getParsers() iteration order that returns non-null wins; a throwing
	 * parser is logged and the next one is tried. With no match the proto becomes UnknownProto, so
	 * pw.proto is never null, which the getUri() logging in onRawData and the fetch task relies
	 * on.
	 */
	private ProtoWrapper tryParseProto(long index, byte[] data) {
		ProtoWrapper pw = null;
		if (data != null) {
			do {
				pw = new ProtoWrapper(index, data);
				final Set<IProtoParser> parsers = mParses.getParsers();
				for (final IProtoParser parser : parsers) {
					IProto proto = null;
					try {
						proto = parser.parseProto(pw.data);
					} catch (Throwable e) {
						YLog.error(TAG, "Exception happend on parsing proto %d, %s", pw.index, e);
					}
					if (proto != null) {
						pw.proto = proto;
						break;
					}
				}
				if (pw.proto == null) {
					pw.proto = IProto.UnknownProto;
				}
				if (mProtoStats != null) {
					mProtoStats.recordProto(pw.proto.getUri());
				}
				YLog.debug(TAG, "parse proto %d, uri = %s", pw.index, pw.proto.getUri());
			} while (false);
		}
		return pw;
	}

	/**
	 * A single dispatch thread keeps the handling order, and catching here lets later protos still
	 * be handled after one throws.
	 */
	private void runHandleProtoInThread(final long index, final IProto proto) {
		mDispatchThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					mProcessor.handleProto(index, proto);
				} catch (Throwable ex) {
					YLog.error(TAG, "Exception happend on handling proto %s, %s", proto.getUri(), YLog.stackTraceOf(ex));
				}
			}
		});
	}

	/**
	 * 10 s on Wi-Fi or 3G; 20 s for other networks or when no context is available.
	 */
	private long getWaitTimeByNetworkType() {
		Context c = BasicConfig.instance().context();
		if (c != null) {
			switch (NetworkUtils.getMyNetworkType(c)) {
			case NetworkUtils.NET_WIFI:
				// fall through
			case NetworkUtils.NET_3G:
				return TimeUnit.SECONDS.toMillis(10);
			default:
				break;
			}
		}
		return TimeUnit.SECONDS.toMillis(20);
	}
}
