/*
 * Keeps an in-memory layer over the IM user database that IMUserManagerImpl provides. start()
 * loads the signed-in user's record and pictures, the friend entries, folder groups,
 * recent-contact times and friends' user records into concurrent maps, and stop() empties them.
 * Reads are answered from these maps. Most writes update the maps, report 0 to the listener, and
 * only then pass the database work to the superclass with a null listener, so callers are told of
 * success before the write is issued. User records are split between a friend cache that is
 * persisted and a cache for everyone else, and batch writes drop non-friend entries before they
 * reach the database.
 */
package com.duowan.mobile.im.db;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.UserPictureInfo;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.T9SearchEngine;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The interface providing methods to manage the IM user(friends, groups etc.) database with a memory cache. <br>
 * 1) {@link #start()} Load the persistent data in database to memory cache. <br>
 * 2) {@link #stop()} Clean and release the memory cache.
 * 
 */
public class IMUserManager extends IMUserManagerImpl {
    private static final int MAX_UIDS = 1000;
    /**
     * Created lazily by getInstance() and kept for the life of the process.
     */
    private static IMUserManager mInstance = null;

    /**
     * The signed-in user's own record; set from the database in start(), by saveUser/saveUserList,
     * or as a uid-only placeholder by getMyInfo().
     */
    private AtomicReference<UserInfo> mMyInfo = new AtomicReference<UserInfo>();
    /**
     * User records of friends keyed by uid; only records in this map are written back to the
     * database by the batch update methods.
     */
    private ConcurrentHashMap<Integer, UserInfo> mFriendUserCache = new ConcurrentHashMap<Integer, UserInfo>();
    /**
     * Records of users who are not friends; these stay in memory only.
     */
    private MemoryCache<Integer, UserInfo> mOtherUserCache = new MemoryCache<Integer, UserInfo>();
    /**
     * Friend entries keyed by uid; a key here is what makes isFriend() true for anyone other than
     * the signed-in user.
     */
    private ConcurrentHashMap<Integer, FriendInfo> mFriendCache = new ConcurrentHashMap<Integer, FriendInfo>();
    private ConcurrentHashMap<Integer, GroupInfo> mGroupCache = new ConcurrentHashMap<Integer, GroupInfo>();
    private ConcurrentHashMap<Integer, RecentInfo> mRecentCache = new ConcurrentHashMap<Integer, RecentInfo>();
    /**
     * The signed-in user's pictures keyed by pictureId, so saving the same id again replaces the
     * older entry.
     */
    private ConcurrentHashMap<Integer, UserPictureInfo> mMyPics = new ConcurrentHashMap<Integer, UserPictureInfo>();
    /**
     * Other users' picture lists keyed by uid; copy-on-write lists let deletePictureInfo iterate
     * and remove without a ConcurrentModificationException.
     */
    private MemoryCache<Integer, CopyOnWriteArrayList<UserPictureInfo>> mPicCache = new MemoryCache<Integer, CopyOnWriteArrayList<UserPictureInfo>>();
    /**
     * Remarks whose user record was not cached yet, held until saveUser or saveUserList stores
     * that uid as a friend.
     */
    private ConcurrentHashMap<Integer, String> mRemark = new ConcurrentHashMap<Integer, String>();
    /**
     * Guards start() and stop() so the caches are loaded once per start and cleared once per stop.
     */
    private AtomicBoolean mStart = new AtomicBoolean(false);
    /**
     * Looked up lazily on first use in fillExtraUserInfo.
     */
    private UserInfoService mUserInfoService = null;

    /**
     * Synchronized so two threads calling at the same moment still share one instance.
     */
    public static synchronized IMUserManager getInstance() {
        if (mInstance == null) {
            mInstance = new IMUserManager();
        }
        return mInstance;
    }

    /**
     * super.start() runs on every call, but the caches are loaded only on the first call after
     * construction or stop(). Guest sessions return after clearing friend users, which leaves
     * every other cache empty. Each load goes through super methods because the overrides in this
     * class read the still-empty maps.
     */
    @Override
    public void start() {
        super.start();
        if (mStart.compareAndSet(false, true)) {
            YLog.verbose("IMUserManager", "IMUserManager start ");
            mFriendUserCache.clear();
            if (YService.getConnectManager().isGuestLogin()) return;
            final int myUid = LoginInfo.getInstance().getMyUid();
            // The override of getPictureInfos would read mMyPics, which is empty at this point.
            List<UserPictureInfo> pInfos = super.getPictureInfos(myUid);
            for (UserPictureInfo pic : pInfos) {
                mMyPics.put(pic.pictureId, pic);
            }

            // A stored record with no nickname counts as not saved; compareAndSet keeps a record
            // already set by saveUser from being replaced.
            UserInfo myInfo = super.getUserByUid(myUid);
            if (myInfo != null && !FP.empty(myInfo.nickname)) {
                mMyInfo.compareAndSet(null, myInfo);
            } else {
                YLog.info(this, "My info isn't saved in db previously");
            }

            List<FriendInfo> friends = super.getFriendList();
            List<Integer> uids = new ArrayList<Integer>();
            for (FriendInfo friend : friends) {
                mFriendCache.put(friend.uid, friend);
                uids.add(friend.uid);
            }

            List<GroupInfo> groups = super.getGroupList();
            for (GroupInfo group : groups) {
                mGroupCache.put(group.folderID, group);
            }

            List<RecentInfo> recents = super.getRecentList();
            for (RecentInfo recent : recents) {
                mRecentCache.put(recent.id, recent);
            }

            // Friend user records are loaded last because they need the uid list gathered from the
            // friend entries.
            if (!FP.empty(uids)) queryFriendUsers(uids);
        }
    }

    private int getEnd(final int total, final int start, final int step) {
        int end = start + step;
        if (end > total) {
            end = total;
        }
        return end;
    }

    /**
     * Reads the records from the database, blanks each remark and caches them as friends; returns
     * null for an empty list and the loaded records otherwise.
     */
    private List<UserInfo> queryFriendUsers(List<Integer> uids) {
        List<UserInfo> users = null;
        if (!FP.empty(uids)) {
            users = super.getUserByUid(uids);
            for (UserInfo user : users) {
                user.remark = "";
                mFriendUserCache.put(user.uid, user);
            }
        }
        return users;
    }

    @Override
    public void stop() {
        super.stop();
        if (mStart.compareAndSet(true, false)) {
            // The remark holding area and the picture cache of other users are cleared here too.
            mRemark.clear();
            mPicCache.clear();
            mMyInfo.set(null);
            mMyPics.clear();
            mFriendUserCache.clear();
            mOtherUserCache.clear();
            mFriendCache.clear();
            mGroupCache.clear();
            mRecentCache.clear();
        }
    }

    /**
     * Recomputes per-request fields on the given cached object: authState 0 for friends or the
     * signed-in user, 2 otherwise, plus cloned VIP and channel info. Both are reset to null first,
     * so data the service no longer has is dropped. A null user is ignored, which getUserByUid
     * relies on when a uid is not cached.
     */
    private void fillExtraUserInfo(final UserInfo user) {
        if (user != null) {
            user.authState = isFriend(user.uid) ? 0 : 2;
            user.vipInfo = null;
            if (mUserInfoService == null) {
                mUserInfoService = YService.getInstance().getBizModel(UserInfoService.class);
            }
            UserProtoParser.UserVipInfo vip = mUserInfoService.getUserVipInfo(user.uid);
            if (vip != null) {
                user.vipInfo = vip.clone();
            }
            user.channelInfo = null;
            UserInfo.UserChannelInfo uci = mUserInfoService.getUserChannelInfo(user.uid);
            if (uci != null) {
                user.channelInfo = uci.clone();
            }
        }
    }

    /**
     * Guests get a new blank record on each call that is never cached. When logged in with nothing
     * cached, a uid-only placeholder is stored so later calls return the same object until
     * saveUser replaces it. The result is never null.
     */
    public UserInfo getMyInfo() {
        UserInfo userInfo;
        if (YService.getConnectManager().isGuestLogin()) {
            userInfo = new UserInfo();
        } else {
            userInfo = mMyInfo.get();
            if (userInfo == null) {
                userInfo = new UserInfo();
                userInfo.uid = LoginInfo.getInstance().getMyUid();
                mMyInfo.set(userInfo);
            }
        }
        return userInfo;
    }

    /**
     * Details for any uid other than the signed-in user are ignored.
     */
    public void saveMyDetail(UserProtoParser.ImUserDetail detail) {
        if (detail == null || detail.im_user_info == null || detail.im_user_info.user_info == null) return;
        int myUid = LoginInfo.getInstance().getMyUid();
        if (myUid != detail.im_user_info.user_info.uid) return;
        UserInfo user = getMyInfo();
        // getMyInfo() returns a blank uid-less record for guests; in that case the stored record
        // is read straight from the user DAO instead.
        if (user.uid != myUid) {
            user = getUserDao().getUserByUid(myUid);
        }
        if (user == null) {
            user = new UserInfo();
            user.uid = myUid;
        }
        user.mergeImUserDetail(detail);
        // saveUser caches the merged record as mMyInfo and, because the own uid counts as a
        // friend, persists it.
        saveUser(user, null);
    }

    @Override
    public void deleteAllGroups(OnSqlOpListener l) {
        // The cache is cleared before the database delete is issued.
        mGroupCache.clear();
        super.deleteAllGroups(l);
    }

    @Override
    public boolean existUser(int uid) {
        return mFriendUserCache.containsKey(uid) || mOtherUserCache.containsKey(uid) || super.existUser(uid);
    }

    /**
     * Lists only friends that have both a friend entry and a cached user record. It writes
     * groupId, accessTime, pinyin and the extra info straight onto the shared cached objects, so
     * other holders of those records see the changes. With includeMe the signed-in user's record
     * is put at index 0; getMyInfo never returns null.
     */
    public List<UserInfo> getDisplayFriends(boolean includeMe) {
        List<UserInfo> friends = new ArrayList<UserInfo>();
        for (Map.Entry<Integer, FriendInfo> friend : mFriendCache.entrySet()) {
            UserInfo user = mFriendUserCache.get(friend.getKey());
            if (user != null) {
                user.groupId = friend.getValue().gid;
                friends.add(user);
            }
        }

        for (UserInfo user : friends) {
            fillExtraUserInfo(user);
        }

        // Friends with no recent entry get accessTime 0; for example, with recents only for uid 7,
        // friends 7 and 9 get its timestamp and 0.
        SparseArray<RecentInfo> access = getRecentAccessInfo(mFriendCache.keySet());
        for (UserInfo friend : friends) {
            final RecentInfo recent = access.get(friend.uid);
            friend.accessTime = recent != null ? recent.timeStamp : 0;
            if (StringUtils.isNullOrEmpty(friend.pinyin)) {
                // The sort key is computed once from the nickname and kept on the cached record.
                friend.pinyin = T9SearchEngine.getPinyinSortKeyOfHanziString(friend.nickname);
            }
        }
        if (includeMe) {
            UserInfo myInfo = getMyInfo();
            if (myInfo != null) {
                friends.add(0, myInfo);
            }
        }
        return friends;
    }

    @Override
    public int getFriendCount() {
        // Counts friend entries, including those whose user record is not cached.
        return mFriendCache.size();
    }

    @Override
    public FriendInfo getFriendInfo(int uid) {
        return mFriendCache.get(uid);
    }

    @Override
    public List<FriendInfo> getFriendList() {
        List<FriendInfo> friends = new ArrayList<FriendInfo>();
        for (FriendInfo friend : mFriendCache.values()) {
            if (friend != null) {
                friends.add(friend);
            }
        }
        return friends;
    }

    @Override
    public SparseArray<RecentInfo> getRecentAccessInfo(Collection<Integer> ids) {
        SparseArray<RecentInfo> access = new SparseArray<RecentInfo>();
        for (Integer id : ids) {
            RecentInfo recent = mRecentCache.get(id);
            if (recent != null) {
                access.put(id, recent);
            }
        }
        return access;
    }

    @Override
    public List<GroupInfo> getGroupList() {
        List<GroupInfo> groups = new ArrayList<GroupInfo>();
        for (GroupInfo group : mGroupCache.values()) {
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public List<UserInfo> getUserByUid(Collection<Integer> uids) {
        List<UserInfo> users = new ArrayList<UserInfo>();
        for (Integer uid : uids) {
            UserInfo user = mFriendUserCache.get(uid);
            if (user == null) {
                user = mOtherUserCache.get(uid);
            }
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public UserInfo getUserByUid(int uid) {
        UserInfo user;
        if (uid == LoginInfo.getInstance().getMyUid()) {
            user = getMyInfo();
        } else {
            user = mFriendUserCache.get(uid);
            if (user == null) {
                user = mOtherUserCache.get(uid);
            }
            fillExtraUserInfo(user);
        }
        return user;
    }

    @Override
    public boolean isFriend(int uid) {
        // The signed-in user counts as a friend so their own record is persisted; uid 0 never
        // matches as self.
        return mFriendCache.containsKey(uid) || uid != 0 && uid == LoginInfo.getInstance().getMyUid();
    }

    /**
     * Returns an empty string when the uid is not cached.
     */
    public String queryNicknameByUid(int uid) {
        UserInfo user = getUserByUid(uid);
        return user != null ? user.nickname : "";
    }

    @Override
    public void removeFriend(int uid, OnSqlOpListener l) {
        if (mFriendCache.remove(uid) != null) {
            mFriendUserCache.remove(uid);
            if (l != null) {
                l.onDone(0);
            }
            super.removeFriend(uid, null);
        } else {
            super.removeFriend(uid, l);
        }
    }

    @Override
    public void removeFriend(List<Integer> uids, OnSqlOpListener l) {
        for (Integer uid : uids) {
            if (mFriendCache.remove(uid) != null) {
                mFriendUserCache.remove(uid);
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.removeFriend(uids, null);
    }

    @Override
    public void saveAllFriends(List<Integer> uids, int folderId, OnSqlOpListener l) {
        for (Integer uid : uids) {
            FriendInfo friend = mFriendCache.get(uid);
            if (friend == null) {
                friend = new FriendInfo();
                friend.uid = uid;
            }
            friend.gid = folderId;
            friend.state = 0;
            mFriendCache.put(uid, friend);
        }
        if (l != null) {
            l.onDone(0);
        }
        super.saveAllFriends(uids, folderId, null);
    }

    @Override
    public void saveAllGroups(List<GroupInfo> listGroup, OnSqlOpListener l) {
        for (GroupInfo group : listGroup) {
            mGroupCache.put(group.folderID, group);
        }
        if (l != null) {
            l.onDone(0);
        }
        super.saveAllGroups(listGroup, null);
    }

    @Override
    public void saveFriend(FriendInfo fi, OnSqlOpListener l) {
        mFriendCache.put(fi.uid, fi);
        if (l != null) {
            l.onDone(0);
        }
        super.saveFriend(fi, null);
    }

    @Override
    public void saveUser(UserInfo user, OnSqlOpListener l) {
        if (user.uid == LoginInfo.getInstance().getMyUid()) {
            mMyInfo.set(user);
        }
        if (isFriend(user.uid)) {
            if (FP.empty(user.remark)) {
                if (!FP.empty(mRemark.get(user.uid))) {
                    user.remark = mRemark.get(user.uid);
                    mRemark.remove(user.uid);
                }
            }
            mFriendUserCache.put(user.uid, user);
        } else {
            mOtherUserCache.put(user.uid, user);
        }

        if (l != null) {
            l.onDone(0);
        }
        if (isFriend(user.uid)) {
            super.saveUser(user, null);
        }
    }

    @Override
    public void saveUserList(List<UserInfo> users, OnSqlOpListener l) {
        List<UserInfo> friends = new ArrayList<UserInfo>();
        for (UserInfo user : users) {
            if (isFriend(user.uid)) {
                if (user.uid == LoginInfo.getInstance().getMyUid()) {
                    mMyInfo.set(user);
                }
                if (FP.empty(user.remark)) {
                    if (!FP.empty(mRemark.get(user.uid))) {
                        user.remark = mRemark.get(user.uid);
                        mRemark.remove(user.uid);
                    }
                }
                mFriendUserCache.put(user.uid, user);
                friends.add(user);
            } else {
                mOtherUserCache.put(user.uid, user);
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        if (!FP.empty(friends)) {
            super.saveUserList(friends, null);
        }
    }

    @Override
    public void setUserStatus(SparseIntArray states, OnSqlOpListener l) {
        SparseIntArray statesRemoveOthers = new SparseIntArray();
        for (int i = 0; i < states.size(); ++i) {
            int imuid = states.keyAt(i);
            int state = states.valueAt(i);
            UserInfo user = mFriendUserCache.get(imuid);
            if (user == null) {
                user = mOtherUserCache.get(imuid);
            } else {
                statesRemoveOthers.put(imuid, state);
            }
            if (user != null) {
                user.setState(state);
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.setUserStatus(statesRemoveOthers, null);
    }

    @Override
    public void setUserStatusOnline(Set<Integer> imuids, OnSqlOpListener l) {
        HashSet<Integer> onlineOlnyFriends = new HashSet<Integer>();
        for (Integer imuid : imuids) {
            UserInfo user = mFriendUserCache.get(imuid);
            if (user == null) {
                user = mOtherUserCache.get(imuid);
            } else {
                onlineOlnyFriends.add(imuid);
            }
            if (user != null) {
                user.setState(UserProtoParser.ImUserState.IMONLINE.value());
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.setUserStatusOnline(onlineOlnyFriends, null);
    }

    @Override
    public void updateLastLogoutTime(int uid, int lastLogoutTime, OnSqlOpListener l) {
        UserInfo user = getUserByUid(uid);
        if (user != null && lastLogoutTime > user.lastLogoutTime) {
            user.lastLogoutTime = lastLogoutTime;
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateLastLogoutTime(uid, lastLogoutTime, null);
    }

    @Override
    public void updateLastLogoutTime(SparseIntArray multiple, OnSqlOpListener l) {
        SparseIntArray multipleRemoveOthers = new SparseIntArray();
        for (int i = 0; i < multiple.size(); ++i) {
            int uid = multiple.keyAt(i);
            int logoutTime = multiple.valueAt(i);
            UserInfo user = mFriendUserCache.get(uid);
            if (user == null) {
                user = mOtherUserCache.get(uid);
            } else {
                multipleRemoveOthers.put(uid, logoutTime);
            }
            if (user != null && logoutTime > user.lastLogoutTime) {
                user.lastLogoutTime = logoutTime;
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateLastLogoutTime(multipleRemoveOthers, null);
    }

    @Override
    public void updateRecentTime(Collection<Integer> ids, OnSqlOpListener l) {
        for (Integer id : ids) {
            RecentInfo recent = mRecentCache.get(id);
            if (recent == null) {
                recent = new RecentInfo();
                recent.id = id;
            }
            recent.timeStamp = TimeUtils.curTimeInMillis();
            mRecentCache.put(id, recent);
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateRecentTime(ids, null);
    }

    @Override
    public void updateUserImid(int uid, int imid, OnSqlOpListener l) {
        UserInfo user = getUserByUid(uid);
        if (user != null) {
            user.imid = imid;
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateUserImid(uid, imid, null);
    }

    @Override
    public void updateUserImid(SparseIntArray multiple, OnSqlOpListener l) {
        SparseIntArray multipleRemoveOthers = new SparseIntArray();
        for (int i = 0; i < multiple.size(); ++i) {
            int uid = multiple.keyAt(i);
            int imid = multiple.valueAt(i);
            UserInfo user = mFriendUserCache.get(uid);
            if (user == null) {
                user = mOtherUserCache.get(uid);
            } else {
                multipleRemoveOthers.put(uid, imid);
            }
            if (user != null) {
                user.imid = imid;
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateUserImid(multipleRemoveOthers, null);
    }

    @Override
    public void updateRecentTime(int id, long timeStamp, OnSqlOpListener l) {
        RecentInfo recent = mRecentCache.get(id);
        if (recent == null) {
            recent = new RecentInfo();
            recent.id = id;
        }
        recent.timeStamp = timeStamp;
        mRecentCache.put(id, recent);
        super.updateRecentTime(id, timeStamp, null);
        if (l != null) {
            l.onDone(0);
        }
    }

    @Override
    public void updateLBSRecentTime(int id, long timeStamp, OnSqlOpListener l) {
        super.updateLBSRecentTime(id, timeStamp, null);
        if (l != null) {
            l.onDone(0);
        }
    }

    @Override
    public void updateLBSRecentTime(List<Integer> idList, OnSqlOpListener l) {
        super.updateLBSRecentTime(idList, null);
        if (l != null) {
            l.onDone(0);
        }
    }

    @Override
    public void updateUserNetworkAndStatus(List<UserProtoParser.UserStatus> users, OnSqlOpListener l) {
        List<UserProtoParser.UserStatus> usersRemoveOthers = new ArrayList<UserProtoParser.UserStatus>();
        for (UserProtoParser.UserStatus userStatus : users) {
            UserInfo user = mFriendUserCache.get(userStatus.uid);
            if (user == null) {
                user = mOtherUserCache.get(userStatus.uid);
            } else {
                usersRemoveOthers.add(userStatus);
            }
            if (user != null) {
                if (userStatus.im_state != null) {
                    user.setState(userStatus.im_state.value());
                }
                if (userStatus.platform != null) {
                    user.platform = userStatus.platform.value();
                }
                if (userStatus.net != null) {
                    user.network = userStatus.net.value();
                }
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateUserNetworkAndStatus(usersRemoveOthers, null);
    }

    /**
     * Forwards to the full overload with no locked-flag data.
     */
    public void updateUserPortraitUrl(SparseArray<Pair<String, String>> multiple, long portraitTime, OnSqlOpListener l) {
        YLog.debug(this, "update portrait without extra data");
        updateUserPortraitUrl(multiple, null, portraitTime, l);
    }

    /**
     * Each pair is copied into the cached record along with the portrait time. For the signed-in
     * uid the account picture is also updated, even when no record is cached. The locked flags are
     * passed on unfiltered.
     */
    @Override
    public void updateUserPortraitUrl(SparseArray<Pair<String, String>> urls,
            SparseArray<String> multipleLockedFlag, long portraitTime, OnSqlOpListener l) {
        YLog.debug(this, "update portrait with extra data");
        SparseArray<Pair<String, String>> multipleRemoveOthers = new SparseArray<Pair<String, String>>();
        for (int i = 0; i < urls.size(); ++i) {
            int uid = urls.keyAt(i);
            Pair<String, String> url = urls.valueAt(i); // first is portraitUrl and second is portraitFile
            UserInfo user = mFriendUserCache.get(uid);
            if (user == null) {
                user = mOtherUserCache.get(uid);
            } else {
                multipleRemoveOthers.put(uid, url);
            }
            if (user != null) {
                user.portraitUrl = url.first;
                user.portraitFile = url.second;
                user.updatePortraitTime(portraitTime);
            }

            if (uid == LoginInfo.getInstance().getMyUid()) {
                YLog.debug(this, "update account portrait url");
                AccountManager.getInstance().updateAccountPic(uid, url.first);
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateUserPortraitUrl(multipleRemoveOthers, multipleLockedFlag, portraitTime, null);
    }

    @Override
    public void updateUserRemark(SparseArray<String> multiple, OnSqlOpListener l) {
        SparseArray<String> multipleRemoveOthers = new SparseArray<String>();
        for (int i = 0; i < multiple.size(); ++i) {
            int uid = multiple.keyAt(i);
            String remark = multiple.valueAt(i);
            UserInfo user = mFriendUserCache.get(uid);
            if (user == null) {
                user = mOtherUserCache.get(uid);
            } else {
                multipleRemoveOthers.put(uid, remark);
            }
            if (user != null) {
                user.remark = remark;
            } else {
                mRemark.put(uid, remark); // save remark in memory before we get user info
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.updateUserRemark(multipleRemoveOthers, null);
    }

    @Override
    public void deletePictureInfo(int uid, int pictureId, OnSqlOpListener l) {
        if (uid == LoginInfo.getInstance().getMyUid()) {
            mMyPics.remove(pictureId);
        } else {
            List<UserPictureInfo> list = mPicCache.get(uid);
            if (!FP.empty(list)) {
                UserPictureInfo removeInfo = null;
                for (UserPictureInfo p : list) {
                    if (p.pictureId == pictureId) {
                        removeInfo = p;
                        break;
                    }
                }
                list.remove(removeInfo);
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.deletePictureInfo(uid, pictureId, null);
    }

    @Override
    public List<UserPictureInfo> getPictureInfos(int uid) {
        List<UserPictureInfo> pics = new ArrayList<UserPictureInfo>();
        if (uid == LoginInfo.getInstance().getMyUid()) {
            for (UserPictureInfo pic : mMyPics.values()) {
                pics.add(pic);
            }
        } else {
            List<UserPictureInfo> list = mPicCache.get(uid);
            if (list == null && isFriend(uid)) {
                list = super.getPictureInfos(uid);
            }
            if (list != null) {
                pics.addAll(list);
            }
        }
        return pics;
    }

    @Override
    public void savePictureInfos(List<UserPictureInfo> infos, OnSqlOpListener l) {
        List<UserPictureInfo> infosRemoveOthers = new ArrayList<UserPictureInfo>();
        for (UserPictureInfo info : infos) {
            if (isFriend(info.uid)) {
                infosRemoveOthers.add(info);
            }
            if (info.uid == LoginInfo.getInstance().getMyUid()) {
                mMyPics.put(info.pictureId, info);
            } else {
                CopyOnWriteArrayList<UserPictureInfo> list = mPicCache.get(info.uid);
                if (list == null) {
                    list = new CopyOnWriteArrayList<UserPictureInfo>();
                    mPicCache.put(info.uid, list);
                }
                if (!list.contains(info)) {
                    list.add(info);
                }
            }
        }
        if (l != null) {
            l.onDone(0);
        }
        super.savePictureInfos(infosRemoveOthers, null);
    }
}
