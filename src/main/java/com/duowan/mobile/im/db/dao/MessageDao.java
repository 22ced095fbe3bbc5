/*
 * Reads and writes chat messages in the user message table, one row per message with sender,
 * receiver, msgId, timestamp and separate incoming and outgoing state columns. Callers take the
 * shared instance from getInstance, and most queries are DBOp chains from getDBOp, filtered with
 * where conditions and run with query, queryForObject, queryForInt or execute. Conversation
 * queries share addUidCondition, which groups the fromUid and toUid tests on one peer into a
 * nested condition. Batch methods wrap the single-row methods in runInTrans so a whole list is
 * handled in one transaction. Rows read back get their conversation id filled in by mapRow.
 */
package com.duowan.mobile.im.db.dao;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.db.utils.SingleIntegerColumnRowMapper;
import com.duowan.mobile.im.db.helper.MessageDBHelper;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.utils.UserUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.YLog;

import java.util.Collection;
import java.util.List;

/**
 * 消息存储类<br/>
 */
public class MessageDao extends ObjectDao<MessageInfo> {

    private static final String TIME_STAMP = "timeStamp";
    private static final String FROM_UID = "fromUid";
    private static final String TO_UID = "toUid";
    private static final String MSG_ID = "msgId";
    private static final String RETRY_TIMES = "retryCount";
    private static final String TEXT = "text";
    private static final String MSG_TYPE = "msgType";
    private static final String UUID = "uuid";
    private static final String STATEVALUE_RECV_MSG = "inComingState"; // 收消息状态
    private static final String STATEVALUE_SEND_MSG = "outGoingState"; // 发消息状态

	/**
	 * LIKE pattern with % wildcards around the audio markup tags; updateRecvMsgState uses it with
	 * NOT LIKE to leave audio messages out when useAudio is false.
	 */
	private static final String AUDIO_MSG_PATTERN = "%[dyimg][dysnd]%[/dysnd][/dyimg]%";

	/**
	 * Factory handed to DaoCache; getInstance casts what the cache returns, so this factory must
	 * keep producing a MessageDao.
	 */
	private static DaoCache mDaoCache = new DaoCache(new DaoCreateUtil() {
		@Override
		public BaseDao createDao() {
			return new MessageDao();
		}
	});

	public static MessageDao getInstance(){
		return (MessageDao)mDaoCache.getDao();
	}

    /**
     * Private, so instances come only from the cache factory above.
     */
    private MessageDao(){
        super(MessageInfo.class);
    }

	/**
	 * Adds the conversation id after the base mapping, taken from UserUtils.selectPeerUid on the
	 * row's fromUid and toUid, so every message read through this mapper carries it; a null row
	 * from the base mapper passes through untouched.
	 */
	@Override
	public MessageInfo mapRow(Cursor cursor, int cursorIndex) {
		MessageInfo messageInfo = super.mapRow(cursor, cursorIndex);
		if(messageInfo != null){
			messageInfo.setConversationId(UserUtils.selectPeerUid(messageInfo.getFromUid(), messageInfo.getToUid()));
		}
		return messageInfo;
	}

	/**
	 * Chooses a message's state column by its sender: with my uid 100, fromUid 100 gives
	 * outGoingState and fromUid 200 gives inComingState.
	 */
	private static String getStateColumnName(int fromUid){
		return (fromUid == LoginInfo.getInstance().getMyUid()) ? STATEVALUE_SEND_MSG : STATEVALUE_RECV_MSG;
	}

    /**
     * Rows with a zero fromUid or toUid are refused with a warning rather than inserted, which
     * also drops them quietly from saveMessages batches.
     */
    public void saveMessageInfo(MessageInfo messageInfo) {
        if (messageInfo == null || ((messageInfo.fromUid == 0 || messageInfo.toUid == 0))) {
            YLog.warn(this, "try to save MessageInfo while data is incorrect");
            return;
        }
        
        insert(messageInfo);
        YLog.debug("liuhaibo", "MessageDao insert messageinfo:%s",messageInfo.toString());
    }
    
    public int getAllMsgCount() {
    	return getTotalCount();
    }
    
    /**
     * Wraps fromUid = uid and toUid = uid in one subset condition of op, so the pair joins op's
     * other conditions as a single group; useOr is passed on to addSubsetWhereCondition to choose
     * how that group joins. Returns op for chaining.
     */
    private DBOp addUidCondition(DBOp op, int uid, boolean useOr){
    	DBOp cndi = op.getSubsetCondition();
    	cndi.addWhereCondition(FROM_UID, "=", uid, true).addWhereCondition(TO_UID, "=", uid);
    	op.addSubsetWhereCondition(cndi, useOr);
    	return op;
    }

