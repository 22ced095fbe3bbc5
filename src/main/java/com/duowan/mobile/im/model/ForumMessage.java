/*
 * Represents one forum chat message: sender uid, forum, timestamps, text, nickname, read state,
 * sequence id, retry count and bubble, with uid, forumId and timeStamp all annotated as primary
 * columns. equals and hashCode identify a message by forumId, uid and seqId, while equalsEx
 * matches by forumId and timeStamp instead, so the two ways of matching can disagree.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

@DBTable
public class ForumMessage {

    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int uid = 0;
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int forumId = 0;
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public long timeStamp = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String msg = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String nickName = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int serverTime = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long localTime = System.currentTimeMillis();
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int readState = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int seqId = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int retryCount = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String customBubble;
    
    /**
     * Copies all eleven fields, so the copy's localTime is the source's value, not the time the
     * copy was made.
     */
    public ForumMessage copy(){
        ForumMessage msg = new ForumMessage();
        msg.forumId = forumId;
        msg.localTime = localTime;
        msg.msg = this.msg;
        msg.nickName = nickName;
        msg.readState = readState;
        msg.retryCount = retryCount;
        msg.seqId = seqId;
        msg.serverTime = serverTime;
        msg.timeStamp = timeStamp;
        msg.uid = uid;
        msg.customBubble = customBubble;
        return msg;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ForumMessage) {
            ForumMessage otherMsg = (ForumMessage) obj;
            return forumId == otherMsg.forumId && uid == otherMsg.uid && seqId == otherMsg.seqId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The XOR of the same three fields equals uses keeps equal messages hashing alike; triples
        // such as (1,2,3) and (2,1,3) share a hash.
        return forumId ^ uid ^ seqId;
    }

    /**
     * Same test as equals(Object), but without needing an instance.
     */
    public boolean equals(int anotherForumId, int anotherUid, int anotherSeqId) {
        return forumId == anotherForumId && uid == anotherUid && seqId == anotherSeqId;
    }

    public boolean equalsEx(int anotherForumId, long anotherTimeStamp) {
        return forumId == anotherForumId && timeStamp == anotherTimeStamp;
    }
}
