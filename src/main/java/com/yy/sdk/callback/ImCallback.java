/*
 * Splits the messaging events into small nested listener interfaces, so a listener implements only
 * the groups it needs, such as login, buddies, portraits, direct messages or groups. Each method
 * is one event. Results come as TypeInfo values, as lists of them, or as maps keyed by numeric
 * ids. Many events pair a result code or success flag with the ids the request concerned, so a
 * listener can match the event to its request.
 */
package com.yy.sdk.callback;

import com.yy.sdk.TypeInfo;

import java.util.List;
import java.util.Map;

/**
 * Messaging events of the SDK core (buddies, users, messages, groups), delivered through
 * NotificationCenter.
 */
public interface ImCallback {

    /**
     * The login acknowledgement carries the uid next to the result; onSetOnLineStatus reports only
     * a success flag, with no status value.
     */
    interface ImLogin {
        void onImLoginAck(TypeInfo.LoginResult result, long uid);

        void onSetOnLineStatus(boolean success);
    }

    /**
     * The acknowledgement delivers a batch of portraits in one list, while a change event delivers
     * a single portrait.
     */
    interface UserPortrait {
        void onUserPortrait1x1Ack(List<TypeInfo.UserPortrait> portraits);

        void onUserPortrait1x1Change(TypeInfo.UserPortrait portrait);
    }

    /**
     * The update is reported twice: once as a numeric result code, and once as an acknowledgement
     * that carries a url string.
     */
    interface UpdateMyPortrait {
        void onUpdateMyPortrait1x1Result(int resCode);

        void onUpdateMyProtrait1x1Ack(String url);
    }

    /**
     * Bulk data arrives as maps: groups keyed by Integer, and remarks, statuses and imids keyed by
     * Long. Single changes, such as a status change, a phone update or a remark update, pass the
     * uid directly.
     */
    interface BuddyInfo {
        void onBuddyList(Map<Integer, TypeInfo.BuddyGroup> groups);

        void onUpdateContactPhone(long uid, long phone);

        void onBuddyRemark(Map<Long, String> remarks);

        void onBuddyStatus(Map<Long, TypeInfo.UserStatus> statuses);

        void onBuddyStatusChange(long uid, TypeInfo.UserStatus status);

        void onUserInfo(List<TypeInfo.UserInfo> users);

        /**
         * Maps each uid to its imid; onUserInfoFromImidAck goes the other way, from one imid to a
         * user record.
         */
        void onUserImid(Map<Long, Long> uidToImid);

        void onUserInfoFromImidAck(long imid, TypeInfo.UserInfo user);

        void onBuddyRemarkUpdate(boolean success, long uid, String remark);
    }

    /**
     * Either a full detail record arrives, or only the uid whose detail could not be fetched.
     */
    interface UserDetail {
        void onUserDetail(TypeInfo.UserDetailInfo detail);

        void onUserDetailFail(long uid);
    }

    /**
     * onGetBuddyVerifyRes carries the verify type, a question id and its text, and image text
     * together with raw image bytes.
     */
    interface BuddyVerify {
        void onBuddyVerifyAck(long result, long uid, TypeInfo.BuddyVerify verify);

        void onMyBuddyVerifyAck(long result, TypeInfo.MyBuddyVerify verify);

        void onGetBuddyVerifyRes(long uid, TypeInfo.BuddyVerifyType type, long questionId, String question, String imageText, byte[] imageData);
    }

    /**
     * Covers both sides of adding a buddy: the incoming request with verify text, nick, invite
     * code and phone, and the acknowledgement with success flag, message, remark and folder id.
     */
    interface AddBuddy {
        void onAddBuddy(long uid, TypeInfo.AddBuddyResponse response, String answer);

        void onAddBuddyResponseReq(long uid, String verify, String nick, String inviteCode, String phone);

        void onAddBuddyResponseAck(long uid, boolean success, String message, String inviteCode, String remark, long folderId);

        void onBuddyAdded(TypeInfo.UserInfo buddy);

        void onAnswerQuestionRes(long uid, TypeInfo.AddBuddyResponse response);
    }

    /**
     * Each blacklist move reports the uid with a success flag, while removing a buddy carries only
     * the uid.
     */
    interface MoveUser {
        void onRemoveBuddy(long uid);

        void onRemoveFromBlack(long uid, boolean success);

        void onMoveToBlack(long uid, boolean success);
    }

    interface BuddyMove {
        void onMoveBuddy(long uid, long fromGroup, long toGroup);
    }

    /**
     * Carries no data at all.
     */
    interface RecentList {
        void onRecentListChanged();
    }

    interface SearchUser {
        void onSearchUidByImidRes(long result, long uid, long stat, String key, byte[] imageData, long size);
    }

    interface MphotoListEx {
        void onGetMphonePhotoListExRes(Map<Long, List<String>> photos);
    }

    /**
     * The channel is given both as a number and as text, plus a hasCid flag.
     */
    interface UserChannel {
        void onUserChannelChanged(long uid, long cid, String cidText, boolean hasCid);

        void onUserSession(TypeInfo.UserSubSession session);
    }

