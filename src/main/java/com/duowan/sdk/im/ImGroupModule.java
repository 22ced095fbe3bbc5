/*
 * Connects the app's IM group features to the ImModel SDK in two directions. The public methods
 * pass user actions such as search, join, acknowledge, notify mode and accepting an invitation on
 * to ImModel. The on... callback methods turn SDK results into business events through sendEvent.
 * Group and folder properties are read from the ImStore singleton; when an entry is missing, the
 * callbacks ask ImModel to query it and send a placeholder name for now. A T9 search index over
 * the cached groups is built on the first search and rebuilt after changes to which groups the
 * user belongs to.
 */
package com.duowan.sdk.im;

import android.util.Pair;

import com.duowan.BizApp;
import com.duowan.Ln;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.module.Module;
import com.duowan.ark.util.FP;
import com.duowan.ark.util.L;
import com.duowan.biz.R;
import com.duowan.mobile.utils.T9SearchEngine;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.im.helper.ImStore;
import com.duowan.sdk.im.helper.ImStore.ContactMap;
import com.duowan.sdk.im.helper.ImStore.Forum;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ImModel;
import com.yy.sdk.TypeInfo.BuddyGroup;
import com.yy.sdk.TypeInfo.BuddyInfo;
import com.yy.sdk.TypeInfo.GFolderFullProps;
import com.yy.sdk.TypeInfo.GSearchResult;
import com.yy.sdk.TypeInfo.GroupFullProps;
import com.yy.sdk.TypeInfo.GroupJoinRes;
import com.yy.sdk.TypeInfo.GroupProperty;
import com.yy.sdk.TypeInfo.MsgNotifyMode;
import com.yy.sdk.callback.ImCallback.GroupDelete;
import com.yy.sdk.callback.ImCallback.GroupDisplayMode;
import com.yy.sdk.callback.ImCallback.GroupInfo;
import com.yy.sdk.callback.ImCallback.GroupInvite;
import com.yy.sdk.callback.ImCallback.GroupKickout;
import com.yy.sdk.callback.ImCallback.JoinGroup;
import com.yy.sdk.callback.ImCallback.NewGroup;
import com.yy.sdk.callback.ImCallback.SearchGroup;

import java.util.ArrayList;
import java.util.List;

public class ImGroupModule extends Module implements SearchGroup, JoinGroup, NewGroup, GroupInfo, GroupKickout, GroupDisplayMode, GroupDelete, GroupInvite {

    public ImGroupModule() {
        mName = E_Const_Biz.moduleName("yy.im.group");
        // Registers this instance with NotificationCenter; this is the path by which the SDK
        // callback interfaces implemented below are wired to this object.
        NotificationCenter.INSTANCE.addObserver(this);
    }

    public void queryGroupByID(Long groupId) {
        // Only sends the request; the result is reported later through onGroupSearchRes rather
        // than returned here.
        ImModel.searchGroup(groupId);
    }

    public void joinGroup(Long groupId, Long folder, String validateMsg) {
        ImModel.joinGroup(groupId, folder, validateMsg);
    }

    public void addGroupAck(Long groupId, Long folderId, Long uid, Boolean isAccept) {
        // Always passes an empty string as the last argument to ImModel.addGroupAck, so no message
        // goes with the answer.
        ImModel.addGroupAck(groupId, folderId, uid, isAccept, "");
    }

