/*
 * Keeps per-user lists of channels (recently visited, favourites and guilds) in files whose names
 * end with the user id, plus a live program id and room type in account preferences. One shared
 * instance comes from inst. load reads the files for the logged-in user on the channel executor,
 * and visit and the setters update memory first and write files through the same executor. The
 * recent map is guarded by the Store's monitor.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.duowan.mobile.channel.utils.AccountPref;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class Store {
    private static Store sInst;

    public static final int MAX_RECENT = 50;
    public static final String PATH = Item.PATH;
    public static final String RECENT = Helpers.concatPath(PATH, ".recent");
    public static final String FAVORS = Helpers.concatPath(PATH, ".favors");
    public static final String GUILDS = Helpers.concatPath(PATH, ".guilds");

    public static final String LIVE_PID = "LIVE_PROGRAM_ID";
    public static final String LIVE_ROOM_TYPE = "LIVE_ROOM_TYPE";

    private SparseArray<Info> mRecent = new SparseArray<Info>();
    private List<Info> mFavors = new ArrayList<Info>();
    private List<Info> mGuilds = new ArrayList<Info>();
    private Channel mChannel;

    private int mUid = -1;

    public Store(Channel channel) {
        mChannel = channel;
    }

    /**
     * The channel from the first call is kept; later arguments are ignored.
     */
    public static synchronized Store inst(final Channel channel) {
        if (sInst == null) {
            sInst = new Store(channel);
        }
        return sInst;
    }

    public void start() {
        YLog.verbose(this, "started");
        BasicFileUtils.ensureDirExists(PATH);
    }

    public void visit(final int sid, final int asid, final String title, final String logoUrl) {
        mChannel.executor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (Store.this) {
                    // A repeat visit reuses the existing Info, so its stored title and logo stay;
                    // the whole list is then saved, trimmed to MAX_RECENT.
                    Info ch = mRecent.get(sid);
                    if (ch == null) {
                        mRecent.put(sid, (ch = new Info(mChannel, sid, asid, title, logoUrl)));
                    }
                    ch.visit();
                    save(RECENT, take(MAX_RECENT, mRecent));
                }
            }
        });
    }

    public synchronized void removeSidFromRecentAndSave(int sid) {
        if (mRecent != null) {
            mRecent.remove(sid);
            save(RECENT, Store.take(Store.MAX_RECENT, mRecent));
        }
    }

    public void load() {
        final int uid = LoginInfo.getInstance().getUid();
        // Loads only when the logged-in uid changed; mUid is set before queuing, so repeat calls
        // do not queue again.
        if (uid != mUid) {
            mUid = uid;
            mChannel.executor().execute(new Runnable() {
                @Override
                public void run() {
                    YLog.debug(this, "loading stored data for user %d", mUid);
                    SparseArray<Info> recent = Info.toMap(Info.load(usr(RECENT)));
                    synchronized (Store.this) {
                        // The new map is swapped in under the lock used by visit and recent.
                        mRecent = recent;
                    }
                    mFavors = Info.load(usr(FAVORS));
                    mGuilds = Info.load(usr(GUILDS));
                }
            });
        }
    }

    private void save(final String file, final List<Info> chs) {
        // The file name is resolved with the uid at call time; the list is copied only when the
        // task runs.
        final String path = usr(file);
        mChannel.executor().execute(new Runnable() {
            @Override
            public void run() {
                Info.save(path, new ArrayList<Info>(chs));
            }
        });
    }

    public synchronized List<Info> recent() {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // Unlike the saved file, this list holds every recent entry, not just MAX_RECENT.
        return FP.sort(Info.CMP, FP.M.values(mRecent));
    }

    public List<Info> favors() {
        return mFavors;
    }

    public List<Info> guilds() {
        return mGuilds;
    }

    public void setFavors(final List<Info> chs) {
        // Writes only when the lists differ by FP.eq; the caller's list object itself is kept.
        if (!FP.eq(chs, mFavors)) {
            mFavors = chs;
            save(FAVORS, mFavors);
        }
    }

    public void setGuilds(final List<Info> chs) {
        if (!FP.eq(chs, mGuilds)) {
            // Sorts the caller's list in place by role order before keeping it.
            Collections.sort(chs, Info.CMP_ROLE);
            mGuilds = chs;
            save(GUILDS, mGuilds);
        }
    }

    private static List<Info> take(int n, final SparseArray<Info> xs) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // Example: with 60 recent entries, the file gets the first 50 in Info.CMP order.
        return FP.take(n, FP.sort(Info.CMP, FP.M.values(xs)));
    }

    public String usr(final String file) {
        // Example: uid 42 turns the recent-list path into that path plus ".42". The uid is -1
        // before the first load, and %d always uses ASCII digits.
        return String.format(Locale.US, "%s.%d", file, mUid);
    }
    
    public String livePID() {
        return FP.ref(AccountPref.instance().get(LIVE_PID));
    }
    
    public void saveLivePID(String pid) {
        AccountPref.instance().put(LIVE_PID, pid);
    }

    public int liveRoomType() {
    	return AccountPref.instance().getInt(LIVE_ROOM_TYPE);
    }
    
    public void saveLiveRoomType(int roomType) {
		AccountPref.instance().putInt(LIVE_ROOM_TYPE, roomType);
	}

}
