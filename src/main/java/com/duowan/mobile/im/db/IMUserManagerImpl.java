/*
 * Routes all user, friend, group, recent-contact and user-picture storage to two databases: a
 * shared user database and a friend database whose name includes the current login uid. Each DAO
 * getter binds a singleton DAO to one of these databases right before use. Read methods call the
 * DAO directly on the caller's thread. Write methods check their input, then hand a Runnable to
 * postWriteTask under the target database name. The Runnable runs the DAO call and then notifies
 * the optional OnSqlOpListener; empty or null input instead gets onDone(1) straight away and posts
 * nothing.
 */
package com.duowan.mobile.im.db;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.db.dao.FriendInfoDao;
import com.duowan.mobile.im.db.dao.GroupInfoDao;
import com.duowan.mobile.im.db.dao.RecentInfoDao;
import com.duowan.mobile.im.db.dao.UserInfoDao;
import com.duowan.mobile.im.db.dao.UserPictureInfoDao;
import com.duowan.mobile.im.db.helper.FriendInfoDBHelper;
import com.duowan.mobile.im.db.helper.UserInfoDBHelper;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.UserPictureInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.utils.ProtoDataConverter;
import com.duowan.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class IMUserManagerImpl extends BaseManager {
    private static final String USER_INFO_DB_NAME = "userInfoDb";
    private static final String FRIEND_INFO_DB_NAME = "friendInfoDb_";


    /**
     * Only the user database name and the friend database name for the current uid are recognized;
     * any other name, including a friend database name for another uid, gets null.
     */
    @Override
    public DBHelper createDb(String name) {
        if (StringUtils.equal(name, USER_INFO_DB_NAME)) {
            return new UserInfoDBHelper(USER_INFO_DB_NAME);
        } else if (StringUtils.equal(name, getFriendDbName())) {
            return new FriendInfoDBHelper(getFriendDbName());
        }
        return null;
    }

    @Override
    public List<DBInfo> getDBInfoList() {
        // The user database is flagged true and the friend database false; the friend name is
        // worked out from the uid at the time of the call.
        List<DBInfo> dbList = new ArrayList<DBInfo>();
        dbList.add(new DBInfo(USER_INFO_DB_NAME, true));
        dbList.add(new DBInfo(getFriendDbName(), false));
        return dbList;
    }

    // The friend database is kept separately for each logged-in user.
    private String getFriendDbName() {
        // For uid 12345 this gives "friendInfoDb_12345", so a login change makes later calls use a
        // different file.
        return FRIEND_INFO_DB_NAME + LoginInfo.getInstance().getMyUid();
    }

    /**
     * The DAO is a shared singleton, so setDatabase runs on every call to rebind it. A reference
     * kept from an earlier call can end up pointing at whichever database the last getter set.
     */
    public UserInfoDao getUserDao() {
        UserInfoDao dao = UserInfoDao.getInstance();
        dao.setDatabase(getDatabase(USER_INFO_DB_NAME));
        return dao;
    }

    private UserPictureInfoDao getUserPictureDao() {
        UserPictureInfoDao dao = UserPictureInfoDao.getInstance();
        dao.setDatabase(getDatabase(USER_INFO_DB_NAME));
        return dao;
    }

    /**
     * The friend, group and recent DAOs all bind to the friend database of the uid that is logged
     * in at the time of the call.
     */
    private FriendInfoDao getFriendDao() {
        FriendInfoDao dao = FriendInfoDao.getInstance();
        dao.setDatabase(getDatabase(getFriendDbName()));
        return dao;
    }

    private GroupInfoDao getGroupInfoDao() {
        GroupInfoDao dao = GroupInfoDao.getInstance();
        dao.setDatabase(getDatabase(getFriendDbName()));
        return dao;
    }

    private RecentInfoDao getRecentInfoDao() {
        RecentInfoDao dao = RecentInfoDao.getInstance();
        dao.setDatabase(getDatabase(getFriendDbName()));
        return dao;
    }

    public UserInfo getUserByUid(int uid) {
        return getUserDao().getUserByUid(uid);
    }

    /**
     * Reads friend rows and user rows separately, then copies each friend's gid into the matching
     * UserInfo.groupId. Users with no friend row keep the groupId the user DAO gave them. For
     * example, if uids 7 and 9 are requested and only 7 is a friend with gid 3, user 7 gets
     * groupId 3 and user 9 is left as is.
     */
    List<UserInfo> getUserByUid(Collection<Integer> uidList) {
        SparseArray<FriendInfo> infoList = getFriendDao().getFriendInfoList(uidList);
        List<UserInfo> userList = getUserDao().getUserByUid(uidList);
        for (UserInfo user : userList) {
            FriendInfo info = infoList.get(user.uid);
            if (info != null) {
                user.groupId = info.gid;
            }
        }
        return userList;
    }

    public boolean existUser(int uid) {
        return getUserDao().existUser(uid);
    }

    public FriendInfo getFriendInfo(int uid) {
        return getFriendDao().getFriendInfo(uid);
    }

    public int getFriendCount() {
        return getFriendDao().getTotalCount();
    }

    public List<FriendInfo> getFriendList() {
        return getFriendDao().getFriendList();
    }

    public boolean isFriend(int uid) {
        return getFriendDao().isFriend(uid);
    }

    public List<GroupInfo> getGroupList() {
        return getGroupInfoDao().queryAll();
    }

    /**
     * Completion is reported with onDone(-1), the code the other plain writes here also use.
     */
    public void saveUser(final UserInfo user, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            public void run() {
                getUserDao().saveUserInfo(user);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateUserImid(final int uid, final int imid, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserDao().updateUserImid(uid, imid);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * A null or empty array reports onDone(1) without posting any task.
     */
    public void updateUserImid(final SparseIntArray list, final OnSqlOpListener l) {
        if (list == null || list.size() == 0) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserDao().updateUserImid(list);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * When extraProtraits is null, the one-argument DAO update is chosen; otherwise both arrays go
     * to the two-argument overload.
     */
    public void updateUserPortraitUrl(final SparseArray<Pair<String, String>> map,
                                      final SparseArray<String> extraProtraits,
                                      final long timeStampMillis,
                                      final OnSqlOpListener l) {
        if (map == null || map.size() == 0) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                if (extraProtraits == null) {
                    getUserDao().updateUserPortrait(map);
                } else {
                    getUserDao().updateUserPortrait(map, extraProtraits);
                }
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateUserRemark(final SparseArray<String> list, final OnSqlOpListener l) {
        if (list == null || list.size() == 0) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getUserDao().updateUserRemark(list);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * An empty or null list short-circuits with onDone(1); otherwise the whole list is saved in
     * one posted task.
     */
    public void saveUserList(final List<UserInfo> list, final OnSqlOpListener l) {
        if (list == null || list.isEmpty()) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            public void run() {
                getUserDao().saveUserInfo(list);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });

    }

    /**
     * Maps every uid in the set to the converted IMONLINE state value and then delegates to
     * setUserStatus. For example, {4, 8} becomes {4→online, 8→online}.
     */
    public void setUserStatusOnline(Set<Integer> list, final OnSqlOpListener l) {
        if (list == null || list.isEmpty()) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        SparseIntArray infoList = new SparseIntArray();
        for (int uid : list) {
            infoList.put(uid, ProtoDataConverter.convert(UserProtoParser.ImUserState.IMONLINE));
        }
        setUserStatus(infoList, l);
    }

    /**
     * Each entry maps a uid to a status value, and all of them are written in one DAO call inside
     * the posted task.
     */
    public void setUserStatus(final SparseIntArray list, final OnSqlOpListener l) {
        if (list == null || list.size() == 0) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserDao().updateUserStatus(list);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * Unlike most writes here, completion is reported with onDone(0).
     */
    public void saveFriend(final FriendInfo friend, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            public void run() {
                getFriendDao().saveFriend(friend);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    /**
     * Every uid in the list is saved under the same folderID in one DAO call.
     */
    public void saveAllFriends(final List<Integer> uidList, final int folderID, final OnSqlOpListener l) {
        if (uidList == null || uidList.isEmpty()) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }

        postWriteTask(getFriendDbName(), new Runnable() {
            public void run() {
                getFriendDao().saveFriendList(uidList, folderID);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }
    public void removeFriend(final List<Integer> uids,final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            public void run() {
                getFriendDao().removeFriend(uids);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void removeFriend(final int uid, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            public void run() {
                getFriendDao().removeFriend(uid);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateLastLogoutTime(final int uid, final int lastLogoutTime, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserDao().updateLastLogoutTime(uid, lastLogoutTime);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateLastLogoutTime(final SparseIntArray list, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserDao().updateLastLogoutTime(list);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateUserNetwork(final UserProtoParser.UserStatus info, final OnSqlOpListener l) {
        // A status with no uid can't be matched to a row, so it reports onDone(1) without posting.
        if (info == null || info.uid == null) {
            if (l != null) {
                l.onDone(1);
            }
            return;
        }
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserDao().updateUserNetwork(info);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

   public void updateUserNetworkAndStatus(final List<UserProtoParser.UserStatus> list, final OnSqlOpListener l) {
       // The uid-to-state array is built on the calling thread before posting. Entries whose
       // im_state is null are left out of the status update but are still passed to the network
       // update.
       final SparseIntArray stateList = new SparseIntArray();
       for (UserProtoParser.UserStatus info : list) {
           if (info.im_state != null) {
               stateList.put(info.uid, info.im_state.value());
           }
       }
       postWriteTask(USER_INFO_DB_NAME, new Runnable() {
           @Override
           public void run() {
               // Status is written first, then network fields for the full list, both in the same
               // task.
               getUserDao().updateUserStatus(stateList);
               getUserDao().updateUserNetwork(list);
               if (l != null) {
                   l.onDone(-1);
               }
           }
       });
   }

    /**
     * Clears the group table of the current user's friend database; saveAllGroups is posted
     * separately, so a refill needs both calls.
     */
    public void deleteAllGroups(final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            public void run() {
                getGroupInfoDao().deleteAll();
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void saveAllGroups(final List<GroupInfo> list, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            public void run() {
                getGroupInfoDao().saveGroupInfo(list);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }


    /**
     * Turns the DAO result into an array keyed by RecentInfo.id. If two rows share an id, the
     * later one in the list replaces the earlier.
     */
    public SparseArray<RecentInfo> getRecentAccessInfo(Collection<Integer> ids) {
        List<RecentInfo> list = getRecentInfoDao().getRecentByIds(ids);
        SparseArray<RecentInfo> map = new SparseArray<RecentInfo>();
        for (RecentInfo info : list) {
            map.put(info.id, info);
        }
        return map;
    }
    public List<RecentInfo> getRecentList() {
        return getRecentInfoDao().queryRecentFriendList();
    }

    public List<RecentInfo> getRecentLBSList() {
        return getRecentInfoDao().queryRecentLBSList();
    }

    /**
     * The ids are handed to the DAO unchanged; this overload takes no timestamp, unlike the
     * single-id form below.
     */
    public void updateRecentTime(final Collection<Integer> idList, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateRecentTime(idList);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateRecentTime(final int id, final long timeStamp, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateRecentTime(id, timeStamp);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateLBSRecentTime(final int id, final long timeStamp, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentTime(id, timeStamp);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateLBSRecentTime(final List<Integer> idList, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentTime(idList);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public void updateLBSRecentSender(final int id, final String sender, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentSender(id, sender);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    /**
     * ids and senders are passed together to the DAO, which pairs them.
     */
    public void updateLBSRecentSenders(final List<Integer> ids, final List<String> senders, final OnSqlOpListener l) {
        postWriteTask(getFriendDbName(), new Runnable() {
            @Override
            public void run() {
                getRecentInfoDao().updateLBSRecentSenders(ids, senders);
                if (l != null) {
                    l.onDone(-1);
                }
            }
        });
    }

    public RecentInfo getRecentInfoById(int id) {
        return getRecentInfoDao().getRecentById(id);
    }

    public List<UserPictureInfo> getPictureInfos(int uid) {
        return getUserPictureDao().queryUserPictures(uid);
    }
    /**
     * Picture rows live in the user database, not the per-uid friend database, and completion is
     * reported with onDone(0).
     */
    public void savePictureInfos(final List<UserPictureInfo> infos, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserPictureDao().insert(infos);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    /**
     * Removes one picture row identified by both the owner uid and the picture id.
     */
    public void deletePictureInfo(final int uid, final int pictureId, final OnSqlOpListener l) {
        postWriteTask(USER_INFO_DB_NAME, new Runnable() {
            @Override
            public void run() {
                getUserPictureDao().delete(uid, pictureId);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }
}