    /**
     * Adds one entry to addressBook whose key is a synthetic "my group" BuddyGroup, and whose
     * value holds one Forum per group id from ImModel. A group is included only when its
     * properties are already cached in ImStore; any uncached group is skipped silently.
     */
    public static void getGroupList(ContactMap<Pair<BuddyGroup, Integer>, List<BuddyInfo>> addressBook) {
        if (addressBook == null) {
            addressBook = new ImStore.ContactMap<Pair<BuddyGroup, Integer>, List<BuddyInfo>>();
        }

        List<BuddyInfo> forums = new ArrayList<BuddyInfo>();
        List<Long> groupList = ImModel.getGroupList();
        if (!FP.empty(groupList)) {
            for (long groupId : groupList) {
                GroupFullProps groupFullProps = ImStore.getInstance().getGroup(groupId);
                if (groupFullProps != null) {
                    // Folder id 0 marks this Forum as the group itself, as opposed to the folder
                    // entries attached below.
                    Forum forum = new Forum(groupFullProps.groupId, 0L, groupFullProps.logoUrl, groupFullProps.groupName);
                    List<Long> gFolderList = ImModel.getGFolderList(groupId);
                    List<Forum> folder = new ArrayList<Forum>();
                    if (!FP.empty(gFolderList)) {
                        for (long folderId : gFolderList) {
                            GFolderFullProps gFolderFullProps = ImStore.getInstance().getFolder(groupId, folderId);
                            // Folders with no cached properties are left out of the group's folder
                            // list.
                            if (gFolderFullProps == null) {
                                continue;
                            }
                            String folderName = gFolderFullProps.folderName;
                            if (folderName == null || folderName.equals("")) {
                                // A folder whose id equals its group id is the group's all-member
                                // folder. Only that folder gets the localized default name when
                                // blank, and the name is written into the GFolderFullProps object
                                // that ImStore returned, not only into the Forum.
                                if (groupId == folderId) {
                                    gFolderFullProps.folderName = BizApp.gContext.getString(R.string.im_all_member_folder);
                                }

                            }
                            Forum folderForum = new Forum(gFolderFullProps.groupId, gFolderFullProps.folderId, "", gFolderFullProps.folderName);
                            folder.add(folderForum);
                        }
                    } else {
                        // When ImModel lists no folders, one all-member folder is synthesized
                        // using the group id for both ids. This way every listed group has at
                        // least one folder.
                        Forum folderForum = new Forum(groupId, groupId, "", BizApp.gContext.getString(R.string.im_all_member_folder));
                        folder.add(folderForum);
                    }
                    forum.folder = folder;
                    forums.add(forum);
                }
            }
        }

        BuddyGroup buddyGroupInfo = new BuddyGroup();
        buddyGroupInfo.groupName = BaseApp.gContext.getString(R.string.im_my_group);
        // The -1 group id, and the -1 in the pair below, mark this bucket as the synthetic group
        // list rather than a real buddy group.
        buddyGroupInfo.groupId = -1L;

        addressBook.put(new Pair<BuddyGroup, Integer>(buddyGroupInfo, -1), forums);
    }

    public static boolean isMyGroup(long groupId, long folderId) {
        return ImModel.isMyGroup(groupId, folderId);
    }

    public static GroupFullProps getGroupFullProps(long groupId) {
        return ImStore.getInstance().getGroup(groupId);
    }

    public static GFolderFullProps getFolderFullProps(long groupId, long folderId) {
        return ImStore.getInstance().getFolder(groupId, folderId);
    }

    public static void setGFolderMsgNotifyMode(long groupId, MsgNotifyMode msgNotifyMode) {
        // Passes groupId as both group and folder id, so only the group's all-member folder gets
        // the new mode.
        ImModel.setGFolderMsgNotifyMode(groupId, groupId, msgNotifyMode);
    }

    public static void acceptInvitation2GFolder(long groupId, long folderId, long inviterUid, long checkSum) {
        ImModel.acceptInvitation2GFolder(groupId, folderId, inviterUid, checkSum);
    }

    /**
     * Created lazily by searchForums and null until then, so any updateT9Forums call made before
     * the first search does nothing.
     */
    private T9SearchEngine t9Forums;

    /**
     * Rebuilds the index from scratch: it clears every sentence, then adds two per cached group.
     * These are the group name with 1024 and the member count as text with 1536, both keyed by the
     * group id cast to int. Groups not yet cached in ImStore are not indexed.
     */
    private void updateT9Forums() {
        if (t9Forums != null) {
            t9Forums.removeAllSentences();
            List<Long> groupList = ImModel.getGroupList();
            if (groupList != null) {
                for (long groupId : groupList) {
                    GroupFullProps groupFullProps = ImStore.getInstance().getGroup(groupId);
                    if (groupFullProps == null) {
                        continue;
                    }
                    String disName = groupFullProps.groupName;
                    t9Forums.addSentence(disName, 1024, (int) groupFullProps.groupId);
                    t9Forums.addSentence(String.valueOf(groupFullProps.memberCount), 1536, (int) groupFullProps.groupId);
                }
            }
        }
    }

    /**
     * On the first call this creates the engine, initializes it with create() and fills it before
     * searching. Each matched int key is widened back to long and looked up in ImStore. A group
     * that is no longer cached gives whatever getGroup returns for a missing id.
     */
    public List<GroupFullProps> searchForums(String keyword) {
        if (t9Forums == null) {
            t9Forums = new T9SearchEngine();
            t9Forums.create();
            updateT9Forums();
        }
        // The keyword and the constant 3 are passed to the engine as given; the returned keys are
        // the group ids added in updateT9Forums.
        int[] foundT9Infos = t9Forums.search(keyword, 3);
        List<GroupFullProps> searchList = new ArrayList<GroupFullProps>();
        if (foundT9Infos != null) {
            for (long id : foundT9Infos) {
                searchList.add(ImStore.getInstance().getGroup(id));
            }
        }
        return searchList;
    }

