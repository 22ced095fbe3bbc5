/*
 * Holds the live state of one joined channel: root and current sub-channel ids, the Item tree with
 * its guest room and current Item, per-sub-channel text bans, the mic queue and local mic state,
 * speaker nicknames and templates. Setters return this so calls can be chained. Policy reads the
 * read-only sets and mic queue when judging text and mic use. save and load move the Item tree to
 * and from storage on the channel executor, and save later drops the in-memory references.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.duowan.mobile.media.IPInfo;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.utils.Cache;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class State {

    /**
     * Flag for readOnlySids and setReadOnlySids: GUEST selects the guest-only set, !GUEST the
     * all-member set.
     */
    public static final boolean GUEST = true;

    public static enum Mic {
        OPEN,        // - speaking / enabled and opened
        CLOSE,      // - disabled and opened
        DISABLE,    // - disabled and closed
        ENABLE,    // - enabled and closed
        UNKNOWN;   // - unknown
        public Mic close() {
            return this == OPEN ? CLOSE : this;
        }

        public Mic enable() {
            return this == OPEN ? this : ENABLE;
        }

        /**
         * Applies a requested change: CLOSE only turns OPEN into CLOSE, ENABLE leaves OPEN alone
         * and otherwise yields ENABLE, and any other value replaces the state. Example: OPEN with
         * ENABLE stays OPEN; DISABLE with CLOSE stays DISABLE.
         */
        public Mic transform(final Mic s) {
            Mic ret = s;
            if (s == Mic.CLOSE) {
                ret = close();
            } else if (s == Mic.ENABLE) {
                ret = enable();
            }
            return ret;
        }
    }


    private Channel mChannel;
    private Video mVideo;
    int mRootSid;
    int mRootAsid;
    private int mCurrentSid;
    boolean mFirstJoin;
    Item mRoot;
    Item mGuestRoom;
    private Item mCurrent;
    int mTimeStamp;
    String mLogoURL;
    int mOnlineCnt;
    List<IPInfo> mServers;
    int mAppId;
    long mJoinTime;
    boolean mForceJoin;
    boolean mPause;
    long mPauseStart;
    boolean mAudioOn = true;
    boolean mTextOn = true;

    private Set<Integer> mGuestReadOnlySids = new TreeSet<Integer>();
    private Set<Integer> mReadOnlySids = new TreeSet<Integer>();
    private MicQ mMicQ = new MicQ();
    /**
     * Local mic state, changed only through setMic and its transform rules.
     */
    private Mic mMicState = Mic.UNKNOWN;
    private Map<Integer, String> mSpeakers;

    private SparseArray<ChannelProtoParser.TemplateType> mTemplates;

    public State(Channel channel) {
        mAppId = 0;
        mOnlineCnt = 0;
        // Concurrent map because speakers() writes nicknames while iterating its keys, which a
        // ConcurrentHashMap allows without a ConcurrentModificationException.
        mSpeakers = new ConcurrentHashMap<Integer, String>();
        mTemplates = new SparseArray<ChannelProtoParser.TemplateType>();
        mChannel = channel;
        mCurrent = new Item();
        mVideo = new Video(channel);
    }

    public void pause() {
        mPause = true;
    }

    public void resume() {
        mPause = false;
    }

    public boolean isPause() {
        return mPause;
    }

    public boolean isValid() {
        return mRootSid != 0 && mRootAsid != 0;
    }

    public void joinAt(long t) {
        mJoinTime = t;
    }

    public long getJoinAt() {
        return mJoinTime;
    }

    public State setSids(final int rootSid, final int rootAsid) {
        mRootSid = rootSid;
        mRootAsid = rootAsid;
        // The current sid defaults to the root only when none was set, so an earlier setCurrentSid
        // is kept.
        if (mCurrentSid == 0) {
            mCurrentSid = mRootSid;
        }
        return this;
    }

    public Info rootInfo() {
        final Item root = root();
        // root() never yields null, so an Info is built even before setRoot, using the title of an
        // empty Item(0).
        return root != null ? new Info(mChannel, mRootSid, mRootAsid, root().title(), "") : null;
    }

    public State setCurrentSid(int sid) {
        mCurrentSid = sid;
        return this;
    }

    public State setTemplate(final int subSid, final ChannelProtoParser.TemplateType t) {
        // Keyed by sub-channel sid; getTemplate returns null for a sid never set.
        mTemplates.put(subSid, t);
        return this;
    }

    public ChannelProtoParser.TemplateType getTemplate(final int subSid) {
        return mTemplates.get(subSid);
    }

    public boolean hasVideo() {
        return mVideo.hasVideo();
    }

    public Video video() {
        return mVideo;
    }

    public int rootSid() {
        return mRootSid;
    }

    public int rootAsid() {
        return mRootAsid;
    }

    public int currentSid() {
        return mCurrentSid;
    }

    public boolean isAudioOn() {
        return mAudioOn;
    }

    public void audioOn(boolean b) {
        mAudioOn = b;
    }

    public boolean isTextOn() {
        return mTextOn;
    }

    public void textOn(boolean b) {
        mTextOn = b;
    }

    public State setLogoURL(String url) {
        mLogoURL = url;
        return this;
    }

    public String getLogoURL() {
        return mLogoURL;
    }

    public State setGuestRoom(final Item guestRoom) {
        mGuestRoom = guestRoom;
        return this;
    }

    public Item guestRoom() {
        return mGuestRoom;
    }

    public Item root() {
        // Without a root this returns a new Item(0) on each call, and nothing done to it is kept.
        return mRoot == null ? new Item(0) : mRoot;
    }

    public State setRoot(final Item root) {
        mRoot = root;
        return this;
    }

    public Item item() {
        return mCurrent;
    }

    public Info info() {
        final Item current = mCurrent;
        return current != null ? new Info(mChannel, current.sid(), mRootAsid, current.title(), "") : null;
    }

    public State setItem(Item item) {
        mCurrent = item;
        return this;
    }

    public State setReadOnlySids(final List<Integer> sids) {
        return setReadOnlySids(sids, !GUEST);
    }

    /**
     * These three calls keep a sid in at most one ban set: guest-only and all-member bans replace
     * each other.
     */
    public void setDisableGuestText(int sid){
    	mGuestReadOnlySids.add(sid);
    	mReadOnlySids.remove(sid);
    }
    public void setDisableAllText(int sid){
    	mReadOnlySids.add(sid);
    	mGuestReadOnlySids.remove(sid);
    }
    public void setEnableAllText(int sid){
    	mGuestReadOnlySids.remove(sid);
    	mReadOnlySids.remove(sid);
    }
    
    /**
     * Replaces the whole selected set and leaves the other one untouched.
     */
    public State setReadOnlySids(final List<Integer> sids, final boolean isForGuest) {
        final Set<Integer> readOnlySids = isForGuest ? mGuestReadOnlySids : mReadOnlySids;
        readOnlySids.clear();
        readOnlySids.addAll(sids);
        return this;
    }

    public Set<Integer> readOnlySids(final boolean isForGuest) {
        // Returns the live set, so changes by the caller affect the ban checks.
        return isForGuest ? mGuestReadOnlySids : mReadOnlySids;
    }

    public boolean isAllTextDisabled(final int sid) {
        return mReadOnlySids.contains(sid);
    }

    public boolean isGuestTextDisabled(final int sid) {
        return mGuestReadOnlySids.contains(sid);
    }

    public MicQ micQ() {
        return mMicQ;
    }

    public Mic mic() {
        return mMicState;
    }

    public Mic setMic(final Mic m) {
        // Returns the state before the change. Example: DISABLE with ENABLE stores ENABLE and
        // returns DISABLE.
        final Mic ret = mMicState;
        mMicState = mMicState.transform(m);
        return ret;
    }

    public long timePauseStart() {
        return mPauseStart;
    }

    private String nickOf(final int uid) {
        String nick = mSpeakers.get(uid);
        // A cached nickname wins; an empty one falls back to the Channel's lookup.
        if (FP.empty(nick)) {
            nick= mChannel.nicknameOf(uid);
        }
        return nick;
    }

    /**
     * Rebuilds the speaker map from the given uids and asks the Channel for members whose nickname
     * is still empty. Returns true only when the set of uids changed: current {1, 2} and new [2,
     * 1] give false, even if nicknames changed.
     */
    public boolean updateSpeakers(final int[] speakers) {
        YLog.info(this, "updateSpeakers: [%s]", TextUtils.join(",", FP.toList(speakers)));
        final Map<Integer, String> map = new HashMap<Integer, String>();
        final List<Integer> unknowns = new ArrayList<Integer>();

        for (int uid : speakers) {
            final String nick = nickOf(uid);
            map.put(uid, nick);
            if (FP.empty(nick)) {
                unknowns.add(uid); 
            }
        }
        final boolean ret = !FP.eq(mSpeakers.keySet(), map.keySet()); 
        // Contents are swapped in place so the same map object stays shared.
        mSpeakers.clear();
        mSpeakers.putAll(map);
        mChannel.queryMembers(unknowns);
        return ret;
    }
    
    /**
     * Fills empty nicknames lazily from the Channel, then hands back a copy so callers never see
     * later updates.
     */
    public Map<Integer, String> speakers() {
        for (int uid : mSpeakers.keySet()) {
            if (FP.empty(mSpeakers.get(uid))) {
                mSpeakers.put(uid, mChannel.nicknameOf(uid));
            }
        }
        return new HashMap<Integer, String>(mSpeakers);
    }

    public Set<Integer> micSpeakers() {
        Set<Integer> s = new HashSet<Integer>(mSpeakers.keySet());
        // Adds the uid at index 0 of the mic queue; the set drops it if it is already a speaker.
        if (!micQ().empty()) {
            s.add(micQ().get(0));
        }
        return s;
    }
    
    /**
     * The root is captured before the task is queued. On the executor, the task writes the tree
     * only if it changed, drops its sids from xref and cache, and then nulls the root, guest room
     * and current Item, unless each was replaced since the task was queued. After that, item()
     * returns null.
     */
    public void save(final Map<Integer, Integer> xref, final Cache<Integer, ?> cache) {
        final Item root = root();
        final Item guestRoom = mGuestRoom;
        final Item current = mCurrent;
        // The caller returns at once, and the write, sid removal and clearing happen later, so
        // item() still returns the old Item until the task runs.
        mChannel.executor().execute(new Runnable() {
            @Override
            public void run() {
                final long t0 = System.currentTimeMillis(); 
                YLog.debug("YChannel", "saving tree");
                if (root.updated()) {
                    root.save();
                }
                for (int sid : Item.sids(root)) {
                    xref.remove(sid);
                    cache.remove(sid);
                }
                root.clear();
                YLog.info("YChannel", "tree saved in %d [ms]", System.currentTimeMillis() - t0);
                if (mRoot == root) {
                    mRoot = null;
                }
                if (mGuestRoom == guestRoom) {
                    mGuestRoom = null;
                }
                if (mCurrent == current) {
                    mCurrent = null;
                }
            }
        });
    }

    /**
     * On the executor, merges the stored tree for the root sid into the captured root, then uses
     * Item.map to put each Item's sid and pid into xref.
     */
    public void load(final Map<Integer, Integer> xref) {
        // Root and sid are captured now, so a later setRoot or setSids does not change this load.
        final Item parent = root();
        final int sid = rootSid();
        mChannel.executor().execute(new Runnable() {
            @Override
            public void run() {
                final long t0 = System.currentTimeMillis();
                YLog.debug("YChannel", "loading tree with sid=%d", sid);
                parent.merge(Item.load(sid));
                Item.map(new FP.UnaryFunc<Integer, Item>() {
                    @Override
                    public Integer apply(Item item) {
                        return xref.put(item.sid(), item.pid());
                    }
                }, parent);
                YLog.info("YChannel", "tree for %d loaded in %d [ms]", sid, System.currentTimeMillis() - t0);
            }
        });
    }

    public State setAppId(int appId) {
        this.mAppId = appId;
        return this;
    }

    public int appId() {
        return this.mAppId;
    }

    public State setForceJoin(boolean forceJoin) {
        this.mForceJoin = forceJoin;
        return this;
    }

    public boolean forceJoin() {
        return mForceJoin;
    }

    public State setOnlineCnt(int onlineCnt) {
        this.mOnlineCnt = onlineCnt;
        return this;
    }

    public int onlineCnt() {
        return this.mOnlineCnt;
    }


}
