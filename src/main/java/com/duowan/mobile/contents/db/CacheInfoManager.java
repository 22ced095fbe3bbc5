/*
 * Keeps two key-value cache tables, one keyed by int and one by string, in a single database and
 * trims them by age. Each public method fetches a lazily built DAO, points it at the current
 * database handle, and forwards one query, insert or delete. dropCache queues the trim as a write
 * task. The trim counts rows older than a rising minute mark until enough qualify. It then deletes
 * them either at once or in ascending time batches, and an optional listener sees each batch
 * before it is deleted.
 */
package com.duowan.mobile.contents.db;

import com.duowan.mobile.contents.db.dao.IntKeyCacheDao;
import com.duowan.mobile.contents.db.dao.StrKeyCacheDao;
import com.duowan.mobile.contents.db.helper.CacheDBHelper;
import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.utils.CacheDataTypes.IntKeyCacheRecord;
import com.duowan.mobile.utils.CacheDataTypes.StrKeyCacheRecord;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;
import com.duowan.mobile.utils.assoccache.CacheHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CacheInfoManager extends BaseManager {
    private static final String DB_NAME = "AssocCacheDb";
    /**
     * Minute counts used as scan steps: 1440 is one day, 43200 is thirty days, 525600 is 365 days.
     */
    private static final int MIN_IN_DAY = 1440;
    private static final int MIN_IN_MONTH = 43200;
    private static final int MIN_IN_YEAR = 525600;

    /**
     * Built when the class loads, so instance() returns this same object on every call.
     */
    private static CacheInfoManager sInst = new CacheInfoManager();

    public static CacheInfoManager instance() {
        return sInst;
    }

    private IntKeyCacheDao mIntKeyDao;
    private StrKeyCacheDao mStrKeyDao;

    /**
     * Supplies a helper only for the cache database name; any other name yields null.
     */
    protected DBHelper createDb(String dbName) {
        if (DB_NAME.equals(dbName)) {
            return new CacheDBHelper(DB_NAME);
        } else {
            return null;
        }
    }

    /**
     * Registers the cache database as the only entry this manager handles.
     */
    @Override
    protected List<DBInfo> getDBInfoList() {
        List<DBInfo> dbList = new ArrayList<DBInfo>();
        dbList.add(new DBInfo(DB_NAME, true));
        return dbList;
    }

    /**
     * Builds a key-only probe record from key and cache name, and the DAO looks up the stored row
     * matching it.
     */
    public IntKeyCacheRecord get(int key, String cacheName) {
        IntKeyCacheDao dao = getIntKeyCacheDao();
        IntKeyCacheRecord value = new IntKeyCacheRecord(key, cacheName);
        return dao.queryByKey(value);
    }

    public StrKeyCacheRecord get(String key, String cacheName) {
        StrKeyCacheDao dao = getStrKeyCacheDao();
        StrKeyCacheRecord value = new StrKeyCacheRecord(key, cacheName);
        return dao.queryByKey(value);
    }

    /**
     * Same lookup as get, but unwraps the stored value; returns null both when no row exists and
     * when the row's value is null.
     */
    public String getValue(int key, String cacheName) {
        IntKeyCacheDao dao = getIntKeyCacheDao();
        IntKeyCacheRecord value = new IntKeyCacheRecord(key, cacheName);
        IntKeyCacheRecord rec = dao.queryByKey(value);
        return null == rec ? null : rec.value;
    }
    
    public String getValue(String key, String cacheName) {
        StrKeyCacheDao dao = getStrKeyCacheDao();
        StrKeyCacheRecord value = new StrKeyCacheRecord(key, cacheName);
        StrKeyCacheRecord rec = dao.queryByKey(value);
        return null == rec ? null : rec.value;
    }

    /**
     * Hands the record straight to the DAO insert; nothing is filled in or checked here.
     */
    public void save(final IntKeyCacheRecord completedValue) {
        final IntKeyCacheDao dao = getIntKeyCacheDao();
        dao.insert(completedValue);
    }

    public void save(final StrKeyCacheRecord completedValue) {
        final StrKeyCacheDao dao = getStrKeyCacheDao();
        dao.insert(completedValue);
    }

    /**
     * Deletes the row matched by the record's key fields.
     */
    public void removeByKey(final IntKeyCacheRecord completedValue) {
        final IntKeyCacheDao dao = getIntKeyCacheDao();
        dao.deleteByKey(completedValue);
    }

    public void removeByKey(final StrKeyCacheRecord completedValue) {
        final StrKeyCacheDao dao = getStrKeyCacheDao();
        dao.deleteByKey(completedValue);
    }

    /**
     * Removes every int-keyed row whose cache name equals cacheName; string-keyed rows are
     * untouched.
     */
    public void clearIntKeyRecords(final String cacheName) {
        final IntKeyCacheDao dao = getIntKeyCacheDao();
        dao.deleteAllOf(cacheName);
    }

    public void clearStrKeyRecords(final String cacheName) {
        final StrKeyCacheDao dao = getStrKeyCacheDao();
        dao.deleteAllOf(cacheName);
    }

    public List<StrKeyCacheRecord> getStrKeyRecords(String cacheName, String value) {
        StrKeyCacheDao dao = getStrKeyCacheDao();
        return dao.queryByValue(cacheName, value);
    }

    public List<IntKeyCacheRecord> getIntKeyRecords(String cacheName, String value) {
        IntKeyCacheDao dao = getIntKeyCacheDao();
        return dao.queryByValue(cacheName, value);
    }
    
    /**
     * Pages through one cache's rows, skipping offset rows and returning at most limit.
     */
    public List<IntKeyCacheRecord> getIntKeyRecordsByLimit(String cacheName, int offset, int limit) {
        IntKeyCacheDao dao = getIntKeyCacheDao();
        return dao.queryByLimit(cacheName, offset, limit);
    }
    
    public List<StrKeyCacheRecord> getStrKeyRecordsByLimit(String cacheName, int offset, int limit) {
        StrKeyCacheDao dao = getStrKeyCacheDao();
        return dao.queryByLimit(cacheName, offset, limit);
    }
    
    /**
     * Counts rows across all cache names in the int-keyed table.
     */
    public int getTotalSizeOfIntKeyCache() {
        IntKeyCacheDao dao = getIntKeyCacheDao();
        return dao.getTotalCount();
    }

    public int getTotalSizeOfStrKeyCache() {
        StrKeyCacheDao dao = getStrKeyCacheDao();
        return dao.getTotalCount();
    }
    
    public int getSizeOfIntKeyRecords(String cacheName) {
        IntKeyCacheDao dao = getIntKeyCacheDao();
        return dao.getCountOf(cacheName);
    }
    
    public int getSizeOfStrKeyRecords(String cacheName) {
        StrKeyCacheDao dao = getStrKeyCacheDao();
        return dao.getCountOf(cacheName);
    }

    /**
     * Receives the rows each trim step is about to delete, called just before that step's delete
     * runs.
     */
    public interface OnDropCacheListener {
        void onDeleteIntCache(List<IntKeyCacheRecord> toDelete);

        void onDeleteStrCache(List<StrKeyCacheRecord> toDelete);
    }

    /**
     * Queues the trim through postWriteTask for the cache database; onEnd, if not null, then gets
     * onDone(0) whether or not anything was deleted.
     */
    public void dropCache(final int reserveCount, final OnDropCacheListener listener, final OnSqlOpListener onEnd) {
        postWriteTask(DB_NAME, new Runnable() {
            public void run() {
                dropCacheSync(reserveCount, listener);
                if(onEnd != null) {
                    onEnd.onDone(0);
                }
            }
        });
    }

    /**
     * Example: 300 int rows plus 250 string rows with reserveCount 500 gives clearCount 50, so the
     * scan stops at the first minute mark with at least 50 older rows across both tables. A total
     * equal to reserveCount gives clearCount 0, which stops the scan on its first step.
     */
    private void dropCacheSync(int reserveCount, OnDropCacheListener listener) {
        //get all count of the two cache table
        int intKeyCount = getIntKeyCacheDao().getTotalCount();
        int strKeyCount = getStrKeyCacheDao().getTotalCount();
        YLog.debug(this, "cached items count IntKey %d, StrKey %d", intKeyCount, strKeyCount);

        //if total count is smaller than reserve count, return
        if (intKeyCount + strKeyCount < reserveCount) {
            return;
        }

        //calculate how much to remove
        int clearCount = intKeyCount + strKeyCount - reserveCount;

        // The scan starts at a fixed calendar day, converted below to whole minutes since the
        // epoch; set leaves the current time-of-day fields in place, so the exact start minute
        // shifts with the hour of the run.
        Calendar date = Calendar.getInstance();
        date.set(2013, 5, 1);

        //scan start minute, the earliest possible record modify time
        int time = (int) (date.getTimeInMillis() / 60000);
        IntKeyCacheDao intKeyDao = getIntKeyCacheDao();
        StrKeyCacheDao strKeyDao = getStrKeyCacheDao();

        //record the all delete info only if observer != null
        List<Integer> times = null;
        // times collects the minute marks where the older-row count grew; these become batch
        // boundaries when a listener is present.
        if (null != listener) {
            times = new ArrayList<Integer>();
        }

        // lastDeletable only advances when a mark is recorded, so without a listener it stays 0.
        int lastDeletable = 0;
        int curDeletable = 0;
        
        //init to a day;
        int increaseTimeInterval = MIN_IN_DAY;
        
        //scan the record to be deleted
        for (int i = 0; i < 1500; i++) {
            // Each step runs two count queries for rows strictly older than time, so a full scan
            // costs up to 3000 queries.
            curDeletable = getCountBeforeForIntKeyCache(time) + getCountBeforeForStrKeyCache(time);
            YLog.verbose(this, "lcy getCountBeforeForIntKeyCache cur del %d", curDeletable);

            //collect delete info for all old cache
            if (null != times && curDeletable > lastDeletable) {
                // Because the counts are cumulative, consecutive recorded marks bound separate age
                // bands of rows.
                times.add(time);
                lastDeletable = curDeletable;
            }

            // enough to delete, stop scanning
            if (curDeletable >= clearCount) {
                // On break, time is the mark just counted, so deleting before it removes at least
                // clearCount rows; without a break, time is one step past the last mark counted.
                break;
            }
            
            //widen the scan step after many iterations
            if(i > 1000) {
                // Step schedule: iterations 0 to 1000 advance a day each, 1001 to 1449 thirty days
                // each, and 1450 to 1499 365 days each. That spans about 1001 days plus roughly 37
                // and 50 years and stays far below int overflow.
                if(increaseTimeInterval == MIN_IN_DAY && i < 1450) {
                    increaseTimeInterval = MIN_IN_MONTH;
                } else if(i >= 1450 && increaseTimeInterval == MIN_IN_MONTH) {
                    increaseTimeInterval = MIN_IN_YEAR;
                }
            }
            //advance the scan time
            time += increaseTimeInterval;
        }

        //no observer or few records to delete, delete all before the last scanned time at once
        if (null == listener || curDeletable < MEM_LIMIT) {
            // Single pass: a deletion below the threshold, or any deletion without a listener,
            // goes in one call per table up to the final mark.
            int deadTime = time;
            YLog.verbose(this, "lcy del before %d.", deadTime);
            notifyDelAndDel(listener, intKeyDao, strKeyDao, deadTime);
            return;
        }

        //delete all old record collected
        YLog.verbose(this, "lcy time size %d.", times.size());
        // Marks ascend and each call deletes what it reports, so each listener call gets only the
        // rows between the previous mark and this one. Marks with cumulative counts 120, 260 and
        // 410 yield batches of 120, 140 and 150.
        for (int cacheTime : times) {
            notifyDelAndDel(listener, intKeyDao, strKeyDao, cacheTime);
        }
    }

    /**
     * Row count below which the trim skips batching and reports everything in one list per table.
     */
    private static final int MEM_LIMIT = 200;

    /**
     * Queries the rows older than beforeTime, hands them to the listener, then deletes the same
     * range; an empty query skips both the callback and the delete for that table.
     */
    private void notifyDelAndDel(OnDropCacheListener listener, IntKeyCacheDao intKeyDao, StrKeyCacheDao strKeyDao,
            int beforeTime) {
        List<IntKeyCacheRecord> intRecords = intKeyDao.queryBefore(beforeTime);
        if (!FP.empty(intRecords)) {
            if (listener != null) {
                listener.onDeleteIntCache(intRecords);
            }
            intKeyDao.deleteBefore(beforeTime);
        }

        List<StrKeyCacheRecord> strRecords = strKeyDao.queryBefore(beforeTime);
        if (!FP.empty(strRecords)) {
            if (listener != null) {
                listener.onDeleteStrCache(strRecords);
            }
            strKeyDao.deleteBefore(beforeTime);
        }
    }

    /**
     * Counts int-keyed rows whose creation minute is strictly before minute.
     */
    public int getCountBeforeForIntKeyCache(int minute) {
        IntKeyCacheDao intKeyDao = getIntKeyCacheDao();
        return intKeyDao.getCountBefore(minute);
    }

    public int getCountBeforeForStrKeyCache(int minute) {
        StrKeyCacheDao strKeyDao = getStrKeyCacheDao();
        return strKeyDao.getCountBefore(minute);
    }
    
    /**
     * Synchronized so concurrent first calls build a single DAO; the database handle is re-set on
     * every call rather than fixed at creation.
     */
    private synchronized IntKeyCacheDao getIntKeyCacheDao() {
        if(mIntKeyDao == null) {
            mIntKeyDao = new IntKeyCacheDao();
        }
        mIntKeyDao.setDatabase(getDatabase(DB_NAME));
        return mIntKeyDao;
    }
    
    private synchronized StrKeyCacheDao getStrKeyCacheDao() {
        if(mStrKeyDao == null) {
            mStrKeyDao = new StrKeyCacheDao();
        }
        mStrKeyDao.setDatabase(getDatabase(DB_NAME));
        return mStrKeyDao;
    }
}
