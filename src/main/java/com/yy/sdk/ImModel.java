/*
 * Maps each messaging request to one native call named by an operation id. The requests cover
 * buddy folders, adding and removing buddies, user and group lookups, recent contacts, one-to-one
 * and group message history, sending messages and their state, and group joining. Every method
 * hands its arguments to Core.call, which pushes them in parameter order, calls the native core
 * and returns a reader over the reply, or null when there is none. Getters turn a null reply into
 * null or false, and methods that return void ignore the reply.
 */
package com.yy.sdk;

import com.yy.sdk.TypeInfo.BuddyGroup;
import com.yy.sdk.TypeInfo.BuddyInfo;
import com.yy.sdk.TypeInfo.GFolderFullProps;
import com.yy.sdk.TypeInfo.GroupFullProps;
import com.yy.sdk.TypeInfo.GroupMsg;
import com.yy.sdk.TypeInfo.ImMsg;
import com.yy.sdk.TypeInfo.ImMsgIdentifier;
import com.yy.sdk.TypeInfo.MsgNotifyMode;
import com.yy.sdk.TypeInfo.RecentContactItem;
import com.yy.sdk.TypeInfo.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * Static front for the native messaging module: buddies, user information, recent contacts,
 * one-to-one and group messages, groups and their folders. Requests go to Core.callNative under
 * the operation ids below, packed in argument order; answers that are not in the reply come as
 * ImCallback events.
 */
public class ImModel {

    /**
     * Like the other model inits, this is native, so it needs the library that Core.init loads.
     */
    public native static void init();

    //--------------------- 好友 ------------------------------//

    // key: 分组id
    public static Map<Integer, BuddyGroup> getFolderMap() {
        UnPackHelper reply = Core.call(30001);
        // The reply is read as one map of Integer keys to BuddyGroup values; null means no reply
        // reached Java.
        return reply == null ? null : reply.popMap(Integer.class, BuddyGroup.class);
    }

    public static BuddyInfo getBuddyInfo(long uid) {
        UnPackHelper reply = Core.call(30002, uid);
        return reply == null ? null : reply.popObject(BuddyInfo.class);
    }

    public static UserInfo getUserInfo(long uid) {
        // Uses its own operation id and reads the reply as a UserInfo rather than a BuddyInfo.
        UnPackHelper reply = Core.call(30003, uid);
        return reply == null ? null : reply.popObject(UserInfo.class);
    }

    public static boolean isBuddy(long uid) {
        UnPackHelper reply = Core.call(30004, uid);
        // The result is also false when there is no reply.
        return reply != null && reply.popBool();
    }

    public static void queryUserProtrait1x1(List<Long> uids) {
        // The uid list goes as one varargs element; queryUserImId and queryMphotoListEx pass
        // theirs the same way.
        Core.call(30005, uids);
    }

    public static void queryUserFullInfo(long uid) {
        Core.call(30006, uid);
    }

    public static void queryUserImId(List<Long> uids) {
        Core.call(30007, uids);
    }

    public static void queryUidFromImid(long imid, String codeKey, String codeVal) {
        // codeKey and codeVal are pushed last, as in addBuddyByScore, addBuddyByQuestion and
        // addBuddyByVerify.
        Core.call(30008, imid, codeKey, codeVal);
    }

    public static void queryUserVerify(long uid) {
        Core.call(30009, uid);
    }

    public static void queryMphotoListEx(List<Long> uids) {
        Core.call(30010, uids);
    }

    public static void addBuddyByScore(long uid, String codeKey, String codeVal) {
        Core.call(30011, uid, codeKey, codeVal);
    }

    public static void addBuddyByQuestion(long uid, long questionId, String answer, String codeKey, String codeVal) {
        Core.call(30012, uid, questionId, answer, codeKey, codeVal);
    }

    public static void addBuddyByVerify(long uid, long folderId, String verifyMsg, String codeKey, String codeVal) {
        // folderId is a long here, while addBuddyResponse and removeBuddy take an int folderId, so
        // the pushed value is boxed as Long in one case and Integer in the other.
        Core.call(30013, uid, folderId, verifyMsg, codeKey, codeVal);
    }

    public static void addBuddyResponse(long uid, boolean accept, String responseMsg, String inviteCode, int folderId, String remark) {
        Core.call(30014, uid, accept, responseMsg, inviteCode, folderId, remark);
    }

    /**
     * folderId goes first, before uid, unlike the add requests, which start with uid.
     */
    public static void removeBuddy(int folderId, long uid, boolean bothSides) {
        Core.call(30015, folderId, uid, bothSides);
    }

    //--------------------- 最近联系人 ------------------------------//

    public static List<RecentContactItem> getRecentList() {
        UnPackHelper reply = Core.call(30020);
        // The result is null when there is no reply; otherwise the reply is read as a list of
        // RecentContactItem.
        return reply == null ? null : reply.popList(RecentContactItem.class);
    }

    public static void addUser2RecentList(long uid) {
        Core.call(30021, uid);
    }

    public static void addGFolder2RecentList(long groupId, long folderId) {
        Core.call(30022, groupId, folderId);
    }

    public static void removeUserFromRecentList(RecentContactItem item) {
        // The whole RecentContactItem is pushed, not just a uid as in addUser2RecentList.
        Core.call(30023, item);
    }

    //--------------------- 消息 ------------------------------//

