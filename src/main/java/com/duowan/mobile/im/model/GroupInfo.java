/*
 * Holds a group's folder id and name (remark), plus a derived sort key that is not annotated as a
 * column. Only setRemark refreshes the key, asking T9SearchEngine for a pinyin sort key, and an
 * empty or null remark gives an empty key.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.T9SearchEngine;

@DBTable
public class GroupInfo {
    
    // int, pk
    @DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int folderID;
    // string, group name
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String remark;
    
    private String mSortKey;
    
    public GroupInfo() {
        folderID = 1;
        remark = "";
        mSortKey = "";
    }
    
    /**
     * Assigns remark directly, bypassing setRemark, so the sort key stays empty even for a
     * non-empty name until setRemark is called.
     */
    public GroupInfo(int folderID, String remark) {
        this();
        this.folderID = folderID;
        this.remark = remark;
    }
    
    public int getFolderID() {
        return folderID;
    }
    
    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }
    
    public String getRemark() {
        return remark;
    }
    
    public void setRemark(String remark) {
        this.remark = remark;
        
        if (StringUtils.isNullOrEmpty(remark)) {
            mSortKey = "";
            return;
        }
        
        mSortKey = T9SearchEngine.getPinyinSortKeyOfHanziString(remark);
    }
    
    public String getSortKey() {
        return mSortKey;
    }

}