    /**
     * Equal ids mean the group itself, so its group name is used; otherwise the folder name is
     * used. On a cache miss it sends a property query to ImModel and returns "", so callers get an
     * empty name this time and must rely on a later update for the real one.
     */
    private String getForumName(long groupId, long folderId) {
        String forumName = "";
        if (groupId == folderId) {
            if (ImStore.getInstance().getGroup(groupId) != null) {
                forumName = ImStore.getInstance().getGroup(groupId).groupName;
            } else {
                ImModel.queryGroupFullProps(FP.toList(groupId));
            }
        } else if (groupId != folderId) {
            if (ImStore.getInstance().getFolder(groupId, folderId) != null) {
                forumName = ImStore.getInstance().getFolder(groupId, folderId).folderName;
            } else {
                ImModel.queryGFolderFullProps(groupId, com.duowan.ark.util.FP.toList(folderId));
            }
        }
        return forumName;
    }

    @Override
    public void onGroupSearchRes(List<GSearchResult> result) {
        L.debug(this, "onGroupSearchRes: %s", result.toString());

        // Sends one event per result. A positive group id means a match, and that event carries
        // the group's details. Any other id produces a bare failure event with no data.
        for (GSearchResult gSearchResult : result) {
            if (gSearchResult.groupId > 0) {
                GroupFullProps groupFullProps = ImStore.getInstance().getGroup(gSearchResult.groupId);
                String logoURL = "";
                if (groupFullProps != null) {
                    logoURL = groupFullProps.logoUrl;
                } else {
                    ImModel.queryGroupFullProps(com.duowan.ark.util.FP.toList(gSearchResult.groupId));
                }
                sendEvent(E_Event_Biz.E_IM_SearchGroupSuccessful, gSearchResult.groupId,
                        gSearchResult.groupNum, gSearchResult.authMode,
                        gSearchResult.groupName, gSearchResult.gownerName, logoURL);
            } else {
                sendEvent(E_Event_Biz.E_IM_SearchGroupFail);
            }
        }
    }

    @Override
    public void onAddGroupReq(long groupId, long folderId, long reqUid, String authMsg) {
        L.debug(this, "onAddGroupReq, groupId: %d, folderId: %d, reqUid: %d, authMsg: %s", groupId, folderId, reqUid, authMsg);
        // Uses the same event and argument order as onJoinGroupRequest, so listeners handle both
        // kinds of join request alike. The forum name may be "" if the group or folder is not
        // cached yet.
        String forumName = getForumName(groupId, folderId);
        sendEvent(E_Event_Biz.E_IM_GroupApplyInform, groupId, folderId, reqUid, authMsg, forumName);
        // The event carries only the requester uid, so their full profile is requested after the
        // event is sent.
        ImModel.queryUserFullInfo(reqUid);
    }

    @Override
    public void onAddGroupAck(long res, long groupId, long folderId, long requesterId) {
        L.debug(this, "onAddGroupAck, ack: %d, groupId: %d, folderId: %d, requesterId: %d", res, groupId, folderId, requesterId);
        sendEvent(E_Event_Biz.E_IM_GroupApplyResultInform, res, groupId, folderId, requesterId);
    }

    @Override
    public void onGroupAddRequest(long groupId, long requesterId, boolean isReject) {
        L.debug(this, "onGroupAddRequest, groupId: %d, requesterId: %d, isReject: %b", groupId, requesterId, isReject);
        // Sends the member-join event with only the group and requester ids, whatever the value of
        // isReject.
        sendEvent(E_Event_Biz.E_IM_GroupMemberJoin, groupId, requesterId);
    }

    @Override
    public void onJoinGroupRequest(long groupId, long folderId, long uid, String verificationMessage) {
        L.debug(this, "onJoinGroupRequest, groupId: %d, folderId: %d, uid: %d, verifyMessage: %s", groupId, folderId, uid, verificationMessage);
        String forumName = getForumName(groupId, folderId);
        sendEvent(E_Event_Biz.E_IM_GroupApplyInform, groupId, folderId, uid, verificationMessage, forumName);
        ImModel.queryUserFullInfo(uid);
    }