    /**
     * Pages a conversation in ascending timestamp order: beginIndex 20 with size 10 skips 20 rows
     * and returns up to the next 10.
     */
    public List<MessageInfo> getMsgByPage(int friendUid, int beginIndex,
            int size) {
    	DBOp op = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT);
    	addUidCondition(op, friendUid, false);
    	return op.addOrderBy(TIME_STAMP, ASCE)
    			.setOffsetAndLimit(beginIndex, size)
                .query(this);
    }

    public int getAllMsgCountByUid(int friendUid) {
    	DBOp op = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT).addOpColumn("count(*)");
    	addUidCondition(op, friendUid, false);
    	return op.queryForInt();
    }

    /**
     * Unread here means incoming state 0 on rows sent by friendUid; getUnreadMsgCountByUid counts
     * the same set.
     */
    public List<MessageInfo> getUnreadMessage(int friendUid) {
    	return getDBOp(DBOp.SELECT)
    			.addWhereCondition(FROM_UID, "=", friendUid)
    			.addWhereCondition(STATEVALUE_RECV_MSG, "=", 0)
    			.query(this);
    }
    
    /**
     * Runs one getLatestMessage query per uid inside a single transaction and keys each result by
     * uid.
     */
    public SparseArray<MessageInfo> getLatestMessage(final Collection<Integer> uids) {
        final SparseArray<MessageInfo> ret = new SparseArray<MessageInfo>();
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (Integer uid : uids) {
                    ret.put(uid, getLatestMessage(uid));
                }
            }
        });
        return ret;
    }

    /**
     * Orders the conversation by timestamp with the flag true and keeps only the first row.
     */
    public MessageInfo getLatestMessage(int uid) {
    	DBOp op = getDBOp(DBOp.SELECT);
    	addUidCondition(op, uid, false)
    		.addOrderBy(TIME_STAMP, true)
    		.setOffsetAndLimit(0, 1);
    	return op.queryForObject(this);
    }

    public int getUnreadMsgCountByUid(int friendUid) {
		return getDBOp(DBOp.SELECT).addOpColumn("count(*)")
                .addWhereCondition(FROM_UID, "=", friendUid)
                .addWhereCondition(STATEVALUE_RECV_MSG, "=", 0)
                .queryForInt();
    }

    /**
     * Total unread across all peers: rows not sent by me whose inComingState is 0.
     */
    public int getUnreadMsgCount() {
        return getDBOp(DBOp.SELECT).addOpColumn("count(*)")
        		.addWhereCondition(FROM_UID, "!=", LoginInfo.getInstance().getMyUid())
        		.addWhereCondition(STATEVALUE_RECV_MSG, "=", 0)
        		.queryForInt();
    }
    
    /**
     * One count query per uid in one transaction; the map is keyed by uid.
     */
    public SparseIntArray getUnreadMsgCountByUid(final List<Integer> uidList){
    	final SparseIntArray map = new SparseIntArray();
    	runInTrans(new Runnable() {
			@Override
			public void run() {
				for(Integer uid : uidList){
					map.put(uid, getUnreadMsgCountByUid(uid));
				}
				
			}
		});
    	return map;
    }

    /**
     * Returns only the msgId column, mapped row by row to Integer, for rows from peerId in the
     * given incoming state.
     */
    public List<Integer> getRecvMessageIds(int peerId, int recvState) {
    	return getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT).addOpColumn(MSG_ID)
                .addWhereCondition(FROM_UID, "=", peerId)
                .addWhereCondition(STATEVALUE_RECV_MSG, "=", recvState)
                .query(new SingleIntegerColumnRowMapper());
    }

    /**
     * My own messages with outGoingState 0, leaving out LBS-type messages.
     */
    public List<MessageInfo> getUnsendMessage() {
    	return getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT)
    			.addWhereCondition(FROM_UID, "=", LoginInfo.getInstance().getMyUid())
    			.addWhereCondition(STATEVALUE_SEND_MSG, "=", 0)
    			.addWhereCondition(MSG_TYPE, "!=", ImProtoParser.ImTempMsgType.LBS.value())
    			.query(this);
    }
    
    /**
     * Unlike getUnsendMessage this count does not filter out LBS-type messages, so the two can
     * differ.
     */
    public int getUnsendMessageCount() {
        return getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT).addOpColumn("count(*)")
        		.addWhereCondition(FROM_UID, "=", LoginInfo.getInstance().getMyUid())
        		.addWhereCondition(STATEVALUE_SEND_MSG, "=", 0)
        		.queryForInt();
    }

    /**
     * Selects rows whose outGoingState is -2, with no sender filter.
     */
    public List<MessageInfo> getNotReadyMediaMessage() {
    	return getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT)
    			.addWhereCondition(STATEVALUE_SEND_MSG, "=", -2)
    			.query(this);
    }

    /**
     * A message counts as present once any row has this sender and msgId pair.
     */
    public boolean existMessage(int fromImid, int msgId) {
        int count = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT).addOpColumn("count(*)")
        		.addWhereCondition(FROM_UID, "=", fromImid)
        		.addWhereCondition(MSG_ID, "=", msgId)
        		.queryForInt();
        return count > 0;
    }

    public MessageInfo getMessageByMsgId(int friendId, int msgId) {
    	DBOp op = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT)
    			.addWhereCondition(MSG_ID, "=", msgId);
    	addUidCondition(op, friendId, false);
    	return op.queryForObject(this);
    }

    /**
     * Same test keyed by uuid instead of msgId.
     */
    public boolean existOfflineMessage(int fromImid, String uuid) {
        int count = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT)
        		.addOpColumn("count(*)")
        		.addWhereCondition(FROM_UID, "=", fromImid)
        		.addWhereCondition(UUID, "=", uuid)
        		.queryForInt();
        return count > 0;
    }

    /**
     * Deletes the rows matched by the uid group built in addUidCondition.
     */
    public void deleteAllMsgByUid(int limitImid) {
    	DBOp op = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.DELETE);
    	addUidCondition(op, limitImid, false).execute();
    }

    public void increaseMessageRetryCount(int msgId) {
        int retryCount = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.SELECT).addOpColumn(RETRY_TIMES)
        		.addWhereCondition(FROM_UID, "=", LoginInfo.getInstance().getMyUid())
        		.addWhereCondition(MSG_ID, "=", msgId)
        		.queryForInt();
        getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.UPDATE)
        		.addValuePair(RETRY_TIMES, retryCount + 1)
        		.addWhereCondition(FROM_UID, "=", LoginInfo.getInstance().getMyUid())
        		.addWhereCondition(MSG_ID, "=", msgId)
        		.execute();
    }
    
    /**
     * Saves the whole list in one transaction; entries failing saveMessageInfo's checks are
     * skipped without stopping the rest.
     */
    public void saveMessages(final List<MessageInfo> oriList){
    	runInTrans(new Runnable() {
			@Override
			public void run() {
				for(MessageInfo msg : oriList){
					saveMessageInfo(msg);
				}
				
			}
		});
    }

	/**
	 * Each message's own sender picks its state column, so a mixed list of sent and received
	 * messages updates the matching column per row.
	 */
	public void updateMsgState(final List<MessageInfo> msgList, final int state) {
		runInTrans(new Runnable() {
			public void run() {
				for (MessageInfo msg : msgList) {
					updateMsgState(msg.getFromUid(), msg.getToUid(), msg.getMsgId(), state);
				}
			}
		});
	}

	/**
	 * Matches one message by sender, receiver and msgId, and writes state into the column chosen
	 * by getStateColumnName.
	 */
	public void updateMsgState(int fromUid, int toUid, int msgId, int state) {
		String stateColumn = getStateColumnName(fromUid);
		getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.UPDATE)
				.addValuePair(stateColumn, state)
				.addWhereCondition(FROM_UID, "=", fromUid)
				.addWhereCondition(TO_UID, "=", toUid)
				.addWhereCondition(MSG_ID, "=", msgId)
				.execute();
	}

	public void updateMsgText(int fromUid, int toUid, int msgId, String text) {

		getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.UPDATE)
				.addValuePair(TEXT, text)
				.addWhereCondition(FROM_UID, "=", fromUid)
				.addWhereCondition(TO_UID, "=", toUid).addWhereCondition(MSG_ID, "=", msgId)
				.execute();
	}

	/**
	 * Moves every message from senderId whose incoming state equals oldState to newState; when
	 * useAudio is false, rows whose text matches the audio pattern keep their old state.
	 */
	public void updateRecvMsgState(int senderId, int oldState, int newState, boolean useAudio) {
		DBOp op = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.UPDATE)
				.addValuePair(STATEVALUE_RECV_MSG, newState)
				.addWhereCondition(FROM_UID, "=", senderId)
				.addWhereCondition(STATEVALUE_RECV_MSG, "=", oldState);
		if (!useAudio) {
			op.addWhereCondition(TEXT, Op.NOT_LIKE, AUDIO_MSG_PATTERN);
		}
		op.execute();
	}

	/**
	 * Builds two groups: the uid group from addUidCondition, then a second subset holding one
	 * msgId test per id, each added with the flag true, joined to the query with useOr false.
	 */
	public void deleteMessageByMsgId(int uid, final List<Integer> msgIdList) {
        DBOp op = getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.DELETE);
        addUidCondition(op, uid, false);
        DBOp cndi = op.getSubsetCondition();
        for (Integer id : msgIdList){
            cndi.addWhereCondition(MSG_ID, "=", id, true);
        }
        op.addSubsetWhereCondition(cndi, false);
        op.execute();
    }

    /**
     * Matches on direction: swapping fromImid and toImid targets a different row.
     */
    public void deleteMessageByMsgId(int fromImid, int toImid, int msgId) {
        getDBOp(MessageDBHelper.USER_MSG_TABLE, DBOp.DELETE)
        		.addWhereCondition(FROM_UID, "=", fromImid)
        		.addWhereCondition(TO_UID, "=", toImid)
        		.addWhereCondition(MSG_ID, "=", msgId)
        		.execute();
    }

}
