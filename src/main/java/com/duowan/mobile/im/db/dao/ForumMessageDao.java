/*
 * A DaoCache singleton over ForumMessage rows. Queries are built with DBOp: lists are sorted by
 * timeStamp, and counts use COUNT with queryForInt. whereMsg gives every single-message read,
 * update and delete the same forumId, uid and seqId conditions.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.utils.FP;

import java.util.List;

/**
 * Messages of the forums. A message is found by forum, sender and seqId; readState 0 marks one of
 * the user's own messages that is not sent yet.
 */
public class ForumMessageDao extends ObjectDao<ForumMessage> {

    private static final String FORUM_ID = "forumId";
    private static final String UID = "uid";
    private static final String SEQ_ID = "seqId";
    private static final String TIME_STAMP = "timeStamp";
    private static final String READ_STATE = "readState";
    private static final String SERVER_TIME = "serverTime";

    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new ForumMessageDao();
        }
    });

    public static ForumMessageDao getInstance() {
        return (ForumMessageDao) sDaoCache.getDao();
    }

    private ForumMessageDao() {
        super(ForumMessage.class);
    }

    /**
     * Works for any op kind (SELECT, UPDATE, DELETE). Callers add values or run the op afterwards.
     */
    private DBOp whereMsg(int op, int forumId, int uid, int seqId) {
        return getDBOp(op)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addWhereCondition(UID, "=", uid)
                .addWhereCondition(SEQ_ID, "=", seqId);
    }

    /** The forum's newest message by time stamp, or null. */
    public ForumMessage getLatestMsg(int forumId) {
        // Descending order with offset 0 and limit 1 returns at most one row, the newest. FP.empty
        // covers both a null and an empty list.
        List<ForumMessage> list = getDBOp(DBOp.SELECT)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addOrderBy(TIME_STAMP, DESC)
                .setOffsetAndLimit(0, 1)
                .query(this);
        return FP.empty(list) ? null : list.get(0);
    }

    public int getForumMsgCount(int forumId, long timeStamp) {
        // Counts only messages whose timeStamp equals the given one exactly, not those before or
        // after it.
        return getDBOp(DBOp.SELECT).addOpColumn(COUNT)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addWhereCondition(TIME_STAMP, "=", timeStamp)
                .queryForInt();
    }

    public int getMsgCountByForumId(int forumId) {
        return getDBOp(DBOp.SELECT).addOpColumn(COUNT).addWhereCondition(FORUM_ID, "=", forumId).queryForInt();
    }

    /** A page of the forum's messages, oldest first. */
    public List<ForumMessage> getAscOrderedMsgsByLimit(int forumId, int limit, int offset) {
        // Note the argument order is limit then offset. Example: offset 20, limit 10 returns the
        // 21st to 30th oldest messages.
        return getDBOp(DBOp.SELECT)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .addOrderBy(TIME_STAMP, ASCE)
                .setOffsetAndLimit(offset, limit)
                .query(this);
    }

    public List<ForumMessage> getUnsendForumMessages(int myUid) {
        // Not limited to one forum: it matches on sender and readState only, so the unsent
        // messages of every forum come back.
        return getDBOp(DBOp.SELECT)
                .addWhereCondition(UID, "=", myUid)
                .addWhereCondition(READ_STATE, "=", 0)
                .query(this);
    }

    public ForumMessage getForumMsg(int forumId, int uid, int seqId) {
        List<ForumMessage> list = whereMsg(DBOp.SELECT, forumId, uid, seqId).query(this);
        // If several rows share the key, the first one returned by the query wins.
        return FP.empty(list) ? null : list.get(0);
    }

    public void updateState(int forumId, int uid, int seqId, int state) {
        // Updates readState only. The same key conditions as getForumMsg pick the row.
        whereMsg(DBOp.UPDATE, forumId, uid, seqId).addValuePair(READ_STATE, state).execute();
    }

    public void updateServerTime(int forumId, int uid, int seqId, int serverTime) {
        whereMsg(DBOp.UPDATE, forumId, uid, seqId).addValuePair(SERVER_TIME, serverTime).execute();
    }

    public void updateAllState(int state, int forumId) {
        // Sets the state of every message in the forum, whoever sent it.
        getDBOp(DBOp.UPDATE).addValuePair(READ_STATE, state).addWhereCondition(FORUM_ID, "=", forumId).execute();
    }

    public void deleteMsgs(int forumId) {
        // Removes all of the forum's messages.
        getDBOp(DBOp.DELETE).addWhereCondition(FORUM_ID, "=", forumId).execute();
    }

    public void deleteForumMsg(int forumId, int uid, int seqId) {
        whereMsg(DBOp.DELETE, forumId, uid, seqId).execute();
    }
}