    @Override
    public void onGroupAddedRes(long groupId, long folderId, long adminId) {
        L.debug(this, "onGroupAddedRes, groupId: %d, folderId: %d, adminId: %d", groupId, folderId, adminId);
        // Falls back to the group id as text. For example, an uncached group 12345 is announced as
        // "12345".
        String groupName = String.valueOf(groupId);
        if (ImStore.getInstance().getGroup(groupId) != null) {
            groupName = ImStore.getInstance().getGroup(groupId).groupName;
        }
        sendEvent(E_Event_Biz.E_IM_ApplyGroupAgree, groupId, folderId, groupName);
        // After the success event, the contact list is told to refresh and the T9 index is
        // rebuilt, so the new group becomes searchable.
        sendEvent(E_Event_Biz.E_IM_NotifyContactUpdate);
        updateT9Forums();
    }

    @Override
    public void onJoinGroupFailed(long groupId, long folderId, GroupJoinRes result) {
        L.debug(this, "onJoinGroupFailed, groupId: %d, folderId: %d, result: %s", groupId, folderId, result);
    }

    @Override
    public void onGroupRejectedJoin(long groupId, long folderId, long responserUid, long requesterUid, boolean isReject, String reason) {
        L.debug(this, "onGroupRejectedJoin: groupId: %d, folderId: %d, responserUid: %d, requesterUid: %d, isReject: %b, reason: %s", groupId, folderId, responserUid, requesterUid, isReject, reason);
        // Only an actual rejection produces an event. The name falls back to the group id as text
        // when the group is not cached.
        if (isReject) {
            String forumName = String.valueOf(groupId);
            if (getGroupFullProps(groupId) != null) {
                forumName = getGroupFullProps(groupId).groupName;
            }
            sendEvent(E_Event_Biz.E_IM_ApplyGroupReject, groupId, folderId, forumName, reason);
        }
    }

    @Override
    public void onGroupKickoutNotify(long groupId, long folderId, long kickerUid) {
        L.debug(this, "onGroupKickoutNotify, groupId: %d, folderId: %d, kickerUid: %d", groupId, folderId, kickerUid);
        // The name may be "" when the entry is not cached. The kicker's profile, the contact list
        // and the T9 index are refreshed after the event.
        String forumName = getForumName(groupId, folderId);
        sendEvent(E_Event_Biz.E_IM_BekickoutGroup, groupId, folderId, kickerUid, forumName);
        ImModel.queryUserFullInfo(kickerUid);
        sendEvent(E_Event_Biz.E_IM_NotifyContactUpdate);
        updateT9Forums();
    }

    @Override
    public void onGroupDelete(long groupId, long folderId, String name) {
        L.debug(this, "onGroupDelete, groupId: %d, folderId: %d, name: %s", groupId, folderId, name);
        String forumName = name;
        // The cached name is preferred over the name passed in. On a cache miss both getForumName
        // calls return "", each one sends a query, and the callback's own name is used instead.
        if (!getForumName(groupId, folderId).equals("")) {
            forumName = getForumName(groupId, folderId);
        }
        sendEvent(E_Event_Biz.E_IM_GroupDelete, groupId, folderId, forumName);
        sendEvent(E_Event_Biz.E_IM_NotifyContactUpdate);
        updateT9Forums();
    }

    @Override
    public void onGroupNewMember(long groupId, long folderId, long adminId, long uid) {
        L.debug(this, "onGroupNewMember, groupId: %d, folderId: %d, adminId: %d, uid: %d", groupId, folderId, adminId, uid);
    }

    @Override
    public void onNewGroupNotify(long groupId, long folderId, String groupName) {
        L.debug(this, "onNewGroupNotify, groupId: %d, folderId: %d, groupName: %s", groupId, folderId, groupName);
        // Reuses the group-agree event with the name supplied by the SDK. Unlike onGroupAddedRes,
        // this sends no contact-update event.
        sendEvent(E_Event_Biz.E_IM_ApplyGroupAgree, groupId, folderId, groupName);
        updateT9Forums();
    }

    @Override
    public void onUpdateGroupList(List<GroupFullProps> list) {
        L.info(this, "onUpdateGroupList");
        // A null list triggers nothing. Otherwise the steps run in this order: refresh contacts,
        // deliver the list, re-index for T9, then refresh ImStore's message queue.
        if (list != null) {
            sendEvent(E_Event_Biz.E_IM_NotifyContactUpdate);
            sendEvent(E_Event_Biz.E_IM_GetGroupSuccessful, list);
            updateT9Forums();
            ImStore.getInstance().reFreshMsgQueue();
        }
    }