    // up to count messages before the newest msgId ones (callers pass how many they hold); 0 gives the newest
    public static List<ImMsg> getUserMsg(long uid, long msgId, int count) {
        // Pushed as uid, msgId, count, so count is an int after two longs; null means there was no
        // reply.
        UnPackHelper reply = Core.call(30030, uid, msgId, count);
        return reply == null ? null : reply.popList(ImMsg.class);
    }

    public static List<GroupMsg> getGroupMsg(long groupId, long folderId, long msgId, int count) {
        // Pushed as groupId, folderId, msgId, count, and read back as a list of GroupMsg.
        UnPackHelper reply = Core.call(30031, groupId, folderId, msgId, count);
        return reply == null ? null : reply.popList(GroupMsg.class);
    }

    // msgId为0时删除与该用户的全部消息
    public static void removeMsg(long uid, long msgId) {
        Core.call(30032, uid, msgId);
    }

    public static void removeGroupMsg(long groupId, long folderId, long uid, long msgId) {
        // A group message is named by groupId, folderId, uid and msgId, in that push order.
        Core.call(30033, groupId, folderId, uid, msgId);
    }

    public static void updateImMsgState(List<ImMsgIdentifier> ids, long state) {
        // One state value is sent for the whole list of identifiers, pushed after the list as a
        // long.
        Core.call(30034, ids, state);
    }

    public static void updateGroupMsgState(long groupId, long folderId, long uid, int state) {
        // Here state is an int, while updateImMsgState pushes a long.
        Core.call(30035, groupId, folderId, uid, state);
    }

    public static void sendTextMsg(long uid, long msgId, String text, boolean resend, long seqId) {
        // resend and seqId follow the content, and they sit in the same places in sendImageMsg and
        // sendVoiceMsg.
        Core.call(30036, uid, msgId, text, resend, seqId);
    }

    public static void sendImageMsg(long uid, long msgId, String path, boolean resend, long seqId) {
        Core.call(30037, uid, msgId, path, resend, seqId);
    }

    public static void sendVoiceMsg(long uid, long msgId, String path, String duration, boolean resend, long seqId) {
        // duration is a String, pushed between path and resend.
        Core.call(30038, uid, msgId, path, duration, resend, seqId);
    }

    public static void sendGroupTextMsg(long groupId, long folderId, long msgId, String text, String nick, boolean resend) {
        // Group sends push a nick after the content and end with resend, with no seqId.
        Core.call(30039, groupId, folderId, msgId, text, nick, resend);
    }

    public static void sendGroupImageMsg(long groupId, long folderId, long msgId, String path, String nick, boolean resend) {
        Core.call(30040, groupId, folderId, msgId, path, nick, resend);
    }

    // 本地文件上传后的地址
    public static String getSendFileUrl(String path, boolean isImage) {
        UnPackHelper reply = Core.call(30041, path, isImage);
        // The result is null when there is no reply; path and isImage are pushed in that order.
        return reply == null ? null : reply.popString();
    }

    //--------------------- 群 ------------------------------//

    public static List<Long> getGroupList() {
        UnPackHelper reply = Core.call(30050);
        // The reply is read as a list of Long and is null when there is none; getGFolderList works
        // the same way.
        return reply == null ? null : reply.popList(Long.class);
    }

    public static List<Long> getGFolderList(long groupId) {
        UnPackHelper reply = Core.call(30051, groupId);
        return reply == null ? null : reply.popList(Long.class);
    }

    public static GroupFullProps getGroupInfo(long groupId) {
        UnPackHelper reply = Core.call(30052, groupId);
        return reply == null ? null : reply.popObject(GroupFullProps.class);
    }

    public static GFolderFullProps getGFolderInfo(long groupId, long folderId) {
        UnPackHelper reply = Core.call(30053, groupId, folderId);
        // The reply is read as one GFolderFullProps for the groupId and folderId pair.
        return reply == null ? null : reply.popObject(GFolderFullProps.class);
    }

    public static boolean isMyGroup(long groupId, long folderId) {
        UnPackHelper reply = Core.call(30054, groupId, folderId);
        // The result is also false when there is no reply.
        return reply != null && reply.popBool();
    }

    public static void queryGroupFullProps(List<Long> groupIds) {
        Core.call(30055, groupIds);
    }

    /**
     * groupId is pushed before the list, which goes as one element.
     */
    public static void queryGFolderFullProps(long groupId, List<Long> folderIds) {
        Core.call(30056, groupId, folderIds);
    }

    public static void searchGroup(long groupId) {
        Core.call(30057, groupId);
    }

    public static void joinGroup(long groupId, long folderId, String verifyMsg) {
        Core.call(30058, groupId, folderId, verifyMsg);
    }

    public static void addGroupAck(long groupId, long folderId, long uid, boolean accept, String reason) {
        Core.call(30059, groupId, folderId, uid, accept, reason);
    }

    public static void setGFolderMsgNotifyMode(long groupId, long folderId, MsgNotifyMode mode) {
        // The MsgNotifyMode enum value itself is pushed, not a number taken from it.
        Core.call(30060, groupId, folderId, mode);
    }

    public static void acceptInvitation2GFolder(long groupId, long folderId, long inviterUid, long checksum) {
        // checksum goes last, after inviterUid.
        Core.call(30061, groupId, folderId, inviterUid, checksum);
    }
}
