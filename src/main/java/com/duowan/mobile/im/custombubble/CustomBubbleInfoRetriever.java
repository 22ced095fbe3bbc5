/*
 * Keeps a process-wide cache from uid to bubble string and a timestamp, and refreshes it from
 * IMService. Requests go out through queryNow, and each is tagged with an identifier taken from an
 * atomic counter. Query replies and pushed updates arrive through a main-looper callback handler
 * and are written into the cache with putValueAsync. An entry is stale when its timestamp differs
 * from now by more than the expiry interval, which is five minutes by default. mQueried records
 * when each uid was last requested, so the same uid is not requested again within one second.
 */
package com.duowan.mobile.im.custombubble;

import android.os.Looper;
import android.os.SystemClock;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;
import com.duowan.mobile.utils.assoccache.AssocCacheCreator;
import com.duowan.mobile.utils.assoccache.IntToObjCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 自定义气泡检索器
 */
public final class CustomBubbleInfoRetriever {

    /**
     * 初始化标识符的值
     */
    private static final int START_VALUE = Integer.MIN_VALUE;

    /**
     * 查询缓存有效的时长
     */
    private static final int QUERY_CACHE_EXPIRED_TIME = (int) TimeUtils.SECONDS.toMillis(1);

    /**
     * 查询过的列表
     */
    private ConcurrentHashMap<Integer, Long> mQueried;

    /**
     * 检索器单例
     */
    private static volatile CustomBubbleInfoRetriever mInstance;

    /**
     * 带生成检索唯一标志
     */
    private AtomicReference<Integer> mIdentifier = new AtomicReference<Integer>(START_VALUE);

    /**
     * 过期时间间隔 5分钟
     */
    private static final int DEFAULT_EXPIRE_INTERVAL_MILLIS = (int) TimeUtils.MINUTES.toMillis(5);

    /**
     * 消息回调
     */
    private CallbackHandler mCallback = new CallbackHandler(Looper.getMainLooper()) {
        @EventNotifyCenter.MessageHandler(message = IMService.CallbackMessage.IM_CUSTOM_BUBBLE_UPDATE)
        public void onCustomBubbleDataUpdate(IMService.ImBubbleUpdateInfo ack) {
            // A pushed update is stamped with the current wall-clock time, so it counts as fresh
            // for the whole expiry interval.
            CustomBubbleInfo obj = new CustomBubbleInfo();
            obj.timeMillis = System.currentTimeMillis();
            obj.bubble = ack.data;
            mCache.putValueAsync(ack.uid, obj);
            YLog.debug(CustomBubbleInfoRetriever.class, "custom bubble update %s, uid %d", obj.bubble, ack.uid);
        }

        @EventNotifyCenter.MessageHandler(message = IMService.CallbackMessage.IM_GET_CUSTOM_BUBBLE_ACK)
        public void onGotCustomBubbleData(IMService.ImGetCustomBubbleAck ack) {
            // Non-success acks are dropped, so those uids stay uncached and can be requested again
            // once their one-second throttle lapses.
            if (ack.result == IMService.ImCustomBubbleResult.SUCCESS) {
                List<IMService.ImGetCustomBubbleAck.Elem> list = ack.list;
                if (FP.empty(list)) {
                    return;
                }
                // The identifier is only logged here. It is not matched against the request that
                // produced it.
                int identifier = ack.identifier;

                for (IMService.ImGetCustomBubbleAck.Elem elem : ack.list) {
                    CustomBubbleInfo obj = createCustomBubbleInfo(elem.data);
                    YLog.debug(CustomBubbleInfoRetriever.class, "custom bubble ack %s, identifier %d", elem.data, identifier);
                    mCache.putValueAsync(elem.uid, obj);
                }
            }
        }
    };

    /**
     * 缓存列表
     */
    private final IntToObjCache<CustomBubbleInfo> mCache = AssocCacheCreator.createIntToObjectCache("ImCustomBubble", CustomBubbleInfo.class);

    /**
     * 缓存过期时间
     */
    private int mExpiredIntervalMillis = DEFAULT_EXPIRE_INTERVAL_MILLIS;

    private CustomBubbleInfoRetriever() {
        mQueried = new ConcurrentHashMap<Integer, Long>(32);

        YLog.verbose(this, "CustomBubbleInfoRetriever constructing");
        // Registering here means replies reach the handlers from the first call to instance()
        // onward.
        EventNotifyCenter.add(IMService.class, mCallback);
        YLog.verbose(this, "CustomBubbleInfoRetriever constructed");
    }

    /**
     * Double-checked locking: the volatile mInstance lets other threads see a fully built
     * instance, and the second null check under the lock stops two threads from both constructing
     * one.
     */
    public static CustomBubbleInfoRetriever instance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            synchronized (CustomBubbleInfoRetriever.class) {
                if (mInstance != null) {
                    return mInstance;
                }

                mInstance = new CustomBubbleInfoRetriever();
            }

