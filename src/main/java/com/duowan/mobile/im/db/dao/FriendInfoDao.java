/*
 * A DaoCache singleton over FriendInfo rows keyed by uid. Single lookups and deletes go through
 * ObjectDao's sole-key methods. The batch lookup builds one SELECT with one uid condition per uid,
 * and batch removal runs its deletes inside runInTrans.
 */
package com.duowan.mobile.im.db.dao;

import android.util.SparseArray;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.FriendInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The friend list: one row per friend uid, with the folder (gid) it sits in. */
public class FriendInfoDao extends ObjectDao<FriendInfo> {

    private static final String UID = "uid";

    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new FriendInfoDao();
        }
    });

    public static FriendInfoDao getInstance() {
        return (FriendInfoDao) sDaoCache.getDao();
    }

    private FriendInfoDao() {
        super(FriendInfo.class);
    }

    public FriendInfo getFriendInfo(int uid) {
        return queryBySoleColKey(uid);
    }

    /** The friend rows of the given uids, by uid; uids that are no friends are left out. */
    public SparseArray<FriendInfo> getFriendInfoList(Collection<Integer> uids) {
        SparseArray<FriendInfo> ret = new SparseArray<FriendInfo>();
        // Null or empty input returns an empty array without querying.
        if (uids == null || uids.isEmpty()) {
            return ret;
        }
        DBOp op = getDBOp(DBOp.SELECT);
        for (Integer uid : uids) {
            op.addWhereCondition(UID, "=", uid, true);
        }
        for (FriendInfo info : op.query(this)) {
            // Rows are keyed by their own uid, so the order of the query result does not matter.
            ret.put(info.uid, info);
        }
        return ret;
    }

    public List<FriendInfo> getFriendList() {
        return queryAll();
    }

    public boolean isFriend(int uid) {
        // True when at least one row has this uid.
        return getDBOp(DBOp.SELECT).addOpColumn(COUNT).addWhereCondition(UID, "=", uid).queryForInt() > 0;
    }

    public void saveFriend(FriendInfo friend) {
        insert(friend);
    }

    /** Saves each uid as a friend in the folder. */
    public void saveFriendList(List<Integer> uids, int folderId) {
        // Each FriendInfo gets only uid and gid; every other field keeps its default value. All
        // rows go to a single insert call.
        List<FriendInfo> list = new ArrayList<FriendInfo>();
        for (Integer uid : uids) {
            FriendInfo info = new FriendInfo();
            info.uid = uid;
            info.gid = folderId;
            list.add(info);
        }
        insert(list);
    }

    public void removeFriend(int uid) {
        deleteBySoleColKey(uid);
    }

    public void removeFriend(final List<Integer> uids) {
        // All deletes run inside runInTrans. Each one goes through removeFriend(int), a delete by
        // the uid key.
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (Integer uid : uids) {
                    removeFriend(uid);
                }
            }
        });
    }
}
