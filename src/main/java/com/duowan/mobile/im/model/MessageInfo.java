/*
 * Models one instant message between two uids, with id, text, timestamp, type, two delivery
 * states, retry count, uuid and bubble; msgId, fromUid and toUid are the annotated primary
 * columns. Which state field applies is decided against LoginInfo's current uid: messages from
 * that uid use outGoingState, all others use inComingState. The conversation id is the peer's uid,
 * either passed in or worked out lazily from sender and receiver. Constructors build from plain
 * values or from a parsed ImProtoParser.ImMsg.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;

@DBTable
public class MessageInfo {

    /**
     * Not annotated as a column; it changes only through setId.
     */
    public long id = 0;

    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int msgId = 0;
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int fromUid = 0;
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int toUid = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long timeStamp = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String text = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int msgType = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int outGoingState = -2;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int inComingState = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int retryCount = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String uuid = "";
    
    public ImProtoParser.ImMsgType mType = ImProtoParser.ImMsgType.IM;
    
    /**
     * Zero means not yet known; getConversationId fills it on first read when fromUid is non-zero.
     */
    private int mConversationId = 0;

    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String customBubble;
    
    public MessageInfo() {
    	
    }

    /**
     * The single state goes to outGoingState if fromUid is the logged-in uid, otherwise to
     * inComingState; the other field keeps its default.
     */
    public MessageInfo(int conversationId, int msgId, int fromUid, int toUid, String text, int state, long time) {
        initExceptState(conversationId, msgId, fromUid, toUid, text, time);
        if (fromUid == LoginInfo.getInstance().getMyUid()) {
            this.outGoingState = state;
        } else {
            this.inComingState = state;
        }
    }

    public MessageInfo(int conversationId, int msgId, int fromUid, int toUid, String text, int outGoingState, int inComingState, long time) {
        initExceptState(conversationId, msgId, fromUid, toUid, text, time);
        this.outGoingState = outGoingState;
        this.inComingState = inComingState;
    }

    public MessageInfo(ImProtoParser.ImMsg msg, boolean serverTime, int fromUid, int toUid) {
        long time = 0;
        // Uses the message's send_time, converted through TimeUtils.SECONDS.toMillis, only when
        // serverTime is true and send_time is present and positive; otherwise it uses the local
        // clock.
        if (serverTime && msg.send_time != null && msg.send_time > 0) {
            time  = TimeUtils.SECONDS.toMillis(msg.send_time);
        } else {
            time = TimeUtils.curTimeInMillis();
        }
        // The conversation id is the message's peer_id. No state is set, so both state fields keep
        // their defaults.
        initExceptState(msg.id.peer_id, msg.id.msg_id, fromUid, toUid, msg.msg_text, time);
    }

    public MessageInfo(ImProtoParser.ImMsg msg, boolean serverTime) {
        // Takes the peer as sender and the current user as receiver.
        this(msg, serverTime, msg.id.peer_id, LoginInfo.getInstance().getMyUid());
    }
    
    @Override
    public MessageInfo clone(){
        // Rebuilds through the single-state constructor, so only the state matching isSentByMe
        // survives. The other state, id, msgType, retryCount, uuid and mType revert to their
        // defaults. It reads the raw mConversationId, not the lazy getter.
        MessageInfo ret = new MessageInfo(mConversationId,getMsgId(),  getFromUid(),  getToUid(),getText(),getState(),getTimeStamp());
        ret.customBubble = this.customBubble;
        return ret;
    }

    /**
     * Sets identity, text and time but leaves both state fields alone, so each constructor decides
     * how state is assigned.
     */
    public void initExceptState(int conversationId, int msgId, int fromUId, int toUid, String text, long time) {
        this.mConversationId = conversationId;
        this.msgId = msgId;
        this.fromUid = fromUId;
        this.toUid = toUid;
        this.text = text;
        this.timeStamp = time;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFromUid() {
        return fromUid;
    }

    public void setFromUid(int fromUid) {
        this.fromUid = fromUid;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getToUid() {
        return toUid;
    }

    public void setToUid(int toUid) {
        this.toUid = toUid;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
    
    public int getMsgType() {
        return msgType;
    }
    
    /**
     * Example: with my uid 7, fromUid 7 and toUid 9 give 9, and fromUid 9 also gives 9. The result
     * is cached, so later changes to the uids or the login do not update it; fromUid 0 leaves it
     * at 0.
     */
    public int getConversationId() {
        if (0 == mConversationId && 0 != fromUid) {
            if (LoginInfo.getInstance().getMyUid() == fromUid) {
                mConversationId = toUid;
            } else {
                mConversationId = fromUid;
            }
        }
        return mConversationId;
    }
    
    public void setConversationId(int conversationId) {
        mConversationId = conversationId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getState() {
        // Depends on the logged-in uid at call time, so the same object can report a different
        // field after the login changes.
        return isSentByMe() ? outGoingState : inComingState;
    }
    
    public boolean isSentByMe() {
        return fromUid == LoginInfo.getInstance().getMyUid();
    }

    public void setState(int state) {
        // Writes the same field getState would read under the current login.
        if (isSentByMe()) {
            this.outGoingState = state;
        } else {
            this.inComingState = state;
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MessageInfo{");
        sb.append("id=").append(id);
        sb.append(", msgId=").append(msgId);
        sb.append(", fromUid=").append(fromUid);
        sb.append(", toUid=").append(toUid);
        sb.append(", timeStamp=").append(timeStamp);
        sb.append(", text='").append(text).append('\'');
        sb.append(", msgType=").append(msgType);
        sb.append(", outGoingState=").append(outGoingState);
        sb.append(", inComingState=").append(inComingState);
        sb.append(", retryCount=").append(retryCount);
        sb.append(", uuid='").append(uuid).append('\'');
        sb.append(", mType=").append(mType);
        sb.append(", mConversationId=").append(mConversationId);
        sb.append(", customBubble=").append(customBubble);
        sb.append('}');
        return sb.toString();
    }
}