            return mInstance;
        }
    }

    public void setExpiredInterval(int millis) {
        // This is read by every later isExpired check. A negative value makes every entry count as
        // expired.
        mExpiredIntervalMillis = millis;
    }

    public static boolean isInnerIdentifier(int identifier) {
        // queryNow(uids) counts up from Integer.MIN_VALUE + 1, so its identifiers stay negative
        // for the first 2^31 requests. Explicit non-negative identifiers are not inner.
        return identifier < 0;
    }

    /**
     * 是否需要后台重新检索该值
     */
    private boolean needUpdate(CustomBubbleInfo value) {
        // A null value means the uid was never cached.
        return value == null || isExpired(value);
    }

    /**
     * 是否已经查询过
     */
    private boolean isJustQueried(int uid) {
        boolean justQueried = false;
        boolean contains = mQueried.containsKey(uid);
        if (contains) {
            Long time = mQueried.get(uid);
            // The null check covers another thread removing the key between containsKey and get.
            if (time != null) {
                // Example: requested at elapsed time 10000, it is still "just queried" at 10600
                // (600 < 1000). At 11200 it is not, and the mark is removed.
                justQueried = (SystemClock.elapsedRealtime() - time) < QUERY_CACHE_EXPIRED_TIME;
                if (!justQueried) {
                    mQueried.remove(uid);
                }
            }
        }
        return justQueried;
    }

    /**
     * 缓存时间与当前时间的差值是否超过过期间隔
     *
     * @return true is expired
     */
    private boolean isExpired(CustomBubbleInfo value) {
        // abs makes a timestamp ahead of the clock count as well. Example with 300000 ms: stored
        // at 1000000 and checked at 1400000 gives a 400000 difference, so the entry is expired.
        return Math.abs(value.timeMillis - System.currentTimeMillis()) > mExpiredIntervalMillis;
    }

    /**
     * 如果有必要的话，即后台立即在线检索
     */
    public void retrieveIfNeed(List<Integer> uids) {
        if (FP.empty(uids)) {
            return;
        }

        // get the reference to the internal cache for not synchronized
        final IntToObjCache<CustomBubbleInfo> cache = mCache;
        List<Integer> obsoletes = new ArrayList<Integer>(uids.size());
        for (Integer uid : uids) {

            // avoid sending too many request when enters new uids
            CustomBubbleInfo value = cache.getValue(uid);
            // Fresh entries are skipped before the throttle check, so isJustQueried, which also
            // purges old marks, runs only for stale uids.
            if (!needUpdate(value)) {
                continue;
            }

            if (isJustQueried(uid)) {
                continue;
            }

            obsoletes.add(uid);
        }
        if (!obsoletes.isEmpty()) {
            // All stale uids go out in one request under a single identifier.
            queryNow(obsoletes);
        }
    }

    /**
     * 获取缓存数据,可能为null，如果缓存异步数据过期且 returnExpired 为 true，返回过期信息，如果需要，后台自动进行信息更新
     *
     * @param uid uid
     */
    public String getBubble(int uid, boolean returnExpired, boolean queryIfNeed) {
        CustomBubbleInfo value = mCache.getValue(uid);
        String bubble;
        if (!needUpdate(value)) {
            // value is non-null here, because needUpdate returns true for null.
            YLog.verbose(this, "Custom bubble for %d is %s", uid, value.bubble);
            bubble = value.bubble;
        } else {
            // Unlike retrieveIfNeed, this path also needs the network to be available before it
            // sends a request.
            if ((queryIfNeed && !isJustQueried(uid)) && NetworkUtils.isNetworkAvailable()) {
                queryNow(Collections.singletonList(uid));
            }
            //非空表示只是过期
            bubble = (value != null && returnExpired) ? value.bubble : null;
        }
        return bubble;
    }

    /**
     * 在线立即查询
     */
    public boolean queryNow(List<Integer> uids) {
        Integer current;
        int identifier;
        // This compare-and-set loop retries when another thread advances the counter first, so
        // concurrent callers get distinct identifiers. The first call turns MIN_VALUE into
        // MIN_VALUE + 1, and MAX_VALUE + 1 wraps back to MIN_VALUE.
        do {
            current = mIdentifier.get();
            identifier = current + 1;
        } while (!mIdentifier.compareAndSet(current, identifier));

        return queryNow(uids, identifier);
    }

    public boolean queryNow(List<Integer> uids, int identifier) {
        if (FP.empty(uids)) {
            return false;
        }

        boolean result = YService.getInstance().getBizModel(IMService.class).queryCustomBubbleInner(FP.toArray(uids), identifier);

        YLog.debug(this, "Query custom bubble %s, identifier %d", uids, identifier);

        // uids are marked as queried whatever the send result was, so a failed send still blocks
        // retries for one second.
        for (Integer uid : uids) {
            mQueried.put(uid, SystemClock.elapsedRealtime());
        }

        return result;
    }

    public void updateCache(int uid, String customBubble) {
        // A locally supplied bubble also sets the throttle mark, so no network request goes out
        // for this uid during the next second.
        mQueried.put(uid, SystemClock.elapsedRealtime());
        mCache.putValueAsync(uid, createCustomBubbleInfo(customBubble));
    }

    private static CustomBubbleInfo createCustomBubbleInfo(String customBubble) {
        CustomBubbleInfo data = new CustomBubbleInfo();
        data.bubble = customBubble;
        // The current time makes the new entry fresh for the full expiry interval.
        data.timeMillis = System.currentTimeMillis();
        return data;
    }
}
