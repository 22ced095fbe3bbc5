/*
 * Describes one forum: its id, name, display mode, unread count, logo, access time, number, parent
 * id and latest message, with most fields annotated as table columns. The display mode is stored
 * as the raw int isForumDisplay and converted through ImProtoParser.ForumDisplayMode on each use.
 * When the mode is NO_DISPLAY, the unread count reads as zero and any write to it stores zero.
 * tmpUnreadCount and lastMsgInfo carry no column annotation.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.StringUtils;

@DBTable
public class ForumInfo {
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int forumId = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String forumName = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int isForumDisplay = 1;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int unreadMessageCount = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String logoUrl = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long accessTime = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int forumNum = 0;
    public int tmpUnreadCount = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int parentForumId = 0;
    /**
     * Starts as an empty MessageInfo rather than null, so getLastMsgInfo returns an object unless
     * setLastMsgInfo was given null.
     */
    public MessageInfo lastMsgInfo = new MessageInfo();

    public int getParentForumId() {
        return parentForumId;
    }

    public void setParentForumId(int parentForumId) {
        this.parentForumId = parentForumId;
    }
    
    public int getTmpUnreadCount() {
        return tmpUnreadCount;
    }

    public void setTmpUnreadCount(int tmpUnreadCount) {
        this.tmpUnreadCount = tmpUnreadCount;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
    
    public MessageInfo getLastMsgInfo() {
        return lastMsgInfo;
    }

    public void setLastMsgInfo(MessageInfo lastMsgInfo) {
        this.lastMsgInfo = lastMsgInfo;
    }

    /**
     * Masks the stored count: when isShowRemind() is false it returns 0 whatever
     * unreadMessageCount holds. For example, a stored 5 under NO_DISPLAY reads as 0.
     */
    public int getUnreadMessageCount() {
        if (isShowRemind()) {
            return unreadMessageCount;
        } else {
            return 0;
        }
    }

    /**
     * Checks the display mode at the moment of the call, so set the mode before the count. Under
     * NO_DISPLAY any value is replaced by 0, and switching the mode back later does not restore
     * it.
     */
    public void setUnreadMessageCount(int unreadMessageCount) {
        if (isShowRemind()) {
            this.unreadMessageCount = unreadMessageCount;
        } else {
            this.unreadMessageCount = 0;
        }
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public String getForumName() {
        return forumName;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    /**
     * Despite the is- prefix, this returns the enum rather than a boolean, converted from the
     * stored int.
     */
    public ImProtoParser.ForumDisplayMode isForumDisplay() {
        return ImProtoParser.ForumDisplayMode.valueOf(isForumDisplay);
    }

    public void setForumDisplay(ImProtoParser.ForumDisplayMode forumDisplayMode) {
        this.isForumDisplay = forumDisplayMode.value();
    }

    /**
     * Compares only id, name, display mode and the masked unread count; logo, access time, forum
     * number, parent and last message are ignored. Because of the masking, two hidden forums with
     * different stored counts compare equal.
     */
    public boolean isEqual(ForumInfo other) {
        if (other == null) {
            return false;
        }
        return (other.getForumId() == getForumId()) 
            && StringUtils.equal(other.getForumName(), getForumName())
            && (other.getUnreadMessageCount() == getUnreadMessageCount()) 
            && (other.isForumDisplay() == isForumDisplay());
    }

    @Override
    public String toString() {
        final String sLeft = "{";
        final String sRight = "}";
        String id = "forumId = " + this.forumId + ", ";
        String forumN = "forumName = " + this.forumName + ", ";
        String displayForum = "forumNum = " + this.forumNum + ", ";
        String isDisplay = "isForumDisplay = " + this.isForumDisplay + ", ";
        String unreadCount = "unreadMessageCount = " + this.unreadMessageCount + ", ";
        String logourl = "logoUrl = " + this.logoUrl + ", ";
        // Prints the raw stored unread count, not the masked one, and leaves out parentForumId,
        // tmpUnreadCount and lastMsgInfo.
        String accesstime = "accessTime = " + this.accessTime + sRight;
        return sLeft + id + forumN + displayForum + isDisplay + unreadCount + logourl + accesstime;
    }

    public boolean isShowRemind() {
        // Converts the raw int on every call, so it follows any later setForumDisplay.
        return ImProtoParser.ForumDisplayMode.valueOf(isForumDisplay) != ImProtoParser.ForumDisplayMode.NO_DISPLAY;
    }
     
    public int getForumNum() {
        return forumNum;
    }
     
    public void setForumNum(int forumNum) {
        this.forumNum = forumNum;
    }

}
