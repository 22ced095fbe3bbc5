/*
 * Collects a channel's public text messages, holds them briefly, and hands them to the Channel in
 * batches. Incoming text enters through onPubTextExtend, which drops it if the feature is off or
 * filtered. If the sender's nickname is known, the item joins a 15-slot ring (mItems); if not, it
 * is parked in mEmpties under the sender's uid. While started, a main-thread CountDownTimer ticks
 * every 1.5 s. Each tick moves parked items whose nickname is now cached, drains the ring to
 * Channel.notifyText, and asks the Channel to look up still-unknown uids. Lookup replies come back
 * through hasUpdate; start and stop both clear the buffered state.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.media.YYMedia;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ChannelProtoParser.JoinSessionAck.TextChat;
import com.duowan.mobile.utils.Cache;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.LoopList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.duowan.mobile.parser.ChannelProtoParser.JoinSessionAck.TextChat.TEXT_CHAT_VIA_MEDIA;
import static com.duowan.mobile.parser.ChannelProtoParser.JoinSessionAck.TextChat.TEXT_CHAT_VIA_MEDIA_HUGE;
import static com.duowan.mobile.utils.FP.empty;
import static com.duowan.mobile.utils.FP.replicate;
import static com.duowan.mobile.utils.KeywordFilter.Filter;
import static com.duowan.mobile.utils.YLog.debug;
import static com.duowan.mobile.utils.YLog.info;
import static com.duowan.mobile.utils.YLog.verbose;
import static java.lang.System.currentTimeMillis;

/**
 * handle with text messages
 */
public class Text implements YYMedia.OnPubTextListener {
    public static final String TAG = "Text-channel";
    public static final int USR_MSG = 0;
    public static final int SYSTEM_MSG = 1;
    /**
     * TimeUnit.MILLISECONDS.toMillis(1500L) is just 1500, so the routine tick runs every 1.5 s.
     */
    static final long TEXT_CHECK_TIME = TimeUnit.MILLISECONDS.toMillis(1500L);  // 1.5s
    /**
     * Number of slots preallocated in the item ring and also its capacity.
     */
    static final int DELAY_COUNT = 15;
    /**
     * Capacity of both the uid-to-nickname cache and the uid-to-last-query-time cache.
     */
    static final int MAX_MEMBERS = 2048; // cache size
    /**
     * A uid is asked about again only after more than 30000 ms has passed since its last lookup.
     */
    private static final long QUERY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * auto off media channel public text after 50 public messages
     */
    static final int MAX_BG_COUNT = 50;
    /**
     * Shared one-slot output array for Filter on incoming text; slot 0 is set to null before each
     * use, and its contents are not read afterwards.
     */
    private static final String[] NULL_FILTER = new String[1];
    private boolean mAlive;
    private Cache<Integer, String> mMembers;
    /**
     * Starts as the media-only method until setMethod replaces it.
     */
    private Method mMethod = new Method(TEXT_CHAT_VIA_MEDIA);
    /**
     * Items waiting for a nickname, keyed by sender uid, so a second unnamed message from the same
     * uid replaces the first.
     */
    private ConcurrentHashMap<Integer, Item> mEmpties;
    private Channel mChannel;
    private LoopList<Item> mItems;
    /**
     * Only used while non-null; it is cleared after it has been switched off once.
     */
    private Switchable mSwitcher; // text switcher
    /**
     * Counts appended named messages, and only while a switcher is set, because of the
     * short-circuit test in onPubTextExtend.
     */
    private int mCount;  // switch count
    private volatile CountDownTimer mCountDownTimer;
    /**
     * Time of the last member lookup per uid, used by queryNick to throttle repeated lookups;
     * reset does not clear it.
     */
    private Cache<Integer, Long> mQueried;

    /**
     * set text switcher
     *
     * @param switcher text switcher
     */
    public void setSwitcher(Switchable switcher) {
        this.mSwitcher = switcher;
    }

    public Text(Channel channel) {
        mMembers = new Cache<Integer, String>(MAX_MEMBERS);
        mEmpties = new ConcurrentHashMap<Integer, Item>();
        mQueried = new Cache<Integer, Long>(MAX_MEMBERS);
        mChannel = channel;
        // The ring is filled with DELAY_COUNT empty Items made by the Callable and given the same
        // capacity.
        mItems = new LoopList<Item>(replicate(DELAY_COUNT, new Callable<Item>() {
            @Override
            public Item call() {
                return new Item();
            }
        }), DELAY_COUNT);
    }

