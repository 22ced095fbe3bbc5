/*
 * Stores GroupInfo records through the generic ObjectDao. getInstance casts whatever the static
 * DaoCache returns, and the factory handed to that cache is the only caller of the private
 * constructor. saveGroupInfo passes a whole list to the inherited insert.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.GroupInfo;

import java.util.List;

/** The buddy folders, one row per folder id. */
public class GroupInfoDao extends ObjectDao<GroupInfo> {

    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new GroupInfoDao();
        }
    });

    public static GroupInfoDao getInstance() {
        return (GroupInfoDao) sDaoCache.getDao();
    }

    private GroupInfoDao() {
        super(GroupInfo.class);
    }

    public void saveGroupInfo(List<GroupInfo> list) {
        insert(list);
    }
}
