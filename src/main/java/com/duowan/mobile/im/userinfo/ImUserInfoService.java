/*
 * Sends user-information queries over the IM protocol and handles the server's replies and pushes.
 * Each query builds a byte array with UserProtoNative and writes it through the owning
 * UserInfoService. Some queries are delayed by QUERY_DELAY, and some are tracked in RequestManager
 * with a timeout. The handlers registered in setProtoHandlers decode each ack, then either merge
 * it into UserInfo records or update single columns through IMUserManager, and most raise their
 * callback event in the save listener. VIP and channel data are kept only in in-memory maps, which
 * stop clears. Tasks in mTaskSet receive every batch of merged user info, so status or remark data
 * for users not yet in the store can be applied once those users arrive.
 */
package com.duowan.mobile.im.userinfo;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.UserInfoService.CallbackMessage;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.UserInfo.UserChannelInfo;
import com.duowan.mobile.im.model.UserPictureInfo;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.PortraitUtil;
import com.duowan.mobile.im.utils.RequestManager;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.im.utils.UserUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser.FriendPictureInfo;
import com.duowan.mobile.parser.UserProtoParser.FriendPictureItem;
import com.duowan.mobile.parser.UserProtoParser.FriendRemoveMyPictureAck;
import com.duowan.mobile.parser.UserProtoParser.FriendUserPicturesAck;
import com.duowan.mobile.parser.UserProtoParser.ImBuddyRemarkAck;
import com.duowan.mobile.parser.UserProtoParser.ImQueryUserChannelAck;
import com.duowan.mobile.parser.UserProtoParser.ImQueryUserChannelAck.ChannelData;
import com.duowan.mobile.parser.UserProtoParser.ImUpdateMyPortrait1x1Ack;
import com.duowan.mobile.parser.UserProtoParser.ImUpdateRemarkAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserChannelChanged;
import com.duowan.mobile.parser.UserProtoParser.ImUserDetailAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserImidAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserImidAck.UidImidPair;
import com.duowan.mobile.parser.UserProtoParser.ImUserInfo;
import com.duowan.mobile.parser.UserProtoParser.ImUserInfoAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserInfoChanged;
import com.duowan.mobile.parser.UserProtoParser.ImUserInfoChangedNotify;
import com.duowan.mobile.parser.UserProtoParser.ImUserInfoFromImidAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserPortrait;
import com.duowan.mobile.parser.UserProtoParser.ImUserPortrait1x1Ack;
import com.duowan.mobile.parser.UserProtoParser.ImUserPortrait1x1Changed;
import com.duowan.mobile.parser.UserProtoParser.ImUserRemark;
import com.duowan.mobile.parser.UserProtoParser.ImUserStatusAck;
import com.duowan.mobile.parser.UserProtoParser.ImUserStatusChange;
import com.duowan.mobile.parser.UserProtoParser.ImUserVipChangeNotify;
import com.duowan.mobile.parser.UserProtoParser.ImVipList;
import com.duowan.mobile.parser.UserProtoParser.LastLogoutQueryAck;
import com.duowan.mobile.parser.UserProtoParser.Result;
import com.duowan.mobile.parser.UserProtoParser.UserLog;
import com.duowan.mobile.parser.UserProtoParser.UserPortrait;
import com.duowan.mobile.parser.UserProtoParser.UserStatus;
import com.duowan.mobile.parser.UserProtoParser.UserVipInfo;
import com.duowan.mobile.parser.UserProtoParser.YYUserProto.Type;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ImUserInfoService {
    /**
     * Delay in milliseconds before queued info and detail queries are written. For info queries, a
     * uid that is asked for again inside this window is dropped, because it is still in
     * mQueryUids.
     */
    private static final int QUERY_DELAY = 600;
    /**
     * Timeout of 15 seconds given to RequestManager for remark updates and picture removals.
     */
    private static final long TIMEOUT = TimeUtils.SECONDS.toMillis(15);
    /**
     * Minimum gap of 5 minutes between channel queries. It is measured from the last channel ack,
     * not from the last send, so calls made before any ack arrives are all sent.
     */
    private static final long QUERY_CHANNEL_INTERVAL = TimeUtils.MINUTES.toMillis(5);

    /**
     * Owning service: every outgoing proto is written through it, and every callback event is
     * raised on it.
     */
    private UserInfoService mService;
    
    /**
     * Uids whose delayed info query has been scheduled but not yet sent. add returning false is
     * how duplicates are detected.
     */
    private CopyOnWriteArraySet<Integer> mQueryUids;
    
    /**
     * Requests are keyed by uid for remark updates and by makeLong(myUid, pictureId) for picture
     * removals. The matching ack handlers complete them with the same keys.
     */
    private RequestManager mReqMgr;
    /**
     * Remark text by uid, waiting for the server's ack. A second updateRemark for the same uid
     * before the ack replaces the text.
     */
    private ConcurrentHashMap<Integer, String> mPendingRemarks;
    
    /**
     * Listeners given each merged user batch from the info and detail acks. Members remove
     * themselves while being iterated, which the copy-on-write set allows because its iterator
     * works on a snapshot.
     */
    private CopyOnWriteArraySet<IUserInfoTask> mTaskSet;
    
    /**
     * Time of the last channel ack. It starts at 0, so the first queryUserChannelInfo call is
     * always sent.
     */
    private AtomicLong mQueryChannelTime = new AtomicLong(0);

    public ImUserInfoService(UserInfoService service) {
        mQueryUids = new CopyOnWriteArraySet<Integer>();
        mPendingRemarks = new ConcurrentHashMap<Integer, String>();
        mTaskSet = new CopyOnWriteArraySet<IUserInfoTask>();
        mService = service;
        mReqMgr = new RequestManager();
    }

    public void start() {
        IMUserManager.getInstance().start();
    }

    /**
     * Clears the pending info uids and both in-memory maps before stopping the store manager.
     * mTaskSet, mPendingRemarks and mReqMgr are left as they are.
     */
    public void stop() {
        mQueryUids.clear();
        mVipList.clear();
        mUserChannelMap.clear();
        IMUserManager.getInstance().stop();
    }

    /**
     * Sent at once, with no filtering or deduplication. The answer is handled by
     * ImUserImidAckHandler.
     */
    public void queryUserImid(List<Integer> uids) {
        byte[] data = UserProtoNative.toImUserImidReq(FP.toArray(uids));
        mService.writeProto(data);
    }
    
    /**
     * The answer arrives through ImBuddyRemarkAckHandler.
     */
    public void queryBuddyRemark(List<Integer> uids) {
        byte[] data = UserProtoNative.toImBuddyRemarkReq(FP.toArray(uids));
        mService.writeProto(data);
    }
    
    /**
     * Same as the two-argument form with includeSelf false, so the own uid is filtered out.
     */
    public boolean queryUserByUid(List<Integer> uids) {
        return queryUserByUid(uids, false);
    }

    /**
     * Returns true only when a delayed request was scheduled. For uids [5, 5, myUid, g], where
     * isGuestUid(g) is true and includeSelf is false, the first 5 enters mQueryUids and the second
     * fails to add. The own uid and g are also removed, so queryUids ends as [5] and one request
     * for uid 5 is written after 600 ms. An empty or null list, or a list where every uid is
     * filtered, returns false.
     */
    public boolean queryUserByUid(final List<Integer> uids, boolean includeSelf) {
        // This first pass only logs a stack trace when the own uid is present. It filters nothing;
        // the second pass does the filtering.
        if (!FP.empty(uids)) {
            int myUid = LoginInfo.getInstance().getMyUid();
            for (Integer uid : uids) {
                if (uid == myUid) {
                    YLog.verbose(this, "Simon EXP queryUserByUid should NOT use this query own info");
                    YLog.printThreadStacks();
                    break;
                }
            }
        }
        
        if (!FP.empty(uids)) {
            final List<Integer> queryUids = new ArrayList<Integer>(uids);
            List<Integer> removeList = new ArrayList<Integer>();
            int myUid = LoginInfo.getInstance().getMyUid();
            for (Integer uid : uids) {
                if (ConnectManager.isGuestUid(uid)) {
                    removeList.add(uid);
                    continue;
                }
                
                if (!includeSelf && uid == myUid) {
                    removeList.add(uid);
                    continue;
                }
                // A false add means the uid is already pending, either from an earlier call within
                // the delay or from earlier in this same list.
                if (!mQueryUids.add(uid)) {
                    removeList.add(uid);
                }
            }
            // List.remove(Object) drops one occurrence per entry. Since the first occurrence of a
            // uid is never added to removeList, exactly one copy of each new uid remains.
            for (Integer removeUid : removeList) {
                queryUids.remove(removeUid);
            }
            if (queryUids.size() > 0) {
                // The copy is captured by the runnable, so later changes to the caller's list do
                // not affect what is sent.
                YService.asyncDelayRun(new Runnable() {
                    @Override
                    public void run() {
                        // The uids are released before writing, so a query issued after this point
                        // is sent again rather than dropped.
                        mQueryUids.removeAll(queryUids);
                        byte[] proto = UserProtoNative.toImUserInfoReq(FP.toArray(queryUids));
                        mService.writeProto(proto);
                    }
                }, QUERY_DELAY, TimeUnit.MILLISECONDS);

                return true;
            }
        }
        
        return false;
    }

    /**
     * Delayed by QUERY_DELAY like info queries, but not deduplicated: each call writes its own
     * request. The answer is handled by ImUserDetailAckHandler.
     */
    public void queryUserDetailByUid(final int uid) {
        YService.asyncDelayRun(new Runnable() {
            @Override
            public void run() {
                byte[] proto = UserProtoNative.toImUserDetailReq(uid);
                mService.writeProto(proto);
            }
        }, QUERY_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * The answer, on success, becomes a single freshly built UserInfo in
     * ImUserInfoFromImidAckHandler.
     */
    public void queryUserByImid(int imid) {
        byte[] data = UserProtoNative.toImUserInfoFromImidReq(imid);
        mService.writeProto(data);
    }

    /**
     * The text is stored before the request, because ImUpdateRemarkAckHandler reads it from
     * mPendingRemarks when the ack arrives. The ack carries only the uid and a result.
     */
    public void updateRemark(final int uid, final String remark) {
        mPendingRemarks.put(uid, remark);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                byte[] data = UserProtoNative.toImUpdateRemarkReq(uid, remark);
                mService.writeProto(data);
            }
        };
        // Keyed by uid, so ImUpdateRemarkAckHandler completes it with ack.uid.
        mReqMgr.addRequest(uid, task, TIMEOUT);
    }

    /**
     * Sent at once. Results are applied by ImUserStatusAckHandler, which may defer uids that are
     * not yet stored.
     */
    public void queryUserStatus(List<Integer> uids) {
        byte[] data = UserProtoNative.toImUserStatusReq(FP.toArray(uids));
        mService.writeProto(data);
    }

    public void queryUserPictures(List<Integer> uids) {
        byte[] data = UserProtoNative.toFriendUserPictureReq(FP.toArray(uids), null);
        mService.writeProto(data);
    }

    /**
     * The removal is tracked under a key built from the own uid and the picture id.
     * FriendRemoveMyPictureAckHandler rebuilds that key from the ack.
     */
    public void removeMyPicture(final int pictureId) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                byte[] data = UserProtoNative.toRemoveMyPictureReq(pictureId);
                mService.writeProto(data);
            }
        };
        mReqMgr.addRequest(UserUtils.makeLong(LoginInfo.getInstance().getMyUid(), pictureId), task,
                TIMEOUT);
    }

    /**
     * Silently does nothing while less than QUERY_CHANNEL_INTERVAL has passed since the last
     * channel ack. Callers then read the cached getUserChannelInfo values.
     */
    public void queryUserChannelInfo(List<Integer> uids) {
        if (TimeUtils.curTimeInMillis() - mQueryChannelTime.get() > QUERY_CHANNEL_INTERVAL) {
            byte[] data = UserProtoNative.toImQueryUserChannelReq(FP.toArray(uids), true);
            mService.writeProto(data);
        }
    }

    public void queryLastLogout(List<Integer> uids) {
        byte[] data = UserProtoNative.toLastLogoutQueryReq(FP.toArray(uids));
        mService.writeProto(data);
    }

    public void getBuddyVip(List<Integer> uids) {
        byte[] data = UserProtoNative.toGetBuddyVIP(uids);
        mService.writeProto(data);
    }

    /**
     * VIP data by uid, filled by the VIP list and VIP change handlers. getUserVipInfo returns null
     * for a uid never reported or after stop.
     */
    private ConcurrentHashMap<Integer, UserVipInfo> mVipList = new ConcurrentHashMap<Integer, UserVipInfo>();
    
    public UserVipInfo getUserVipInfo(int uid) {
        return mVipList.get(uid);
    }

    /**
     * Channel by uid for other users only, filled from channel acks and change pushes. It never
     * holds the own uid.
     */
    private ConcurrentHashMap<Integer, UserChannelInfo> mUserChannelMap = new ConcurrentHashMap<Integer, UserChannelInfo>();
    
    public UserChannelInfo getUserChannelInfo(int uid) {
        return mUserChannelMap.get(uid);
    }

    /**
     * Registers one handler per ack or push type. Until this is called with the dispatcher, none
     * of the replies below are processed.
     */
    public void setProtoHandlers(Dispatcher dp) {
        dp.addHandler(Type.IM_USER_INFO_ACK, new ImUserInfoAckHandler());
        dp.addHandler(Type.IM_USER_PORTRAIT1x1_ACK, new ImUserPortrait1x1AckHandler());
        dp.addHandler(Type.IM_USER_IMID_ACK, new ImUserImidAckHandler());
        dp.addHandler(Type.IM_USER_INFO_FROM_IMID_ACK, new ImUserInfoFromImidAckHandler());
        dp.addHandler(Type.IM_USER_STATUS_ACK, new ImUserStatusAckHandler());
        dp.addHandler(Type.IM_USER_STATUS_CHANGE, new ImUserStatusChangeHandler());
        dp.addHandler(Type.IM_USER_PORTRAIT1x1_CHANGED, new ImUserPortrait1x1ChangedHandler());
        dp.addHandler(Type.IM_USER_INFO_CHANGED_NOTIFY, new ImUserInfoChangedNotifyHandler());
        dp.addHandler(Type.IM_USER_INFO_CHANGED, new ImUserInfoChangedHandler());
        dp.addHandler(Type.IM_VIP_LIST, new ImVipListHandler());
        dp.addHandler(Type.IM_USER_VIP_CHANGE_NOTIFY, new ImUserVipChangeNotifyHandler());
        dp.addHandler(Type.FRIEND_USER_PICTURES_ACK, new FriendUserPicturesAckHandler());
        dp.addHandler(Type.FRIEND_REMOVE_MY_PICTURE_ACK, new FriendRemoveMyPictureAckHandler());
        dp.addHandler(Type.IM_QUERY_USER_CHANNEL_ACK, new ImQueryUserChannelAckHandler());
        dp.addHandler(Type.IM_USER_CHANNEL_CHANGED, new ImUserChannelChangedHandler());
        dp.addHandler(Type.LAST_LOGOUT_QUERY_ACK, new LastLogoutQueryAckHandler());
        dp.addHandler(Type.IM_UPDATE_MY_PORTRAIT1x1_ACK, new ImUpdateMyPortrait1x1AckHandler());
        dp.addHandler(Type.IM_USER_DETAIL_ACK, new ImUserDetailAckHandler());
        dp.addHandler(Type.IM_BUDDY_REMARK_ACK, new ImBuddyRemarkAckHandler());
        dp.addHandler(Type.IM_UPDATE_REMARK_ACK, new ImUpdateRemarkAckHandler());
    }

    /**
     * Merges each received ImUserInfo into the stored record for its uid, or into a new record. It
     * then feeds the batch to the tasks, requests portraits, and saves the list.
     */
    private class ImUserInfoAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserInfoAck ack = (ImUserInfoAck) proto;

            // Failed acks and empty lists are ignored completely: no save, no tasks, no event.
            if (ack.result == Result.SUCCESS && !FP.empty(ack.info_list)) {
                final IMUserManager mgr = IMUserManager.getInstance();
                List<Integer> uidList = new ArrayList<Integer>();
                for (ImUserInfo imu : ack.info_list) {
                    uidList.add(imu.user_info.uid);
                }
                // Stored records are loaded in one call, so merging keeps fields the ack does not
                // carry, such as remark or status.
                List<UserInfo> users = mgr.getUserByUid(uidList);

                SparseArray<UserInfo> userMap = new SparseArray<UserInfo>();
                for (UserInfo u : users) {
                    userMap.put(u.uid, u);
                }

                final List<UserInfo> userList = new ArrayList<UserInfo>();
                boolean includeMyself = false;
                UserInfo u = null;

                int myUid = LoginInfo.getInstance().getMyUid();
                for (ImUserInfo imu : ack.info_list) {
                    if (imu.user_info.uid == myUid) {
                        includeMyself = true;
                    }

                    // A uid not yet in the store gets a new UserInfo. The merge fills it from the
                    // ack.
                    u = userMap.get(imu.user_info.uid);
                    if (u == null) {
                        u = new UserInfo();
                    }
                    u.mergeImUserInfo(imu);
                    userList.add(u);
                }

                // Tasks see the merged list before it is saved. They take out the uids they were
                // waiting for and write their own data for them.
                for (IUserInfoTask task : mTaskSet) {
                    task.onUserInfo(userList);
                }

                // Copied into a final local so the save listener can read whether the own uid was
                // in the batch.
                final boolean notifyMyself = includeMyself;

                // Always refresh the portraits of the received users.
                mService.queryUserPortraits(uidList);

                // MY_INFO_ACK for the own user is raised before the general USER_INFO_ACK, and both are
                // raised only after the list is saved.
                mgr.saveUserList(userList, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        if (notifyMyself) {
                            mService.notifyEvent(CallbackMessage.MY_INFO_ACK);
                        }
                        mService.notifyEvent(CallbackMessage.USER_INFO_ACK, userList);
                    }
                });
            }
        }
        
    }

    /**
     * Splits a uid-keyed batch of data in two: the part for users already in the store is applied
     * at once by the caller, and the rest is held in mInfo until info for those uids arrives
     * through onUserInfo.
     */
    private abstract class BaseUserInfoTask<T> implements IUserInfoTask {
        private SparseArray<T> mInfo;
        public BaseUserInfoTask() {
        }
        /**
         * Called with only the entries whose users have just arrived in onUserInfo.
         */
        protected abstract void updateData(SparseArray<T> updateList);
        
        /**
         * Mutates list in place, and the caller then applies what is left in it. For list {1:a,
         * 2:b} with only uid 1 stored, list becomes {1:a} and mInfo {2:b}, and the task is
         * registered. If every uid is stored, mInfo is empty and the task is never registered.
         */
        public void start(SparseArray<T> list) {
            SparseArray<T> map = new SparseArray<T>();
            List<Integer> uids = new ArrayList<Integer>();
            for (int i=0; i<list.size(); i++) {
                int uid = list.keyAt(i);
                map.put(uid, list.valueAt(i));
                uids.add(uid);
            }
            // The caller's list is emptied and refilled only with entries whose user exists, so
            // the caller never writes data for users missing from the store.
            list.clear();
            List<UserInfo> userList = IMUserManager.getInstance().getUserByUid(uids);
            for (UserInfo user : userList) {
                T value = map.get(user.uid);
                if (value != null) {
                    map.remove(user.uid);
                    list.put(user.uid, value);
                }
            }
            mInfo = map;
            if (mInfo.size() > 0) {
                addUserInfoTask(this);
            }
        }
        @Override
        public void onUserInfo(List<UserInfo> userList) {
            // A task that has not been started yet holds no data and ignores batches.
            if (mInfo == null) {
                return;
            }
            if (mInfo.size() > 0) {
                SparseArray<T> updateList = new SparseArray<T>();
                for (UserInfo user : userList) {
                    T s = mInfo.get(user.uid);
                    if (s != null) {
                        mInfo.remove(user.uid);
                        updateList.put(user.uid, s);
                    }
                }
                if (!FP.empty(updateList)) {
                    updateData(updateList);
                }
            }
            if (mInfo.size() == 0) {
                removeUserInfoTask(this);
            }
        }
    }
    
    public interface IUserInfoTask {
        public void onUserInfo(List<UserInfo> userList);
    }

    public void addUserInfoTask(IUserInfoTask task) {
        mTaskSet.add(task);
    }

    public void removeUserInfoTask(IUserInfoTask task) {
        mTaskSet.remove(task);
    }
    
    /**
     * Writes user network state and status. For uids not yet in the store, the write is held back
     * by a UserStatusTask until their info arrives.
     */
    private class ImUserStatusAckHandler  implements IProtoHandler {
        private class UserStatusTask extends BaseUserInfoTask<UserStatus> {
            public UserStatusTask() {
                super();
            }
            @Override
            protected void updateData(SparseArray<UserStatus> updateList) {
                update(updateList);
            }
        }
        
        /**
         * Copies the values out of the sparse array and writes them in one store call.
         * USER_STATUS_ACK is raised only once the write is done.
         */
        private void update(SparseArray<UserStatus> list) {
            if (list.size() == 0) {
                return;
            }
            List<UserStatus> update = new ArrayList<UserStatus>();
            for (int i=0; i<list.size(); i++) {
                update.add(list.valueAt(i));
            }
            IMUserManager.getInstance().updateUserNetworkAndStatus(update, new OnSqlOpListener() {
                @Override
                public void onDone(int code) {
                    mService.notifyEvent(CallbackMessage.USER_STATUS_ACK);
                }
            });
        }
        @Override
        public void onProto(IProto proto) {
            ImUserStatusAck ack = (ImUserStatusAck) proto;
            if (!FP.empty(ack.status_list)) {
                SparseArray<UserStatus> list = new SparseArray<UserStatus>();
                for (UserStatus s : ack.status_list) {
                    list.put(s.uid, s);
                }
                // After start, list holds only statuses of stored users; the others wait in the
                // task.
                UserStatusTask task = new UserStatusTask();
                task.start(list);
                
                if (list.size() > 0) {
                    update(list);
                }
            }
        }
    }

    /**
     * A pushed single status change is written directly, with no deferral for users missing from
     * the store.
     */
    private class ImUserStatusChangeHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserStatusChange change = (ImUserStatusChange) proto;
            
            if (change.new_status != null) {
                IMUserManager.getInstance().updateUserNetworkAndStatus(FP.toList(change.new_status),
                        new OnSqlOpListener() {
                            @Override
                            public void onDone(int code) {
                                mService.notifyEvent(CallbackMessage.USER_STATUS_ACK);
                            }
                        });
            }
        }
    }

    /**
     * Builds a new UserInfo from the ack without loading any stored record, so only fields carried
     * by the ack are set.
     */
    private class ImUserInfoFromImidAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserInfoFromImidAck ack = (ImUserInfoFromImidAck) proto;

            // On failure the list stays empty, so the USER_INFO_ACK runnable carries an empty
            // list.
            final List<UserInfo> userList = new ArrayList<UserInfo>();
            UserInfo user = null;
            if (ack.result == ImUserInfoFromImidAck.Result.SUCCESS) {
                user = new UserInfo();
                user.mergeImUserInfo(ack.user_info);
                userList.add(user);
            }

            // The USER_INFO_ACK runnable is handed to NotifyWrapper. On success the wrapper's SQL
            // listener goes to the save, and done() is called on every path.
            NotifyWrapper notify = new NotifyWrapper(new Runnable() {
                @Override
                public void run() {
                    mService.notifyEvent(CallbackMessage.USER_INFO_ACK, userList);
                }
            });
            if (ack.result == ImUserInfoFromImidAck.Result.SUCCESS) {
                IMUserManager.getInstance().saveUser(user, notify.getSqlListener());
            }
            notify.done();
        }
    }

    /**
     * Writes the uid-to-imid pairs to the store. The same SparseIntArray is passed as the
     * USER_IMID_ACK payload.
     */
    private class ImUserImidAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserImidAck ack = (ImUserImidAck) proto;

            if (ack.result == Result.SUCCESS) {
                // A repeated uid in id_list keeps the last imid.
                final SparseIntArray list = new SparseIntArray();
                for (UidImidPair pair : ack.id_list) {
                    list.put(pair.uid, pair.imid);
                }

                IMUserManager.getInstance().updateUserImid(list, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        mService.notifyEvent(CallbackMessage.USER_IMID_ACK, list);
                    }
                });
            }
        }
    }

    /**
     * Stores the main portrait URL and local path for each uid, plus a string of per-type URLs
     * built by PortraitUtil. Every URL is first switched to full size.
     */
    private class ImUserPortrait1x1AckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserPortrait1x1Ack ack = (ImUserPortrait1x1Ack) proto;

            if (!FP.empty(ack.portrait_list)) {
                final IMUserManager mgr = IMUserManager.getInstance();
                // uid maps to a pair of (full-size URL, local path derived from that URL). This
                // map is also the USER_PORTRAIT_ACK payload.
                final SparseArray<Pair<String, String>> map = new SparseArray<Pair<String, String>>();
                SparseArray<String> extra = new SparseArray<String>();
                for (ImUserPortrait portrait : ack.portrait_list) {
                    String portraitUrl = replaceAsFullIfNeed(portrait.portrait_url);
                    String localPath = UserUtils.getPortraitPathFromUrl(portraitUrl);
                    map.put(portrait.uid, Pair.create(portraitUrl, localPath));
                    
                    SparseArray<String> portraits = new SparseArray<String>();
                    for (UserPortrait up : portrait.portrait) {
                        final String finalUrl = replaceAsFullIfNeed(up.portrait_url);
                        portraits.put(up.portrait_type, finalUrl);
                        YLog.debug(this, "extra portrait, uid = %d, type = %d, origurl = %s, url = %s", portrait.uid, up.portrait_type, up.portrait_url, finalUrl);
                    }
                    // The per-type URLs are turned into one string per uid before the array is
                    // cleared. The array is recreated for each portrait anyway.
                    extra.put(portrait.uid, PortraitUtil.toUrlString(portraits));
                    portraits.clear();
                }

                // The current time is passed with the update, together with the URLs and the extra
                // strings.
                mgr.updateUserPortraitUrl(map, extra, TimeUtils.curTimeInMillis(),
                        new OnSqlOpListener() {
                            @Override
                            public void onDone(int code) {
                                mService.notifyEvent(CallbackMessage.USER_PORTRAIT_ACK, map);
                            }
                        });
            }
        }
    }
    
    /**
     * Replaces only the first "size=small" and then the first "size=mid" with "size=full". For
     * example, "p?size=small" becomes "p?size=full". A null or empty value is returned unchanged.
     */
    public static String replaceAsFullIfNeed(String myPortraitUrl) {
        if (!StringUtils.isNullOrEmpty(myPortraitUrl)) {
          myPortraitUrl = myPortraitUrl.replaceFirst("size=small", "size=full");
          myPortraitUrl = myPortraitUrl.replaceFirst("size=mid", "size=full");
        }
        
        return myPortraitUrl;
    }

    /**
     * The pushed URL is stored as received, without replaceAsFullIfNeed, and no per-type extras
     * are written. This uses the update overload without the extra map.
     */
    private class ImUserPortrait1x1ChangedHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserPortrait1x1Changed change = (ImUserPortrait1x1Changed) proto;

            if (change.portrait != null) {
                final SparseArray<Pair<String, String>> map = new SparseArray<Pair<String, String>>();
                map.put(change.portrait.uid, Pair.create(change.portrait.portrait_url,
                        UserUtils.getPortraitPathFromUrl(change.portrait.portrait_url)));

                IMUserManager.getInstance().updateUserPortraitUrl(map,
                        TimeUtils.curTimeInMillis(), new OnSqlOpListener() {
                            @Override
                            public void onDone(int code) {
                                mService.notifyEvent(CallbackMessage.USER_PORTRAIT_ACK, map);
                            }
                        });
            }
        }
    }

    /**
     * Merges the pushed ImUserInfo into the stored record, or into a new one, and saves it. Event
     * 3 is raised with no data once the save is done.
     */
    private class ImUserInfoChangedHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserInfoChanged change = (ImUserInfoChanged) proto;

            if (change.user_info != null) {
                UserInfo user = IMUserManager.getInstance().getUserByUid(
                        change.user_info.user_info.uid.intValue());
                if (user == null) {
                    user = new UserInfo();
                }
                user.mergeImUserInfo(change.user_info);
                IMUserManager.getInstance().saveUser(user, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        mService.notifyEvent(3);
                    }
                });
            }
        }
    }

    /**
     * The push lists only uids. Their info, status and portraits are then queried. Info is queried
     * with includeSelf true, so a change to the own uid is fetched as well.
     */
    private class ImUserInfoChangedNotifyHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserInfoChangedNotify change = (ImUserInfoChangedNotify) proto;

            if (!FP.empty(change.changed_uids)) {
                queryUserByUid(change.changed_uids, true);
                queryUserStatus(change.changed_uids);
                mService.queryUserPortraits(change.changed_uids);
            }
        }
    }

    /**
     * Entries replace older ones by uid. The event is raised even when the list is empty, carrying
     * ack.user_vip_infos as received.
     */
    private class ImVipListHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImVipList ack = (ImVipList) proto;

            if (!FP.empty(ack.user_vip_infos)) {
                for (UserVipInfo info : ack.user_vip_infos) {
                    mVipList.put(info.uid, info);
                }
            }

            mService.notifyEvent(CallbackMessage.USER_VIP_UPDATE, ack.user_vip_infos);
        }
    }

    /**
     * A single pushed VIP change updates the cache and is raised as a one-element list, the same
     * shape as the full list event.
     */
    private class ImUserVipChangeNotifyHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserVipChangeNotify ack = (ImUserVipChangeNotify) proto;
            if (ack.user_vip_info != null) {
                mVipList.put(ack.user_vip_info.uid, ack.user_vip_info);

                mService.notifyEvent(CallbackMessage.USER_VIP_UPDATE, FP.toList(ack.user_vip_info));
            }
        }
    }

    /**
     * Flattens each user's picture items into UserPictureInfo rows and saves them. A uid with no
     * items is still put in uids, so USER_PICTURE_INFO names every user the ack answered.
     */
    private class FriendUserPicturesAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            FriendUserPicturesAck ack = (FriendUserPicturesAck) proto;

            if (ack.result == Result.SUCCESS && null != ack.info_list) {
                final List<Integer> uids = new ArrayList<Integer>();
                final List<UserPictureInfo> list = new ArrayList<UserPictureInfo>();

                for (FriendPictureInfo info : ack.info_list) {
                    uids.add(info.uid);
                    if (null != info.item_list) {
                        for (FriendPictureItem item : info.item_list) {
                            UserPictureInfo up = new UserPictureInfo();
                            up.uid = info.uid;
                            up.pictureId = item.picture_id;
                            // The status enum is stored by its numeric value.
                            up.verificationStatus = item.verification_status.getValue();
                            list.add(up);
                        }
                    }
                }

                IMUserManager.getInstance().savePictureInfos(list, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        mService.notifyEvent(CallbackMessage.USER_PICTURE_INFO, uids);
                    }
                });

                // This event is raised at once, before savePictureInfos finishes. USER_PICTURE_INFO follows
                // only after the save.
                mService.notifyEvent(CallbackMessage.USER_PICTURE_INFO_LIST, list);
            }
        }
    }

    /**
     * Completes the tracked removal whatever the result. The local picture row is deleted only on
     * success, and REMOVE_MY_PIC_ACK follows that delete.
     */
    private class FriendRemoveMyPictureAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            YLog.debug(this, "remove my picture ack received");

            final FriendRemoveMyPictureAck ack = (FriendRemoveMyPictureAck) proto;
            int myUid = LoginInfo.getInstance().getMyUid();

            mReqMgr.onRequestComplete(UserUtils.makeLong(myUid, ack.picture_id));
            
            YLog.debug(this, "ack result = %s", ack.result);

            if (ack.result == Result.SUCCESS) {
                IMUserManager.getInstance().deletePictureInfo(myUid, ack.picture_id,
                        new OnSqlOpListener() {
                            @Override
                            public void onDone(int code) {
                                mService.notifyEvent(CallbackMessage.REMOVE_MY_PIC_ACK, ack.picture_id);
                            }});
            }
        }
    }

    /**
     * The time is recorded for every ack, including failures, so even a failed ack holds back
     * queryUserChannelInfo for five minutes.
     */
    private class ImQueryUserChannelAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            mQueryChannelTime.set(TimeUtils.curTimeInMillis());

            ImQueryUserChannelAck ack = (ImQueryUserChannelAck) proto;

            if (ack.result == ImQueryUserChannelAck.Result.SUCCESS && !FP.empty(ack.channel_data)) {
                for (ChannelData data : ack.channel_data) {
                    mUserChannelMap.put(data.uid,
                            new UserChannelInfo(data.sid, data.description));
                }

                mService.notifyEvent(CallbackMessage.USER_CHANNEL_ACK);
            }
        }
    }

    /**
     * Tracks channel moves of other users. For the own uid, only a kick is reported, and it
     * carries the channel id and description.
     */
    private class ImUserChannelChangedHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserChannelChanged change = (ImUserChannelChanged) proto;

            // For the own uid, only a kick is reported, as SELF_KICK_CHANNEL. The own channel is never put
            // into mUserChannelMap.
            if (change.uid.intValue() == LoginInfo.getInstance().getMyUid()) {
                if (change.kick) {
                    mService.notifyEvent(CallbackMessage.SELF_KICK_CHANNEL, change.sid, change.description);
                }
            } else {
                UserChannelInfo uci = new UserChannelInfo(change.sid, change.description);
                mUserChannelMap.put(change.uid, uci);

                mService.notifyEvent(CallbackMessage.USER_CHANNEL_ACK);
            }
        }
    }

    /**
     * Stores each uid's logout value as given in the ack. A repeated uid keeps the last value.
     */
    private class LastLogoutQueryAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            LastLogoutQueryAck ack = (LastLogoutQueryAck) proto;

            if (!FP.empty(ack.logs)) {
                final SparseIntArray list = new SparseIntArray();
                for (UserLog log : ack.logs) {
                    list.put(log.uid, log.logout);
                }

                IMUserManager.getInstance().updateLastLogoutTime(list, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        mService.notifyEvent(CallbackMessage.LAST_LOGOUT_QUERY_ACK);
                    }
                });
            }
        }
    }

    /**
     * The ack holds no URL, so the own portrait is queried again to learn the new one.
     */
    private class ImUpdateMyPortrait1x1AckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUpdateMyPortrait1x1Ack ack = (ImUpdateMyPortrait1x1Ack) proto;

            if (ack.result == Result.SUCCESS) {
                mService.queryUserPortraits(FP.toList(Integer.valueOf(LoginInfo.getInstance().getMyUid())));
            }
        }
    }

    /**
     * Same path as the info ack but for one user: the detail is merged into the stored or a new
     * record, passed to the tasks, and its portrait is queried. USER_DETAIL_ACK carries the record
     * after the save.
     */
    private class ImUserDetailAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUserDetailAck ack = (ImUserDetailAck) proto;

            if (ack.result == ImUserDetailAck.Result.SUCCESS && ack.user_detail != null) {
                final IMUserManager mgr = IMUserManager.getInstance();
                int uid = ack.user_detail.im_user_info.user_info.uid;
                // Loading the stored record first keeps the fields the detail ack does not carry.
                UserInfo userInfo = mgr.getUserByUid(uid);
                if (userInfo == null) {
                    YLog.debug(this, "create new userinfo for other user");
                    userInfo = new UserInfo();
                }
                userInfo.mergeImUserDetail(ack.user_detail);
                
                List<UserInfo> userList = new ArrayList<UserInfo>();
                userList.add(userInfo);

                for (IUserInfoTask task : mTaskSet) {
                    task.onUserInfo(userList);
                }
                
                List<Integer> uidList = new ArrayList<Integer>();
                uidList.add(uid);
                mService.queryUserPortraits(uidList);
                
                final UserInfo u = userInfo;
                mgr.saveUser(u, new OnSqlOpListener() {
                    @Override
                    public void onDone(int code) {
                        mService.notifyEvent(CallbackMessage.USER_DETAIL_ACK, u);
                    }
                });
            }
        }
    }

    /**
     * Writes buddy remarks. Remarks for users not yet in the store are held by a RemarkUpdateTask
     * until their info arrives, the same split used for statuses.
     */
    private class ImBuddyRemarkAckHandler implements IProtoHandler {
        private class RemarkUpdateTask extends BaseUserInfoTask<ImUserRemark> {
            public RemarkUpdateTask() {
                super();
            }
            @Override
            protected void updateData(SparseArray<ImUserRemark> updateList) {
                if (updateList.size() == 0) {
                    return;
                }
                update(updateList);
            }
            
        }
        
        /**
         * Writes only the remark strings, keyed by uid, and raises USER_REMARK_ACK after the store is
         * updated.
         */
        private void update(SparseArray<ImUserRemark> list) {
            final SparseArray<String> remarkList = new SparseArray<String>();
            for (int i=0; i<list.size(); i++) {
                remarkList.put(list.keyAt(i), list.valueAt(i).remark);
            }
            IMUserManager.getInstance().updateUserRemark(remarkList, new OnSqlOpListener() {
                @Override
                public void onDone(int code) {
                    mService.notifyEvent(CallbackMessage.USER_REMARK_ACK);
                }
            });
        }
        @Override
        public void onProto(IProto proto) {
            ImBuddyRemarkAck ack = (ImBuddyRemarkAck) proto;

            // Only a successful, non-empty ack is applied. After start, map holds only remarks of
            // stored users.
            if (ack.result == Result.SUCCESS && !FP.empty(ack.remark_list)) {
                SparseArray<ImUserRemark> map = new SparseArray<ImUserRemark>();
                for (ImUserRemark remark : ack.remark_list) {
                    map.put(remark.uid, remark);
                }
                RemarkUpdateTask task = new RemarkUpdateTask();
                task.start(map);
                if (map.size() > 0) {
                    update(map);
                }
            }
        }

    }

    /**
     * Finishes a request made by updateRemark. The new text comes from mPendingRemarks, not from
     * the ack, and it is written into the stored record.
     */
    private class ImUpdateRemarkAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            ImUpdateRemarkAck ack = (ImUpdateRemarkAck) proto;

            final Integer uid = ack.uid;
            // The request is completed first, whatever the result. Every path below raises UPDATE_REMARK
            // with the uid and a success flag.
            mReqMgr.onRequestComplete(uid);
            if (ack.result == Result.SUCCESS) {
                UserInfo userInfo = IMUserManager.getInstance().getUserByUid(uid.intValue());
                if (userInfo != null) {
                    // The pending entry is removed only on this success path. After a failed ack
                    // it stays until a later updateRemark for the uid replaces it.
                    final String remark = mPendingRemarks.get(uid);
                    YLog.verbose(ImUserInfoService.class, "lcy update user %d remark to %s", uid, remark);
                    userInfo.remark = remark;
                    mPendingRemarks.remove(uid);
                    IMUserManager.getInstance().saveUser(userInfo, new OnSqlOpListener() {
                        @Override
                        public void onDone(int code) {
                            // A save code of 1 counts as failure, and the flag passed with UPDATE_REMARK
                            // is then false.
                            if (code == 1) {
                                YLog.error(ImUserInfoService.class, "lcy failed to update remark to DB, %d, %s", uid, remark);
                            }
                            mService.notifyEvent(CallbackMessage.UPDATE_REMARK,
                                    uid, code != 1);
                        }
                    });
                } else {
                    YLog.error(ImUserInfoService.class, "lcy cannot retrieve user info %d when update remark.", uid);
                    mService.notifyEvent(CallbackMessage.UPDATE_REMARK, uid, false);
                }
            } else {
                mService.notifyEvent(CallbackMessage.UPDATE_REMARK, uid, false);
            }
        }

    }

}