    interface SystemMsg {
        void onSystemMsgInfo(long uid, long appId, long msgType, long msgClass, long waitTime, String msg);
    }

    /**
     * Send, peer-read, server-save and reached-server events name messages only by
     * TypeInfo.ImMsgIdentifier lists. Received, offline and sync events carry the full
     * TypeInfo.ImMsg lists.
     */
    interface ImMsg {
        void onMsgSendAck(List<TypeInfo.ImMsgIdentifier> ids, boolean success);

        void onImLoginOfflineMsg(long uid, List<TypeInfo.ImMsg> msgs);

        void onMsgReceived(List<TypeInfo.ImMsg> msgs);

        void onMsgPeerRead(List<TypeInfo.ImMsgIdentifier> ids);

        void onMsgSaveOnServer(List<TypeInfo.ImMsgIdentifier> ids);

        void onOfflineMsgReq(long seqId, List<TypeInfo.ImMsg> msgs);

        void onMsgReachedServer(List<TypeInfo.ImMsgIdentifier> ids);

        void onImMsgSyncChatNotify(long fromUid, List<TypeInfo.ImMsg> msgs);

        void onMsgSyncReadAck(long uid, long seqId, TypeInfo.ClientType clientType);

        /**
         * Upload results name the message by its client message id and recipient, and give the
         * server path of the stored file.
         */
        void onOnImageUploadResult(boolean success, long clientMsgId, long to, String serverPath);

        void onOnVoiceUploadResult(boolean success, long clientMsgId, long to, String serverPath);
    }

    /**
     * Group events pair the group id with a folder id; the send event adds the message id and a
     * sequence id.
     */
    interface GroupMsg {
        void onGroupSyncRead(List<Long> groupIds);

        void onGroupUnReadMsgCountAck(long uid, long groupId, long folderId, long count);

        void onGroupUnreadMsgAck(long uid, long groupId, long folderId, List<TypeInfo.GroupMsg> msgs);

        void onGroupMsgSend(long uid, long groupId, long folderId, long msgId, long seqId);

        void onGroupMsgReceived(long groupId, long folderId, long msgId, TypeInfo.GroupMsg msg);

        void onOnGroupImageUploadResult(boolean success, long msgId, long groupId, String serverPath);

        void onOnGroupVoiceUploadResult(boolean success, long msgId, long groupId, String serverPath);

        void onGroupSelfMsgReceived(TypeInfo.GroupMsg msg);
    }

    interface SearchGroup {
        void onGroupSearchRes(List<TypeInfo.GSearchResult> results);
    }

    /**
     * Join events carry group and folder ids and the uids involved, and requests also carry their
     * auth or verify text. onGroupRejectedJoin keeps the responder apart from the requester.
     */
    interface JoinGroup {
        void onAddGroupReq(long groupId, long folderId, long requesterUid, String authMsg);

        void onAddGroupAck(long res, long groupId, long folderId, long requesterUid);

        void onGroupAddRequest(long groupId, long requesterUid, boolean reject);

        void onJoinGroupRequest(long groupId, long folderId, long uid, String verifyMsg);

        void onGroupAddedRes(long groupId, long folderId, long adminUid);

        void onJoinGroupFailed(long groupId, long folderId, TypeInfo.GroupJoinRes result);

        void onGroupRejectedJoin(long groupId, long folderId, long responderUid, long requesterUid, boolean reject, String reason);

        void onGroupNewMember(long groupId, long folderId, long adminUid, long uid);
    }

    interface NewGroup {
        void onNewGroupNotify(long groupId, long folderId, String groupName);
    }

    /**
     * onUpdateGroupLogoUrl carries no data. The other updates give folders, member count or
     * properties, with a numeric result where the request can fail.
     */
    interface GroupInfo {
        void onUpdateGroupList(List<TypeInfo.GroupFullProps> groups);

        void onUpdateGroupLogoUrl();

        void onUpdateGFolder(long groupId, List<TypeInfo.GFolderFullProps> folders);

        void onUpdateGroupMemberSum(long groupId, long count);

        void onGroupProperty(long res, List<TypeInfo.GroupProperty> props);

        void onGroupTail(String errMsg);

        void onSetGroupRemarkRes(long res, long groupId, String remark);
    }

    interface GroupKickout {
        void onGroupKickoutNotify(long groupId, long folderId, long kickerUid);
    }

    interface GroupDelete {
        void onGroupDelete(long groupId, long folderId, String name);
    }

    /**
     * Set and get share one shape: a result, the group id and the notify mode.
     */
    interface GroupDisplayMode {
        void onSetGroupDisplayMode(long res, long groupId, TypeInfo.MsgNotifyMode mode);

        void onGetGroupDisplayMode(long res, long groupId, TypeInfo.MsgNotifyMode mode);
    }

    /**
     * The invite request carries inviter and invitee uids, a checksum and two text fields.
     */
    interface GroupInvite {
        void onAcceptedInvitationToGroupRes(long groupId, long folderId, long inviterUid, long requesterUid);

        void onInviteUserToGroupRequest(long groupId, long folderId, long inviterUid, long inviteeUid, long checksum, String invitation, String extraMsg);
    }
}
