/*
 * Hands out one BaseDao per thread, keyed by thread id and created on first request through
 * DaoCreateUtil. Lookup and creation are synchronized on the cache. Entries are never removed, and
 * with a null util, threads with no cached DAO get null.
 */
package com.duowan.mobile.db.dao;

import com.duowan.mobile.db.utils.DaoCreateUtil;

import java.util.HashMap;

public class DaoCache {
    private HashMap<Long, BaseDao> mDaoMap = new HashMap<Long, BaseDao>();
    private DaoCreateUtil mUtil;

    public DaoCache(DaoCreateUtil util) {
        mUtil = util;
    }

    public BaseDao getDao() {
        synchronized (this) {
            long threadId = Thread.currentThread().getId();
            BaseDao dao = mDaoMap.get(threadId);
            if (dao == null && mUtil != null) {
                dao = mUtil.createDao();
                mDaoMap.put(threadId, dao);
            }

            return dao;
        }
    }
}
