/*
 * Measures bytes received and sent by this app's uid through Android TrafficStats, counted from
 * the values read at construction, and splits that growth by network type. NetworkMonitor
 * callbacks keep mNetType current. When the type changes, the bytes since the last sample are
 * credited to the old type. Every query also takes a sample and credits it to the current type.
 * updateTraffics is the one place that reads the counters and moves the per-sample baselines, so
 * each byte lands in exactly one per-type bucket. Per-type results are handed out as fresh
 * NetTypeInfo-keyed copies, or null when the device lacks TrafficStats support.
 */
package com.duowan.mobile.connection;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.utils.NetworkMonitor;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class YYTrafficStats implements NetworkMonitor.OnNetworkChange {
    private static final String TAG = "Traffic";
    private static final int NO_TYPE = -1;

    /**
     * Each NetTypeInfo resolves its display name once, when it is created. It does not override
     * equals or hashCode, so two instances for the same type are distinct map keys.
     */
    public static class NetTypeInfo {
        public final int type;
        public final String name;
        public NetTypeInfo(int _type) {
            this.type = _type;
            this.name = NetworkUtils.getNetwrokNameByType(BasicConfig.instance().context(), _type);
        }
    }

    /**
     * True only when both uid counters were supported at construction. When false, no sampling
     * happens: the per-type maps stay empty and the getTotal* methods return 0.
     */
    private final boolean mTrafficStats;
    private final int mMyUid;
    /**
     * Counter values at construction; every reported total is the current value minus these.
     */
    private final long mInitTotalRx;
    private final long mInitTotalTx;

    /**
     * Latest raw counter values, refreshed on each sample.
     */
    private final AtomicLong mTotalRx = new AtomicLong();
    private final AtomicLong mTotalTx = new AtomicLong();

    /**
     * Baseline of the previous sample. The difference between a new reading and this value is the
     * delta credited to a network type.
     */
    private final AtomicLong mInitRxBytes = new AtomicLong();
    private final AtomicLong mInitTxBytes = new AtomicLong();

    /**
     * Network type that current traffic is credited to. It stays NO_TYPE until a callback or
     * getCurrentNetType fills it in.
     */
    private final AtomicInteger mNetType = new AtomicInteger(NO_TYPE);

    /**
     * Accumulated deltas keyed by connectivity type; NO_TYPE can appear as a key when no active
     * network was found.
     */
    private ConcurrentHashMap<Integer, Long> mRxBytesMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Long> mTxBytesMap = new ConcurrentHashMap<>();

    YYTrafficStats() {
        NetworkMonitor.instance().addListener(this);

        mMyUid = android.os.Process.myUid();
        mInitTotalRx = TrafficStats.getUidRxBytes(mMyUid);
        mTotalRx.set(mInitTotalRx);

        mInitTotalTx = TrafficStats.getUidTxBytes(mMyUid);
        mTotalTx.set(mInitTotalTx);

        // TrafficStats.UNSUPPORTED from either counter disables accounting entirely.
        mTrafficStats = mInitTotalRx != TrafficStats.UNSUPPORTED && mInitTotalTx != TrafficStats.UNSUPPORTED;
        if (mTrafficStats) {
            mInitRxBytes.set(mInitTotalRx);
            mInitTxBytes.set(mInitTotalTx);
        } else {
            Log.e("TrafficDebug", "Device doesn't support TrafficStats");
            YLog.warn(TAG, "Device doesn't support TrafficStats");
        }
    }

    @Override
    public void onDisconnected(int type) {
        // Only a disconnect of the tracked type flushes traffic to that type. The type itself is
        // not cleared, so later samples keep crediting it.
        if (mNetType.get() ==type) {
            updateCurrentTraffics();
        }
    }

    @Override
    public void onConnected(int type) {
        updateTrafficsIfNetworkChange(type);
    }

    @Override
    public void onConnecting(int type) {
        updateTrafficsIfNetworkChange(type);
    }

    /**
     * Example: counters were rx 1000, tx 500 at start and are now 4000, 1500, so this returns 3000
     * + 1000 = 4000.
     */
    public long getTotalBytes() {
        updateCurrentTraffics();
        return mTotalRx.get() - mInitTotalRx + mTotalTx.get() - mInitTotalTx;
    }

    public long getTotalRxBytes() {
        updateCurrentTraffics();
        return mTotalRx.get() - mInitTotalRx;
    }

    public long getTotalTxBytes() {
        updateCurrentTraffics();
        return mTotalTx.get() - mInitTotalTx;
    }

    public Map<NetTypeInfo, Long> getRxBytesWithNetType() {
        return getBytesWithNetType(mRxBytesMap);
    }

    public Map<NetTypeInfo, Long> getTxBytesWithNetType() {
        return getBytesWithNetType(mTxBytesMap);
    }

    /**
     * Returns an empty string when unsupported. For each direction, it lists the per-type bytes
     * and then appends the total, the per-type sum and their gap, but only when the two differ.
     */
    public String trafficsToString() {
        String info = "";
        if (mTrafficStats) {
            StringBuilder sb = new StringBuilder("Received:[");
            Map<NetTypeInfo, Long> rxMap = getBytesWithNetType(mRxBytesMap);
            final long totalRx = mTotalRx.get() - mInitTotalRx;
            // The per-type sum includes every entry, even the zero or negative ones that are not
            // printed.
            long rx = appendTrafficInfo(sb, rxMap);
            if (rx != totalRx) {
                sb.append("Total: " + totalRx + ", "+ rx + ", Gap: " + (totalRx - rx));
            }
            sb.append("]; ");
            sb.append("Sent:[");
            Map<NetTypeInfo, Long> txMap = getBytesWithNetType(mTxBytesMap);
            final long totalTx = mTotalTx.get() - mInitTotalTx;
            long tx = appendTrafficInfo(sb, txMap);
            if (tx != totalTx) {
                sb.append("Total: " + totalTx + ", "+ tx + ", Gap: " + (totalTx - tx));
            }
            sb.append("]");

            info = sb.toString();
        }
        return info;
    }

    void updateCurrentTraffics() {
        updateTraffics(getCurrentNetType());
    }

    /**
     * Lazily takes the type of the active network when no callback has set one yet. If there is no
     * active network it returns NO_TYPE without storing it, and the sample is credited under key
     * -1.
     */
    private int getCurrentNetType() {
        int curNetType = mNetType.get();
        if (curNetType == NO_TYPE) {
            NetworkInfo activeNetwork = NetworkUtils.getActiveNetwork(BasicConfig.instance().context());
            if (activeNetwork != null) {
                curNetType = activeNetwork.getType();
                mNetType.set(curNetType);
            }
        }
        return curNetType;
    }

    /**
     * Samples first, so the copy includes traffic up to this call. New NetTypeInfo keys are built
     * on every call.
     */
    private Map<NetTypeInfo, Long> getBytesWithNetType(ConcurrentHashMap<Integer, Long> bytesMap) {
        Map<NetTypeInfo, Long> netTypeBytes = null;
        if (mTrafficStats) {
            updateCurrentTraffics();

            netTypeBytes = new HashMap<>();

            for (Map.Entry<Integer, Long> entry : bytesMap.entrySet()) {
                netTypeBytes.put(new NetTypeInfo(entry.getKey()), entry.getValue());
            }
        }
        return netTypeBytes;
    }

    /**
     * Prints only positive entries, joined by ", ", but returns the sum of all entries. Example:
     * values 300 and 0 print one item as name:300bytes and return 300.
     */
    private long appendTrafficInfo(StringBuilder sb, Map<NetTypeInfo, Long> netTypeBytes){
        int index = 0;
        long totalKnownNet = 0;
        for (Map.Entry<NetTypeInfo, Long> entry : netTypeBytes.entrySet()) {
            long bytes = entry.getValue();
            totalKnownNet += bytes;
            if (bytes > 0) {
                if (index > 0) {
                    sb.append(", ");
                }
                index++;
                sb.append(entry.getKey().name);
                sb.append(":");
                sb.append(bytes);
                sb.append("bytes");
            }
        }

        return totalKnownNet;
    }

    private void updateTrafficsIfNetworkChange(int type) {
        // getAndSet records the new type and returns the previous one in a single atomic step.
        final int curType = mNetType.getAndSet(type);
        // Credit the traffic so far to the previous network type
        if (!mTrafficStats || curType == NO_TYPE || curType == type) {
            // With no previous type, nothing is credited here. That traffic stays above the
            // baseline and goes to whatever type the next sample uses.
            return;
        }
        updateTraffics(curType);
    }

    /* There might be a small time gap between updating traffic stats and netType.  */
    private void updateTraffics(final int netType) { // netType is not changed during the method call.
        if (mTrafficStats) {
            final long rx = TrafficStats.getUidRxBytes(mMyUid);
            final long tx = TrafficStats.getUidTxBytes(mMyUid);
            mTotalRx.set(rx);
            mTotalTx.set(tx);
            // getAndSet moves the baseline to the new reading, so the next sample counts only
            // later bytes. Example: baseline 1000, reading 1600 credits 600, and the baseline
            // becomes 1600.
            long rxDiff = rx - mInitRxBytes.getAndSet(rx);
            long txDiff = tx - mInitTxBytes.getAndSet(tx);

            // Accumulate traffic stats values for the netType
            synchronized(this) {
                Long preVal = mRxBytesMap.get(netType);
                mRxBytesMap.put(netType, preVal==null ? rxDiff : preVal+rxDiff);
                preVal = mTxBytesMap.get(netType);
                mTxBytesMap.put(netType, preVal==null ? txDiff : preVal+txDiff);
            }
        }
    }
}
