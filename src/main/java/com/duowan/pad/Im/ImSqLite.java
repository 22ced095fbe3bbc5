/*
 * Records and maintains instant-messaging notification rows (Tables.ImInform) for buddy and group
 * requests, their outcomes and removals, each tied to the signed-in user id from Ln.getUid(). The
 * create methods fill a new row, stamp it unread with the current time, persist it through
 * SqlHelper.syncCreateOrUpdate and return it. Most query, update and delete methods pass a map of
 * column name to required value to syncQueryForFieldValues, then write or delete each returned row
 * one at a time. The int type field tells the record kinds apart using the constants below, and
 * readState starts at 0 on creation.
 */
package com.duowan.pad.Im;

import android.content.Context;

import com.duowan.Ln;
import com.duowan.ark.ormlite.SqlHelper;
import com.duowan.ark.util.L;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.def.Tables;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImSqLite {
    /**
     * Values stored in the readState column: new rows get 0, and updateApplyDataReadState moves
     * them to 1.
     */
    private static final int unReadState = 0;
    private static final int readState = 1;
    /**
     * Codes stored in the type column; they are used both when creating rows and as filters in the
     * delete and update queries.
     */
    public static final int buddyType = 0;
    public static final int groupType = 1;
    public static final int buddyAgreeType = 2;
    public static final int buddyRejectType = 3;
    public static final int buddyRemoveType = 4;
    public static final int groupAgreeType = 6;
    public static final int groupRejectType = 7;
    public static final int groupRemoveType = 8;
    public static final int buddyHandleType = 9;
    public static final int groupDeleteType = 10;
    public static final int groupInvitedType = 11;

    /**
     * Builds an incoming buddy request where reqId is the requesting user, and keeps the invite
     * code and phone number so the request can later be found by deleteBuddyApplyDataByInviteCode.
     */
    public static Tables.ImInform createBuddyApplyData(Context context, long reqUid, String verifyMsg, String nickName, String inviteCode, String phoneNumber) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = reqUid;
        applyData.verify = verifyMsg;
        applyData.nick = nickName;
        applyData.inviteCode = inviteCode;
        applyData.phoneNumber = phoneNumber;
        applyData.type = buddyType;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * For an accepted buddy request the buddy's nickname goes into verify, not nick, so readers of
     * this type must take the name from verify.
     */
    public static Tables.ImInform createBuddyApplyAgreeData(Context context, long buddyUid, String buddyNick) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = buddyUid;
        applyData.verify = buddyNick;
        applyData.type = buddyAgreeType;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * Same layout as the accept record, with buddyRejectType; the buddy's nickname is again kept
     * in verify.
     */
    public static Tables.ImInform createBuddyApplyRejectData(Context context, long buddyUid, String buddyNick) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = buddyUid;
        applyData.verify = buddyNick;
        applyData.type = buddyRejectType;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * Writes a removal notice only if no unread removal for the same buddy exists yet; otherwise
     * nothing is written and null is returned. For example, two removals of uid 42 before the list
     * is marked read give one row, and the second call returns null.
     */
    public static Tables.ImInform createBuddyRemoveData(Context context, long buddyUid) {

        Tables.ImInform applyData = null;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("reqId", buddyUid);
        map.put("type", buddyRemoveType);
        map.put("readState", unReadState);

        // A null or empty result both count as no earlier unread removal.
        List<Tables.ImInform> list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if ((list == null) || (list.size() <= 0)) {
            applyData = new Tables.ImInform();
            applyData.uid = Ln.getUid();
            applyData.reqId = buddyUid;
            applyData.type = buddyRemoveType;
            applyData.readState = unReadState;
            applyData.date = System.currentTimeMillis();

            SqlHelper.syncCreateOrUpdate(context, applyData);
        }
        return applyData;
    }

    /**
     * Incoming request to join a group: reqId is the applicant, and groupId plus folderId identify
     * the group so deleteGroupApplyData can match it later.
     */
    public static Tables.ImInform createGroupApplyData(Context context, long groupId, long folderId, long reqUid, String authMsg, String groupName) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = reqUid;
        applyData.groupId = groupId;
        applyData.folderId = folderId;
        applyData.groupName = groupName;
        applyData.verify = authMsg;
        applyData.type = groupType;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * For the user's own accepted group application, reqId is the user's own uid and nick comes
     * from the stored profile nickname rather than a parameter.
     */
    public static Tables.ImInform createGroupApplyAgreeData(Context context, long groupId, long folderId, String groupName) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = Ln.getUid();
        applyData.nick = Properties.nickName.get();
        applyData.groupId = groupId;
        applyData.folderId = folderId;
        applyData.groupName = groupName;
        applyData.type = groupAgreeType;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * verify holds the reason passed in for the rejection; the other fields follow the accept
     * record.
     */
    public static Tables.ImInform createGroupApplyRejectData(Context context, long groupId, long folderId, String groupName, String verify) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.verify = verify;
        applyData.uid = Ln.getUid();
        applyData.reqId = Ln.getUid();
        applyData.nick = Properties.nickName.get();
        applyData.groupId = groupId;
        applyData.folderId = folderId;
        applyData.groupName = groupName;
        applyData.type = groupRejectType;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * reqId here is the member who carried out the removal, not the current user.
     */
    public static Tables.ImInform createGroupRemoveData(Context context, long groupId, long folderId, long handler, String groupName) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = handler;
        applyData.type = groupRemoveType;
        applyData.groupId = groupId;
        applyData.folderId = folderId;
        applyData.groupName = groupName;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * Both uid and reqId are the current user, as for the other group outcome records.
     */
    public static Tables.ImInform createGroupDeleteData(Context context, long groupId, long folderId, String groupName) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = Ln.getUid();
        applyData.type = groupDeleteType;
        applyData.groupId = groupId;
        applyData.folderId = folderId;
        applyData.groupName = groupName;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * inviteCode is written twice; the second write wins, so it ends up as the group number in
     * text form (group number 12345 gives "12345"), and the invitation message is kept in verify.
     */
    public static Tables.ImInform createInviteUserToGroupReq(Context context, long groupId, long folderId, long inviterUid, long groupNumber, String invitationMessage, String groupName) {

        Tables.ImInform applyData = new Tables.ImInform();
        applyData.uid = Ln.getUid();
        applyData.reqId = inviterUid;
        applyData.inviteCode = invitationMessage;
        applyData.type = groupInvitedType;
        applyData.groupId = groupId;
        applyData.folderId = folderId;
        applyData.inviteCode = String.valueOf(groupNumber);

        applyData.verify = invitationMessage;
        applyData.groupName = groupName;
        applyData.readState = unReadState;
        applyData.date = System.currentTimeMillis();

        SqlHelper.syncCreateOrUpdate(context, applyData);
        return applyData;
    }

    /**
     * Deletes every row of the current user whatever its type or read state; other users' rows are
     * left.
     */
    public static void deleteApplyData(Context context) {
        List<Tables.ImInform> list;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if (list != null && list.size() > 0) {
            for (Tables.ImInform applyData : list) {
                SqlHelper.syncDelete(context, applyData);
            }
        }
    }

    /**
     * Flips each unread row of the current user to read and returns how many changed, or 0 when
     * nothing matched or the query gave null.
     */
    public static int updateApplyDataReadState(Context context) {
        List<Tables.ImInform> list;
        int count = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("readState", unReadState);
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if (list != null && list.size() > 0) {
            for (Tables.ImInform id3Data : list) {
                id3Data.readState = readState;
                SqlHelper.syncCreateOrUpdate(context, id3Data);
            }
            count = list.size();
        }
        return count;
    }

    /**
     * The filter has only reqId, so rows of every local user that mention this buddy are updated.
     * The portrait column receives the nickName argument, and portraitId receives the portrait
     * number.
     */
    public static void updateBuddyApplyDataPortrait(Context context, long buddyUid, String nickName, long portrait) {
        List<Tables.ImInform> list;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("reqId", buddyUid);
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if (list != null && list.size() > 0) {
            for (Tables.ImInform id3Data : list) {
                id3Data.portrait = nickName;
                id3Data.portraitId = portrait;
                SqlHelper.syncCreateOrUpdate(context, id3Data);
            }
        }
    }

    /**
     * Loads the row by primary key first because syncDelete is given an entity, not an id.
     */
    public static void deleteApplyDataByID(Context context, long id) {
        Tables.ImInform delItem = SqlHelper.syncQueryForId(context, Tables.ImInform.class, id);
        SqlHelper.syncDelete(context, delItem);
    }

    /**
     * Counts all rows for the current user, read or unread; a null result counts as 0.
     */
    public static int queryApplyDataCount(Context context) {
        List<Tables.ImInform> applyDataList;
        applyDataList = SqlHelper.syncQueryForEq(context, Tables.ImInform.class, "uid", Ln
                .getUid());

        if ((applyDataList != null) && (applyDataList.size() > 0)) {
            return applyDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Counts only rows still at readState 0 for the current user.
     */
    public static int queryUnreadApplyDataCount(Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("readState", unReadState);

        List<Tables.ImInform> result = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        return result != null ? result.size() : 0;
    }

    /**
     * Builds the query directly on the ORMLite DAO so it can sort by date descending, newest
     * first.
     */
    public static List<Tables.ImInform> queryApplyData(Context context) {
        Dao<Tables.ImInform, ?> dao;
        List<Tables.ImInform> list = null;
        try {
            dao = SqlHelper.dao(context, Tables.ImInform.class);
            QueryBuilder<Tables.ImInform, ?> queryBuilder = dao.queryBuilder();
            Where<Tables.ImInform, ?> where = queryBuilder.where();
            where.eq("uid", Ln.getUid());
            queryBuilder.orderBy("date", false);
            list = queryBuilder.query();
        } catch (SQLException sqlException) {
            // On a database error the exception is logged and null is returned, so callers must
            // handle null as well as an empty list.
            L.error(context, "Database query exception : %s", sqlException);
        }
        return list;
    }

    /**
     * Removes only pending buddy requests (buddyType) with this invite code; accept, reject and
     * handled rows with the same code stay.
     */
    public static void deleteBuddyApplyDataByInviteCode(Context context, String inviteCode) {
        List<Tables.ImInform> list;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("inviteCode", inviteCode);
        map.put("type", buddyType);
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if (list != null && list.size() > 0) {
            for (Tables.ImInform applyData : list) {
                SqlHelper.syncDelete(context, applyData);
            }
        }
    }

    /**
     * Deletes every pending buddy request from this buddy for the current user and returns how
     * many were removed.
     */
    public static int deleteBuddyApplyData(Context context, long buddyUid) {
        List<Tables.ImInform> list;
        int count = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("reqId", buddyUid);
        map.put("type", buddyType);
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if (list != null && list.size() != 0) {
            for (Tables.ImInform applyData : list) {
                SqlHelper.syncDelete(context, applyData);
            }
            count = list.size();
        }
        return count;
    }

    /**
     * Marks the chosen row handled, then deletes the other pending requests from the same buddy,
     * returning how many were deleted. The type change must be saved first: the row then no longer
     * matches type 0 and survives the delete. Example: three pending rows from uid 42, one of them
     * dataId, leave one row of type 9 and return 2.
     */
    public static int handleBuddyApplyData(Context context, long dataId, long buddyUid) {
        List<Tables.ImInform> list;
        Tables.ImInform applyData = SqlHelper.syncQueryForId(context, Tables.ImInform.class, dataId);
        applyData.type = buddyHandleType;
        SqlHelper.syncCreateOrUpdate(context, applyData);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("reqId", buddyUid);
        map.put("type", buddyType);
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        // A null query result returns 0; an empty list also returns 0 through list.size().
        if (list == null) {
            return 0;
        } else {
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    SqlHelper.syncDelete(context, list.get(i));
                }
            }
            return list.size();
        }
    }

    /**
     * The caller picks the record kind with type, for example groupType for pending join
     * applications; rows must match user, group, folder, member and type together. Returns the
     * number deleted.
     */
    public static int deleteGroupApplyData(Context context, long groupId, long folderId,
                                           long handleMember, int type) {
        List<Tables.ImInform> applyDataList;
        int count = 0;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("groupId", groupId);
        map.put("folderId", folderId);
        map.put("reqId", handleMember);
        map.put("type", type);
        applyDataList = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if ((applyDataList != null) && (applyDataList.size() != 0)) {
            for (Tables.ImInform applyData : applyDataList) {
                SqlHelper.syncDelete(context, applyData);
            }
            count = applyDataList.size();
        }
        return count;
    }

    /**
     * Updates nick on every row from this buddy for the current user, of any type, so older
     * notifications show the new name.
     */
    public static void updateApplyBuddyNick(Context context, long buddyUid, String nickname) {
        List<Tables.ImInform> list;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", Ln.getUid());
        map.put("reqId", buddyUid);
        list = SqlHelper.syncQueryForFieldValues(context, Tables.ImInform.class, map);
        if (list != null && list.size() > 0) {
            for (Tables.ImInform bud : list) {
                bud.nick = nickname;
                SqlHelper.syncCreateOrUpdate(context, bud);
            }
        }
    }
}
