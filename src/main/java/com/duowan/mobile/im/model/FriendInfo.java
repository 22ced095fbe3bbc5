/*
 * Ties a friend's uid, the primary key column, to a state that defaults to 0 and to a gid, each
 * declared as an annotated column.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

/**
 * this class may represent some attributes of friend list
 */
@DBTable
public class FriendInfo {
    
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int uid;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int state = 0;
    
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int gid;

}