    /**
     * Moves parked items whose sender's nickname has since appeared in mMembers into the ring, so
     * they are sent on the next drain.
     */
    private void transferChanged() {
        ArrayList<Integer> transfered = new ArrayList<Integer>();
        Cache<Integer, String> cache = mMembers;
        ConcurrentHashMap<Integer, Item> empties = mEmpties;
        for (Iterator<Map.Entry<Integer, Item>> iterator = empties.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Item> e = iterator.next();
            Item item = e.getValue();
            if (item != null) {
                // The cached value is written to the item even when it is still empty; only
                // non-empty names make the item movable.
                item.nickname = cache.get(e.getKey());
                if (!empty(item.nickname)) {
                    transfered.add(e.getKey());
                    verbose(TAG, "transfer filled %d", e.getKey());
                }
            }
        }
        // Uids are collected first and removed afterwards; an item removed concurrently by
        // hasUpdate comes back null and is skipped.
        for (Integer e : transfered) {
            Item item = empties.remove(e);
            if (item != null) {
                mItems.append(item);
            }
        }
    }

    /**
     * Plain public text carries no extension map.
     */
    @Override
    public void onPubText(int from, int color, String text) {
        onPubTextExtend(from, color, text, null);
    }

    public void setNick(int uid, String nick) {
        mMembers.put(uid, nick);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onPubTextExtend(int from, int color, final String text, Map<String, String> extend) {
        if (null == text) {
            return;
        }

        // mAlive is read once, so the log line and the drop check use the same value.
        boolean alive = mAlive;
        debug(this, "onPubTextExtend alive = %B, receive from %d, : %s", alive, from, text);
        NULL_FILTER[0] = null;
        if (!alive || Filter(text, NULL_FILTER)) {
            info(this, "Ignore text %s, channel alive %b.", text, alive);
            return;
        }
        String nickname = nicknameOf(from);
        final Item item = makeItem(Item.Type.Normal, from, text, currentTimeMillis(), nickname);
        // An empty name covers uid 0, an unknown member, and a cache miss; such items wait for the
        // timer or hasUpdate.
        if (empty(nickname)) { // nick is empty, wait for queried result
            verbose(TAG, "empty nick for %d", from);
            item.extend = extend;
            mEmpties.put(from, item);
        } else {
            // When the ring is full, the oldest item is popped so the newest always fits.
            if (mItems.full()) {
                mItems.pop();
            }
            if (null != extend) {
                item.extend = extend;
            }
            mItems.append(item);
            // auto switch off media public text
            if (mSwitcher != null && mCount++ >= MAX_BG_COUNT) {
                // Because of the post-increment, the test is false for counts 0 to 49 and first
                // true when mCount is 50, on the 51st named message after a switcher is set.
                mSwitcher.off();
                mSwitcher = null;
                mCount = 0;
            }
        }
    }

    Item makeAnnouncementItem(String text, String welcomeTitle) {
        return makeItem(Item.Type.Announcement, 0, text, currentTimeMillis(), welcomeTitle);
    }

    Item makeGiftItem(String text) {
        return makeItem(Item.Type.Gift, 0, text, currentTimeMillis(), "");
    }

    Item makeSystemItem(String text) {
        return makeItem(Item.Type.System, 0, text, currentTimeMillis(), "");
    }

    Item makeItem(Item.Type type, int uid, String txt, long tm, String nick) {
        return new Item(type, uid, txt, tm, nick);
    }

    /**
     * Resolves a display name: uid 0 gives "", the logged-in user gets Helpers.getMyNick, and
     * others are looked up in the local cache first, then in Helpers.getUserByUid, with "" as the
     * final fallback.
     */
    String nicknameOf(int uid) {
        if (uid == 0) {
            return "";
        }
        int me = LoginInfo.getInstance().getUid();
        if (uid == me) {
            return Helpers.getMyNick("");
        }
        String nick = mMembers.get(uid);
        if (empty(nick)) {
            nick = Helpers.getUserByUid(uid);
            if (empty(nick)) {
                nick = "";
            }
        }
        return nick;
    }

    /**
     * Timer drain: moves everything in the ring, front first, into one list and passes it to the
     * Channel, but only if the ring was not empty.
     */
    private void timeoutForceText() {
        if (!mItems.empty()) {
            List<Item> items = new ArrayList<Item>();
            while (!mItems.empty()) {
                Item i = mItems.front();
                if (null != i) {
                    items.add(i);
                    mItems.pop();
                }
            }
            mChannel.notifyText(items);
        }
    }

    /**
     * Requests nicknames for parked uids, skipping any uid asked about within the last 30 s. For
     * example, a uid queried at t=0 is skipped on the ticks at 1.5 s, 3 s and so on, and is
     * queried again only once more than 30000 ms have passed.
     */
    private void queryNick() {
        ConcurrentHashMap<Integer, Item> empties = mEmpties;
        if (!empties.isEmpty()) {
            ArrayList<Integer> toQuery = new ArrayList<Integer>(empties.size());
            Cache<Integer, Long> queried = mQueried;
            Long curTime = currentTimeMillis();
            for (Integer e : empties.keySet()) {
                Long queryTime = queried.get(e);
                if (null == queryTime || curTime - queryTime > QUERY_TIMEOUT_MILLIS) {
                    toQuery.add(e);
                    // The query time is recorded before the request, so a lookup that gets no
                    // reply still blocks repeats for 30 s.
                    queried.put(e, curTime);
                }
            }
            if (!toQuery.isEmpty()) {
                mChannel.queryMembers(toQuery);
            }
        }
    }

    /**
     * reset text items and such
     */
    void reset() {
        // Clears the ring, the nickname cache, and the parked items, and drops the switcher along
        // with its message count.
        mItems.reset();
        mMembers.release();
        mEmpties.clear();
        mSwitcher = null;
        mCount = 0;
    }

    void switchText(boolean on) {
        debug(this, "switch pub text: %B", on);
        if (on) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Runs on the main looper, so the timer is created there and its ticks also run on the main
     * thread.
     */
    void start() {
        debug(this, "Start public text");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null == mCountDownTimer) {
                    // A Long.MAX_VALUE duration keeps the timer ticking until stop cancels it, so
                    // onFinish has nothing to do.
                    mCountDownTimer = new CountDownTimer(Long.MAX_VALUE, TEXT_CHECK_TIME) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            debug(this, "text routine job run");
                            transferChanged();
                            timeoutForceText();
                            queryNick();
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                }
                mCountDownTimer.start();
                // reset runs after the timer starts but in the same main-thread message, so the
                // first tick sees an emptied state. mAlive is set last, so incoming text is
                // accepted only after that.
                reset();
                mAlive = true;
            }
        });
    }

    void stop() {
        debug(this, "stop pub text");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // After cancel, the field is set to null so the next start builds a fresh timer.
                if (null != mCountDownTimer) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                reset();
                mAlive = false;
            }
        });
    }

    /**
     * Immediate drain: first moves parked items whose names are now known, then pops the ring
     * until pop yields null. It calls notifyText even when the list is empty.
     */
    public void flush() {
        transferChanged();

        List<Item> lines = new ArrayList<Item>();
        Item data = mItems.pop();
        while (null != data) {
            lines.add(data);
            data = mItems.pop();
        }
        debug(this, "%d items flushed", FP.length(lines));
        mChannel.notifyText(lines);
    }

    /**
     * Applies member lookup results by caching each nickname and moving that uid's parked item
     * into the ring. Returns true if at least one parked item was filled.
     */
    boolean hasUpdate(List<Member> ms) {
        boolean updated = false;
        for (Member m : ms) {
            updateCache(m);
            Item i = mEmpties.remove(m.uid());
            if (null != i) {
                i.nickname = m.nickname();
                mItems.append(i);
                debug(this, "nick-of(%d) = %s", m.uid(), i.nickname);
                updated = true;
            }
        }
        return updated;
    }

    private void updateCache(Member m) {
        // The logged-in user's name comes from Helpers.getMyNick in nicknameOf, so it is kept out
        // of the cache.
        if (m.uid() != LoginInfo.getInstance().getUid()) {
            mMembers.put(m.uid(), m.nickname());
        }
    }

    /**
     * Any value other than USR_MSG adds a local system item and flushes it at once. USR_MSG with
     * non-empty text is echoed locally as the user's own message and then transmitted.
     */
    void send(int sysMsg, String text) {
        if (sysMsg != USR_MSG) { // local sys msg
            if (mItems.full()) {
                mItems.pop();
            }
            mItems.append(makeSystemItem(text));
            flush();
        } else if (!empty(text)) { // send user text
            final int uid = LoginInfo.getInstance().getUid();
            // The local echo goes through the same alive and filter checks as incoming text, so it
            // can be dropped while transmission still happens.
            onPubText(uid, 0, text);
            String[] keywordF = new String[1];
            Filter(text, keywordF);
            // What is transmitted is whatever Filter wrote into slot 0 of the fresh array, not the
            // original text.
            mChannel.transmitText(keywordF[0]);
        }
    }

    /**
     * sid is not used; the announcement's nickname slot holds welcomeText.
     */
    void announcement(int sid, String text, String welcomeText) {
        // store it
        if (mItems.full()) {
            mItems.pop();
        }
        mItems.append(makeAnnouncementItem(text, welcomeText));
        flush();
    }

    /**
     * get gift text item while sending gift
     *
     * @param giftText gift item text
     */
    void sendGiftText(String giftText) {
        if (mItems.full()) {
            mItems.pop();
        }
        mItems.append(makeGiftItem(giftText));
        flush();
    }

    /**
     * Sums text lengths across the lines, counting null items as 0.
     */
    public static long length(List<Item> lines) {
        long len = 0;
        for (Item ln : lines) {
            len += ln == null ? 0 : FP.length(ln.text);
        }
        return len;
    }

    public Text setMethod(TextChat method) {
        this.mMethod = new Method(method);
        return this;
    }

    public Method method() {
        return mMethod;
    }

    /* input output method meta for public message */
    public static class Method {
        /**
         * Transport channels a public message can be read from or written to.
         */
        enum Type {
            MEDIA,
            MEDIA2,
            MEDIA3,
            PROXY
        }

        private Type mIn;
        private EnumSet<Type> mOut;

        /**
         * Maps each TextChat mode to its output transports; for example,
         * TEXT_CHAT_VIA_MEDIA_AND_PROXY writes to both MEDIA3 and PROXY.
         */
        static final EnumMap<TextChat, EnumSet<Type>> OUTS = new EnumMap<TextChat, EnumSet<Type>>
                (TextChat.class) {
            // Needed because the double-brace initialiser makes an anonymous subclass of the
            // serializable EnumMap.
            private static final long serialVersionUID = 1L;

            {
                put(TextChat.TEXT_CHAT_VIA_MEDIA, EnumSet.of(Type.MEDIA));
                put(TextChat.TEXT_CHAT_VIA_MEDIA_HUGE, EnumSet.of(Type.MEDIA2));
                put(TextChat.TEXT_CHAT_VIA_MEDIA_AND_PROXY, EnumSet.of(Type.MEDIA3, Type.PROXY));
                put(TextChat.TEXT_CHAT_VIA_PROXY, EnumSet.of(Type.PROXY));
            }
        };

        /**
         * Chooses the input transport from the mode and looks up the output set in OUTS.
         */
        public Method(TextChat method) {
            // noinspection ConstantConditions
            if (method == TEXT_CHAT_VIA_MEDIA) {
                mIn = Type.MEDIA;
            } else if (method == TEXT_CHAT_VIA_MEDIA_HUGE) {
                mIn = Type.MEDIA2;
            } else { // any other method reads from proxy
                // For example, TEXT_CHAT_VIA_MEDIA_AND_PROXY and TEXT_CHAT_VIA_PROXY both read
                // from PROXY.
                mIn = Type.PROXY;
            }
            mOut = OUTS.get(method);
        }

        public Type in() {
            return mIn;
        }

        public EnumSet<Type> out() {
            return mOut;
        }
    }

    /* message item */
    public static final class Item {
        public int uid;
        public CharSequence text;
        public long timestamp;
        public String nickname;
        public Type type;
        public boolean transform;
        public Map<String, String> extend;

        public enum Type {
            Normal, System, Gift, Announcement
        }

        public Item(Item.Type t, int usrid, CharSequence txt, long tm, String nick) {
            type = t;
            uid = usrid;
            text = txt;
            timestamp = tm;
            nickname = nick;
        }

        /**
         * Used to prefill the ring's slots with blank items.
         */
        public Item() {
        }

        @Override
        public String toString() {
            // Formats as uid(nickname), text, and the transform flag in upper case, for example
            // "42(bob), hi, FALSE".
            return String.format("%d(%s), %s, %B", uid, nickname, text, transform);
        }
    }

    /* text switcher */
    public interface Switchable {
        /**
         * Called once the count of named messages passes MAX_BG_COUNT.
         */
        void off();
    }
}
