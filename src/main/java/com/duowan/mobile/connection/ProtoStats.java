/*
 * Counts received protos per uri while enabled and returns a snapshot sorted by count, highest
 * first. Counting and snapshotting share the instance lock; the enable flag is read before
 * locking, so disabled calls take no lock.
 */
package com.duowan.mobile.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProtoStats {
	public static class ProtoStatsInfo {
		public final Object uri;
		public final int count;

		public ProtoStatsInfo(Object uri, int count) {
			this.uri = uri;
			this.count = count;
		}
	}

	private HashMap<Object, Integer> mProtoCount = new HashMap<Object, Integer>();
	private AtomicBoolean mEnable = new AtomicBoolean();

	// record proto received
	public void recordProto(Object uri) {
		if (mEnable.get()) {
			synchronized (this) {
				Integer cnt = mProtoCount.get(uri);
				if (cnt == null) {
					cnt = 0;
				}
				cnt += 1;
				mProtoCount.put(uri, cnt);
			}
		}
	}

	public void enableStatistic(boolean enable) {
		mEnable.getAndSet(enable);
	}

	/**
	 * Copies under the lock so building and sorting the list run without holding it; entries with
	 * equal counts come out in no fixed order.
	 */
	public List<ProtoStatsInfo> getProtoStatsData() {
		final Map<Object, Integer> data = new HashMap<Object, Integer>();
		synchronized (this) {
			for (Map.Entry<Object, Integer> entry : mProtoCount.entrySet()) {
				data.put(entry.getKey(), entry.getValue());
			}
		}
		List<ProtoStatsInfo> list = new ArrayList<ProtoStatsInfo>();
		for (Map.Entry<Object, Integer> entry : data.entrySet()) {
			list.add(new ProtoStatsInfo(entry.getKey(), entry.getValue()));
		}
		Collections.sort(list, new Comparator<ProtoStatsInfo>() {
			@Override
			public int compare(ProtoStatsInfo lhs, ProtoStatsInfo rhs) {
				// Counts are at least 1, so the difference stays in int range and sorts highest
				// first.
				return rhs.count - lhs.count;
			}
		});
		return list;
	}
	
	/**
	 * Produces text such as "ProtoStats:[a: 5, b: 2]", highest count first, with each uri rendered
	 * by its toString.
	 */
	public String statsToString() {
		List<ProtoStatsInfo> data = getProtoStatsData();
		int idx = 0;
		StringBuilder sb = new StringBuilder("ProtoStats:[");
		for (ProtoStatsInfo p : data) {
			if (idx++ > 0) {
				sb.append(", ");
			}
			sb.append(p.uri);
			sb.append(": ").append(p.count);
		}
		sb.append("]");
		return sb.toString();
	}
}