    @Override
    public void onUpdateGroupLogoUrl() {
        L.info(this, "onGrouplogoUrl");
        // Copies fresh properties from ImModel.getGroupInfo into ImStore for every group, then
        // sends one contact-update event. An empty group list sends nothing, and the T9 index is
        // not rebuilt here.
        List<Long> groupList = ImModel.getGroupList();
        if (!FP.empty(groupList)) {
            for (long groupId : groupList) {
                GroupFullProps groupInfo = ImModel.getGroupInfo(groupId);
                ImStore.getInstance().setGroup(groupId, groupInfo);
            }
            sendEvent(E_Event_Biz.E_IM_NotifyContactUpdate);
        }
    }

    @Override
    public void onUpdateGFolder(long groupId, List<GFolderFullProps> folderList) {
        L.info(this, "onUpdateGFolder: %s", folderList.toString());
        sendEvent(E_Event_Biz.E_IM_NotifyContactUpdate);
        // Pairs the folder list with its group id so one event tells listeners which group the
        // folders belong to.
        sendEvent(E_Event_Biz.E_IM_GetFolderSuccessful, new Pair<Long, List<GFolderFullProps>>(groupId, folderList));
        ImStore.getInstance().reFreshMsgQueue();
    }

    @Override
    public void onUpdateGroupMemberSum(long groupId, long count) {
        L.debug(this, "onUpdateGroupMemberSum, groupId: %d, count: %d", groupId, count);
    }

    @Override
    public void onGroupProperty(long res, List<GroupProperty> list) {
        L.debug(this, "onGroupProperty: %s", list.toString());
    }

    @Override
    public void onGroupTail(String errmSg) {
        L.debug(this, "onGroupTail: %s", errmSg);
    }

    @Override
    public void onSetGroupRemarkRes(long res, long groupId, String remark) {
        L.debug(this, "onSetGroupRemarkRes, result: %d, groupId: %d, remark: %s", res, groupId, remark);
    }

    @Override
    public void onSetGroupDisplayMode(long res, long groupId, MsgNotifyMode notifyMode) {
        L.info(this, "onSetGroupDisplayMode");
        // The set and get responses send the same event with the group and mode. The result code
        // res is not forwarded.
        sendEvent(E_Event_Biz.E_IM_GroupMsgDisplayMode, groupId, notifyMode);
    }

    @Override
    public void onGetGroupDisplayMode(long res, long groupId, MsgNotifyMode notifyMode) {
        L.info(this, "onGetGroupDisplayMode");
        sendEvent(E_Event_Biz.E_IM_GroupMsgDisplayMode, groupId, notifyMode);
    }

    @Override
    public void onAcceptedInvitationToGroupRes(long groupId, long folderId, long inviterUid, long requesterUid) {
        // Works like onGroupAddedRes, with the group id text as the fallback name, but sends no
        // contact-update event.
        String groupName = String.valueOf(groupId);
        if (ImStore.getInstance().getGroup(groupId) != null) {
            groupName = ImStore.getInstance().getGroup(groupId).groupName;
        }
        sendEvent(E_Event_Biz.E_IM_ApplyGroupAgree, groupId, folderId, groupName);
        updateT9Forums();
    }

    @Override
    public void onInviteUserToGroupRequest(long groupId, long folderId, long inviterUid, long inviteeUid, long checksum, String invitationMessage, String extarMsg) {
        L.debug(this, "onInviteUserToGroupRequest, groupId: %d, folderId: %d, inviterUid: %d, inviteeUid: %d, checkSum: %d, invitationMessage: %s, extraMessage: %s", groupId, folderId, inviterUid, inviteeUid, checksum, invitationMessage, extarMsg);
        // Only invitations addressed to the current user are handled; any other invitee is
        // ignored.
        if (inviteeUid == Ln.getUid()) {
            // Looks up the name like getForumName but falls back to the group id as text instead
            // of "". For example, an invitation to uncached folder 7 of group 100 is announced as
            // "100" while the folder properties are queried.
            String groupName = String.valueOf(groupId);
            if (groupId == folderId) {
                if (ImStore.getInstance().getGroup(groupId) != null) {
                    groupName = ImStore.getInstance().getGroup(groupId).groupName;
                } else {
                    ImModel.queryGroupFullProps(FP.toList(groupId));
                }
            } else {
                if (ImStore.getInstance().getFolder(groupId, folderId) != null) {
                    groupName = ImStore.getInstance().getFolder(groupId, folderId).folderName;
                } else {
                    ImModel.queryGFolderFullProps(groupId, FP.toList(folderId));
                }

            }
            // The checksum travels with the event, matching the checkSum parameter that
            // acceptInvitation2GFolder takes.
            sendEvent(E_Event_Biz.E_IM_InviteUserToGroupReq, groupId, folderId, inviterUid, checksum, invitationMessage, groupName);
        }
    }

}
