/*
 * Holds one user id, annotated as the table's only non-null primary key column.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

@DBTable
public class BlackUserInfo {

    @DBColumn(indexType = {}, isNotNull = true, isPrimary = true)
    public int uid;

}
