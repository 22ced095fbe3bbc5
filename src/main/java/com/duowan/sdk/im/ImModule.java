/*
 * Bridges the IM SDK to the app: public methods forward requests to static ImModel calls, and the
 * ImCallback handlers take the replies, update the shared ImStore cache and rebroadcast them as
 * E_Event_Biz events. Changes to the contact list are not redrawn at once. Handlers set the
 * notifyContact flag, and a timer started in the constructor checks it every two seconds, rebuilds
 * the list through getContactList, sends the events and clears the flag. The static addBuddyUid
 * tracks the one user whose portrait reply belongs to an add-buddy flow. A T9 friend index is
 * built on the first search and rebuilt when buddies change.
 */
package com.duowan.sdk.im;

import android.os.CountDownTimer;
import android.util.Pair;

import com.duowan.BizApp;
import com.duowan.ark.module.Module;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.biz.R;
import com.duowan.mobile.utils.T9SearchEngine;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.im.helper.ImStore;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ImCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImModule extends Module implements ImCallback.UserPortrait, ImCallback.BuddyInfo,
        ImCallback.BuddyVerify, ImCallback.AddBuddy, ImCallback.MoveUser, ImCallback.UserDetail,
        ImCallback.RecentList, ImCallback.SearchUser,
        ImCallback.MphotoListEx, ImCallback.UserChannel, ImCallback.BuddyMove {
    /**
     * Dirty flag for the contact list. Callbacks only set it to true, and the timer tick reads it
     * and resets it, so many updates inside one two-second window lead to a single rebuild.
     */
    boolean notifyContact = false;
    /**
     * Static and null until searchFriends first runs; until then updateT9Friends does nothing, so
     * buddy changes cost nothing if search is never used.
     */
    private static T9SearchEngine t9Friends;
    /**
     * Uid whose next portrait reply should be sent as a single E_IM_GetBuddyPortrait event; 0
     * means none pending. Only one uid is tracked, so a later add-buddy step overwrites an earlier
     * pending one.
     */
    static long addBuddyUid = 0;
    /**
     * Singleton cache of buddy info, status and portraits that the callbacks fill and
     * getContactList reads.
     */
    private ImStore imStore;

    /**
     * Identifies one contact by type plus ids; for groups the groupId and folderId pair matters,
     * for buddies the uid.
     */
    public static class ImContact {
        public ImContactType type;
        public long uid;  // 当type为helper时，只需要uid
        public long groupId;
        public long folderId;

        public ImContact(ImContactType type, long uid, long groupId, long folderId) {
            this.type = type;
            this.uid = uid;
            this.groupId = groupId;
            this.folderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            // Identity is checked first through Object.equals; only when that fails are all four
            // fields compared, and a null argument gives false.
            boolean res = super.equals(o);
            if(!res) {
                if(o == null) return false;
                ImContact ref = (ImContact)o;
                if(!ref.type.equals(this.type) || ref.uid != this.uid || ref.groupId != this.groupId || ref.folderId != this.folderId) {
                    return false;
                }
                return true;
            }
            return res;
        }
    }

    public static enum ImContactType { Buddy/*好友*/, Group/*频道*/, Helper/*助手*/ }

    public ImModule(){
        // Registering as an observer and starting the timer both happen here, so every instance
        // runs its own two-second refresh loop. The mCDtimer field initializer has already run
        // when start is called, because Java runs instance field initializers before the
        // constructor body.
        mName = E_Const_Biz.moduleName("yy.im");
        imStore = ImStore.getInstance();
        NotificationCenter.INSTANCE.addObserver(this);
        mCDtimer.start();
        L.debug(this,"ImModule constructed");
    }

    public void notifyContactUpdate(Integer evt,Object[] args){
        // The event and arguments are ignored; it only marks the list dirty so the next timer tick
        // rebuilds it.
        notifyContact = true;
    }

    public void queryUserProtrait(ArrayList<Long> list){
        // Null or empty lists are dropped so no portrait request is sent with no uids.
        if(list!=null && list.size()>0){
            ImModel.queryUserProtrait1x1(list);
        }
    }

    public void queryUserFullInfo(Long uid) {
        ImModel.queryUserFullInfo(uid);
    }

    public void queryUidFromImid(Long imid, String codeKey, String codeVal) {
        ImModel.queryUidFromImid(imid, codeKey, codeVal);
    }

    public void queryBuddyVerify(Long uid) {
        ImModel.queryUserVerify(uid);
    }

    public static void addBuddyByScore(long uid, String codeKey, String codeVal) {
        ImModel.addBuddyByScore(uid, codeKey, codeVal);
    }

    public static void queryUserProtrait(long uid) {
        ImModel.queryUserProtrait1x1(FP.toList(uid));
    }

    public static void addBuddyByQuestion(long uid, long scoreObtainMethod, String answer, String codeKey, String codeVal) {
        ImModel.addBuddyByQuestion(uid, scoreObtainMethod, answer, codeKey, codeVal);
    }

    public static void addBuddyByVerify(long uid, String forward, String codeKey, String codeVal) {
        ImModel.addBuddyByVerify(uid, 0L, forward, codeKey, codeVal);
    }

    public static void removeBuddy(int fid, long uid) {
        ImModel.removeBuddy(fid, uid, true);
    }

    // uid, isAccept, responseMsg, inviteCode, fid
    public void addBuddyResponse(Long uid, Boolean isAccept, String responseMsg, String inviteCode, Long fid, String remark) {
        // ImModel takes the folder id as an int, so the Long is unboxed and narrowed here.
        ImModel.addBuddyResponse(uid, isAccept, responseMsg, inviteCode, fid.intValue(), remark);
    }

    public void removeRecent(Integer type, Long id, Long idExt) {
        TypeInfo.RecentContactItem recentItem = new TypeInfo.RecentContactItem();
        // Type 0 removes a buddy by uid and idExt is unused; any other value is treated as a group
        // folder, with id as groupId and idExt as folderId.
        if (type == 0) {
            recentItem.contactType = TypeInfo.RecentContactItemType.ContactTypeBuddy;
            recentItem.uid = id;
        } else {
            recentItem.contactType = TypeInfo.RecentContactItemType.ContactTypeFolder;
            recentItem.groupId = id;
            recentItem.folderId = idExt;
        }

        ImModel.removeUserFromRecentList(recentItem);
    }

    public void notifyRecentList() {
        // Pulls a fresh snapshot from ImModel and broadcasts it; onUserInfo also calls this so
        // avatars in the recent list pick up new user info.
        List<TypeInfo.RecentContactItem> recentList = ImModel.getRecentList();
        sendEvent(E_Event_Biz.E_IM_GetRecentList, recentList);
    }

    /**
     * 主播&好友列表
     */
    public void getContactList() {
        // Keys pair each buddy group with its online count, and values hold that group's buddies.
        // For example, a group listing uids 1, 2 and 3, where the store has 1 online and 3 offline
        // but nothing for 2, yields the list [1, 3] with count 1. Uids missing from imStore are
        // neither listed nor counted.
        ImStore.ContactMap<Pair<TypeInfo.BuddyGroup, Integer>, List<TypeInfo.BuddyInfo>> buddys = new ImStore.ContactMap<Pair<TypeInfo.BuddyGroup, Integer>, List<TypeInfo.BuddyInfo>>();

        Map<Integer, TypeInfo.BuddyGroup> buddyGroupMap = ImModel.getFolderMap(); // key folderId   List<Long>

        if (buddyGroupMap != null) {
            Collection<TypeInfo.BuddyGroup> buddyGroups = buddyGroupMap.values();
            List<TypeInfo.BuddyGroup> buddyGroupList = new ArrayList<TypeInfo.BuddyGroup>();
            buddyGroupList.addAll(buddyGroups);
            // The folder map's values are copied into a list so they can be sorted by
            // ImStore.buddyGroupInfoComparator, which sets the group order in the map.
            Collections.sort(buddyGroupList, ImStore.buddyGroupInfoComparator); // 排序好友分组

            //一层循环，赋值各个好友分组
            for (TypeInfo.BuddyGroup buddyGroup : buddyGroupList) {
                if (buddyGroup.groupId == 0L) {
                    // The group with id 0 gets its display name from the im_black string resource,
                    // set directly on the BuddyGroup object returned by ImModel.
                    buddyGroup.groupName = BizApp.gContext.getString(R.string.im_black); //加上黑名单
                }

                //空的话也要赋值
                List<TypeInfo.BuddyInfo> bis = new ArrayList<TypeInfo.BuddyInfo>();

                //计算分组在线人数
                int onlineCount = 0;

                if (buddyGroup.buddies != null && buddyGroup.buddies.size() > 0) {
                    //二层循环，赋值各个buddy
                    for (long buddyUid : buddyGroup.buddies) {
                        if (imStore.getBuddy(buddyUid) != null) {
                            bis.add(imStore.getBuddy(buddyUid));
                        }
                        // Online means a stored buddy whose status passes ImStore.isOnline;
                        // buddies that are absent from the store are skipped by the null check.
                        if (imStore.getBuddy(buddyUid)!= null &&
                                ImStore.isOnline(imStore.getBuddy(buddyUid).status.status)
                                ) {
                            onlineCount++;
                        }
                    }
                    Collections.sort(bis, ImStore.buddyInfoComparator); // 排序好友
                }

                // The online count is fixed into the key when the pair is built, so a later status
                // change needs a full rebuild to show.
                Pair<TypeInfo.BuddyGroup, Integer> pair = new Pair<TypeInfo.BuddyGroup, Integer>(buddyGroup, onlineCount);
                buddys.put(pair, bis);
            }
        }

        //中间加上主播
        ImGroupModule.getGroupList(buddys);

        // ImGroupModule has already added its entries to the same map, so listeners receive
        // buddies and groups together in one event.
        sendEvent(E_Event_Biz.E_IM_GetContact, buddys);
    }

    public static boolean isBuddy(long uid) {
        return ImModel.isBuddy(uid);
    }

    public static void queryMphotoListEx(long uid) {
        ImModel.queryMphotoListEx(FP.toList(uid));
    }

    public static List<TypeInfo.RecentContactItem> getRecentList() {
        List<TypeInfo.RecentContactItem> recentList = ImModel.getRecentList();
        return recentList;
    }

    public static void addUser2RecentList(long uid) {
        ImModel.addUser2RecentList(uid);
    }

    public static void addGFolder2RecentList(long groupId, long folderId) {
        ImModel.addGFolder2RecentList(groupId, folderId);
    }

    public static TypeInfo.BuddyInfo getBuddy(long uid) {
        return ImStore.getInstance().getBuddy(uid);
    }

    ///////////////////////////////////////buddy attention////////////////////////////////////////////
    private void updateT9Friends() {
        if (t9Friends != null) {
            t9Friends.removeAllSentences();
            Map<Integer, TypeInfo.BuddyGroup> buddyGroupMap = ImModel.getFolderMap();
            for (TypeInfo.BuddyGroup buddyGroup : buddyGroupMap.values()) { //第一层循环,各个分组folder
                for (long buddyUid : buddyGroup.buddies) { //第二层循环,各个好友buddy
                    TypeInfo.BuddyInfo user = ImModel.getBuddyInfo(buddyUid);
                    String disName = user.userInfo.baseInfo.nick;
                    t9Friends.addSentence(disName, 1024, (int) user.userInfo.baseInfo.uid);
                    t9Friends.addSentence(String.valueOf(user.userInfo.imId),
                            1536, (int)user.userInfo.baseInfo.uid);
                }
            }
        }
    }

    public List<TypeInfo.BuddyInfo> searchFriends(String key) {
        // The engine is created and filled lazily on the first search; after that it is kept
        // current by the buddy add, remove and list callbacks.
        if (t9Friends == null) {
            t9Friends = new T9SearchEngine();
            t9Friends.create();
            updateT9Friends();
        }
        // Each hit is an int uid tag from updateT9Friends and is mapped back to full buddy info in
        // the order the engine returns. With no hits the method returns an empty list, not null.
        int[] foundT9Infos = t9Friends.search(key, 3);
        List<TypeInfo.BuddyInfo> searchList = new ArrayList<>();
        if (foundT9Infos != null) {
            for (int uid : foundT9Infos) {
                searchList.add(ImModel.getBuddyInfo(uid));
            }
        }
        return searchList;
    }

    @Override
    public void onBuddyList(Map<Integer, TypeInfo.BuddyGroup> groups){
        notifyContact = true;
        updateT9Friends();
    }


    @Override
    public void onUpdateContactPhone(long uid, long phoneNumber) {

    }

    @Override
    public void onBuddyRemark(Map<Long, String> UidRemarksMap) {
        if (UidRemarksMap != null) {
            sendEvent(E_Event_Biz.E_IM_GetBuddyRemarkSuccessful, UidRemarksMap);
        }
    }

    @Override
    public void onBuddyStatus(Map<Long,TypeInfo.UserStatus> statuses){
        // The store is updated before anything is signalled, so both the immediate
        // E_IM_ContactUpdate and the later timer rebuild see the new online state.
        imStore.updateBuddyStatus(statuses);
        notifyContact = true;
        sendEvent(E_Event_Biz.E_IM_ContactUpdate,true);
    }

    @Override
    public void onBuddyStatusChange(long uid, TypeInfo.UserStatus newStatus) {
        imStore.updateBuddyStatus(uid, newStatus);
        notifyContact = true;
        sendEvent(E_Event_Biz.E_IM_ContactUpdate,true);
    }

    @Override
    public void onMoveBuddy(long uid, long src, long dst) {
        // 移动好友分组后更新界面
        notifyContact = true;
        sendEvent(E_Event_Biz.E_IM_ContactUpdate,true);
    }

    ////////////////////////////////feedback//////////////////////////////////////////
    @Override
    public void onUserInfo(List<TypeInfo.UserInfo> buddies){
        // Store first, then the message queue refresh, then the recent-list broadcast, so the
        // recent list is sent after the store holds the new user info.
        imStore.updateBuddyInfo(buddies);
        imStore.reFreshMsgQueue();
        notifyContact = true;
        notifyRecentList(); //更新发送者头像
    }

    @Override
    public void onUserImid(Map<Long, Long> uidImid) {

    }

    @Override
    public void onUserInfoFromImidAck(long imid, TypeInfo.UserInfo userInfo) {

    }

    @Override
    public void onBuddyRemarkUpdate(boolean useSucceed, long buddyUid, String remark) {
        notifyContact = true;
        sendEvent(E_Event_Biz.E_IM_ContactUpdate,true);
    }

    //////////////////////////////////feedback/////////////////////////////////////////////////////
    @Override
    public void onUserPortrait1x1Ack(List<TypeInfo.UserPortrait> userPortraitList) {
        if (userPortraitList != null) {
            imStore.updateBuddyPortrait(userPortraitList);

            // A reply is treated as the add-buddy portrait only when it holds exactly one entry
            // matching addBuddyUid. For example, with addBuddyUid 42, a reply of [42] sends the
            // single event and resets it to 0, while [42, 7] goes out as a list and 42 stays
            // pending.
            if (userPortraitList.size() == 1 && userPortraitList.get(0).uid == addBuddyUid) {
                sendEvent(E_Event_Biz.E_IM_GetBuddyPortrait, userPortraitList.get(0));
                addBuddyUid = 0;
            } else {
                sendEvent(E_Event_Biz.E_IM_GetBuddyPortraitList, userPortraitList);
                notifyContact = true;
            }
        }
    }

    @Override
    public void onUserPortrait1x1Change(TypeInfo.UserPortrait userPortrait) {

        // Same routing as the ack but without the size check, since a change carries exactly one
        // portrait. The list event also marks the contact list dirty.
        imStore.updateBuddyPortrait(FP.toList(userPortrait));

        // it maybe not my buddy, see onUserPortrait1x1Ack
        if (userPortrait.uid == addBuddyUid) {
            sendEvent(E_Event_Biz.E_IM_GetBuddyPortrait, userPortrait);
            addBuddyUid = 0;
        } else {
            sendEvent(E_Event_Biz.E_IM_GetBuddyPortraitList, FP.toList(userPortrait));
            notifyContact = true;
        }
    }

    @Override
    public void onBuddyVerifyAck(long result, long uid, TypeInfo.BuddyVerify buddyVerify) {
    }

    @Override
    public void onMyBuddyVerifyAck(long rescode, TypeInfo.MyBuddyVerify myBuddyVerify) {

    }

    @Override
    public void onGetBuddyVerifyRes(long uid, TypeInfo.BuddyVerifyType verifyType, long questId, String question, String imgTxt, byte[] imgData) {
        // Forwards the verification challenge (question, image text and image bytes) unchanged to
        // the UI.
        sendEvent(E_Event_Biz.E_IM_GetBuddyVerify, uid, verifyType, questId, question, imgTxt, imgData);
    }

    //////////////////////////////////buddy add - feedback/////////////////////////////////////////////////////
    @Override
    public void onAddBuddy(long uid, TypeInfo.AddBuddyResponse responseType, String answer) {
        L.debug(this,"onAddBuddy");
        // Only the accepted and rejected responses get their own events, and only acceptance
        // rebuilds the contacts and the T9 index. The E_IM_AddBuddyAck event below is sent for
        // every response type.
        if (responseType == TypeInfo.AddBuddyResponse.AddBuddyResponseAccepted) {
            sendEvent(E_Event_Biz.E_IM_ApplyBuddyAgree, uid, answer);
            notifyContact = true;
            updateT9Friends();
        } else if (responseType == TypeInfo.AddBuddyResponse.AddBuddyResponseRejected) {
            sendEvent(E_Event_Biz.E_IM_ApplyBuddyReject, uid, answer);
        }

        // to show apply info
        sendEvent(E_Event_Biz.E_IM_AddBuddyAck, uid, responseType);

        // just get user info which I attention
        ImModel.queryUserFullInfo(uid);  //uid user info ack
        // The portrait query is sent before addBuddyUid is set, so the matching reply reaches the
        // single-portrait branch only if it arrives after this method returns.
        ImModel.queryUserProtrait1x1(FP.toList(uid));
        addBuddyUid = uid;
    }

    @Override
    public void onAddBuddyResponseReq(long uid, String verify, String nick, String inviteCode, String phoneNumber){
        // An incoming friend request is shown, and the requester's portrait is fetched and marked
        // as the pending add-buddy portrait.
        sendEvent(E_Event_Biz.E_IM_BuddyApplyInform, uid, verify, nick, inviteCode, phoneNumber);
        ImModel.queryUserProtrait1x1(FP.toList(uid));
        addBuddyUid = uid;
    }

    @Override
    public void onAddBuddyResponseAck(long uid, boolean useSucceed, String responseMsg, String inviteCode, String remark, long fid){
        L.debug(this, "onAddBuddyResponseAck, uid: %d, isAccept: %b, responseMsg: %s, inviteCode: %s, remark: %s, fid: %d",
                uid, useSucceed, responseMsg, inviteCode, remark, fid);
        sendEvent(E_Event_Biz.E_IM_BuddyApplyResult, uid, useSucceed, responseMsg, inviteCode, remark, fid);
    }

    /**
     * add buddy ack
     */
    @Override
    public void onBuddyAdded(TypeInfo.UserInfo buddy){
        L.debug(this,"onBuddyAdded");
        // A null buddy is ignored entirely: no event, no rebuild and no index update.
        if (buddy != null) {
            sendEvent(E_Event_Biz.E_IM_AddBuddy, buddy);
            notifyContact = true;
            updateT9Friends();
        }


    }

    @Override
    public void onAnswerQuestionRes(long uid, TypeInfo.AddBuddyResponse addBuddyResponse) {
        L.debug(this,"onAnswerQuestionRes, uid: %d,  addBuddyResponse: %s ", uid, addBuddyResponse.toString());
        sendEvent(E_Event_Biz.E_IM_AnswerQuestionRes, addBuddyResponse);
    }

    @Override
    public void onRemoveBuddy(long uid){
        // Removal updates the UI, the contact list and the T9 index, so a removed buddy no longer
        // appears in search.
        sendEvent(E_Event_Biz.E_IM_RemoveBuddy, uid);
        notifyContact = true;
        updateT9Friends();
    }

    /**
     * 黑名单
     */
    @Override
    public void onRemoveFromBlack(long uid, boolean rescode) {

    }

    @Override
    public void onMoveToBlack(long uid, boolean rescode) {

    }

    @Override
    public void onUserDetail(TypeInfo.UserDetailInfo detailInfo) {
        if (detailInfo != null) {
            sendEvent(E_Event_Biz.E_IM_ApplyBuddyInfo, detailInfo);
        }
    }

    @Override
    public void onUserDetailFail(long rescode) {

    }

    @Override
    public void onRecentListChanged(){
        // Does the same as notifyRecentList: reads a fresh snapshot and broadcasts it.
        List<TypeInfo.RecentContactItem> recentList = ImModel.getRecentList();
        sendEvent(E_Event_Biz.E_IM_GetRecentList, recentList);
    }

    @Override
    public void onSearchUidByImidRes(long result, long uid, long stat, String key, byte[] imageData, long size){
        // The result event is always sent, but only result 0 marks the uid as the pending
        // add-buddy portrait and requests it.
        sendEvent(E_Event_Biz.E_IM_QueryUidResult, result, uid, key, imageData);
        if (result == 0) {
            addBuddyUid = uid;
            ImModel.queryUserProtrait1x1(FP.toList(uid));
        }
    }

    /**
     * box 头像
     */
    @Override
    public void onGetMphonePhotoListExRes(Map<Long, List<String>> lists) {
        // Only the first map entry is examined because the loop always breaks, and which uid comes
        // first depends on the map's order. If that entry's list is empty, nothing is sent and the
        // other entries are still skipped.
        if (lists != null) {
            for(Map.Entry<Long, List<String>> entry : lists.entrySet()) {
                long uid = entry.getKey();
                List<String> mobilePhoneUrls = entry.getValue();
                if (!FP.empty(mobilePhoneUrls)) {
                    sendEvent(E_Event_Biz.E_IM_MphonePhotoList, uid, mobilePhoneUrls.get(0)); // 只需要一个头像
                }
                break;
            }
        }
    }

    @Override
    public void onUserChannelChanged(long uid, long cid, String cidStr, boolean isHasCid) {
        // No channel data is sent; listeners re-query when they display it.
        sendEvent(E_Event_Biz.E_IM_BuddyChannelInfo); // just notify, fetch info when show
    }

    @Override
    public void onUserSession(TypeInfo.UserSubSession subSession) {
        // The sub-session is not passed on; this sends the same bare event as
        // onUserChannelChanged.
        sendEvent(E_Event_Biz.E_IM_BuddyChannelInfo); // just notify, fetch info when show
    }

    // 每2秒检查一次，有变化时刷新通讯录
    private CountDownTimer mCDtimer = new CountDownTimer(Integer.MAX_VALUE,2000) {
        @Override
        public void onTick(long l) {
            if(notifyContact){
                getContactList();
                sendEvent(E_Event_Biz.E_IM_ContactUpdate);
                // Inside the check the flag is true, so toggling sets it to false. Any updates
                // that arrive after this wait for the next tick.
                notifyContact = !notifyContact;
            }
        }

        @Override
        public void onFinish() {}
    };

}
