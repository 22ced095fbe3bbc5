/*
 * Gets its single instance from a DaoCache that builds it through the factory below. The private
 * constructor leaves getInstance as the only way in. Each method forwards to an ObjectDao call on
 * the BlackUserInfo table.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.BlackUserInfo;

import java.util.List;

/** The blacklist: one row per blocked uid. */
public class BlackUserInfoDao extends ObjectDao<BlackUserInfo> {

    /**
     * The cache calls this factory to build the DAO when getInstance is asked for it.
     */
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new BlackUserInfoDao();
        }
    });

    public static BlackUserInfoDao getInstance() {
        return (BlackUserInfoDao) sDaoCache.getDao();
    }

    private BlackUserInfoDao() {
        super(BlackUserInfo.class);
    }

    public void saveBlackInfo(BlackUserInfo info) {
        insert(info);
    }

    public void saveBlackInfo(List<BlackUserInfo> infos) {
        insert(infos);
    }

    public void removeBlackInfo(int uid) {
        // Deletes by the table's single key column, here the blocked uid.
        deleteBySoleColKey(uid);
    }

    public void removeAll() {
        deleteAll();
    }
}
