/*
 * Generic DAO for the cache tables whose column names come from subclasses, so one set of filters
 * serves both record types. Every method builds a statement from getDBOp and adds where conditions
 * on the cache name, value or creation-minute columns. It then maps rows back to T, reads one
 * integer, or executes a delete.
 */
package com.duowan.mobile.contents.db.dao;

import com.duowan.mobile.db.dao.ObjectDao;

import java.util.List;

public class CacheBaseDao<T> extends ObjectDao<T> {

    /**
     * Column names used in where conditions, fixed per instance by the constructor.
     */
    protected final String CACHE_NAME;
    protected final String VALUE_NAME;
    protected final String CREATED_TIME_NAME;
    
    public CacheBaseDao(Class<T> clazz, String cacheFieldName, String valueFieldName, String createdTime) {
        super(clazz);
        CACHE_NAME = cacheFieldName;
        VALUE_NAME = valueFieldName;
        CREATED_TIME_NAME = createdTime;
    }

    // op type 2: query, op type 3: delete
    public List<T> queryByValue(String cacheName, String value) {
        return getDBOp(DBOp.SELECT)
                    .addWhereCondition(CACHE_NAME, "=", cacheName, false)
                    .addWhereCondition(VALUE_NAME, "=", value)
                    .query(this);
    }
    
    /**
     * The bound is exclusive: a row created exactly at timeInMinute is neither returned here nor
     * removed by deleteBefore, so both calls with the same value cover the same rows.
     */
    public List<T> queryBefore(int timeInMinute) {
        return getDBOp(DBOp.SELECT)
                    .addWhereCondition(CREATED_TIME_NAME, "<", Integer.valueOf(timeInMinute))
                    .query(this);
    }
    
    /**
     * Half-open range: start included, end excluded, so adjacent periods sharing a bound never
     * overlap.
     */
    public List<T> queryBetweenPeriod(int timeStart, int timeEnd) {
        return getDBOp(DBOp.SELECT)
                    .addWhereCondition(CREATED_TIME_NAME, ">=", Integer.valueOf(timeStart), false)
                    .addWhereCondition(CREATED_TIME_NAME, "<", Integer.valueOf(timeEnd))
                    .query(this);
    }
    
    /**
     * Deletes by cache name only, leaving other caches in the same table.
     */
    public void deleteAllOf(String cacheName) {
        getDBOp(DBOp.DELETE)
        .addWhereCondition(CACHE_NAME, "=", cacheName)
        .execute();
    }
    
    public void deleteBefore(int timeInMinute) {
        getDBOp(DBOp.DELETE)
        .addWhereCondition(CREATED_TIME_NAME, "<", Integer.valueOf(timeInMinute))
        .execute();
    }
    
    public void deleteBetweenPeriod(int timeStart, int timeEnd) {
        getDBOp(DBOp.DELETE)
        .addWhereCondition(CREATED_TIME_NAME, ">=", Integer.valueOf(timeStart), false)
        .addWhereCondition(CREATED_TIME_NAME, "<", Integer.valueOf(timeEnd))
        .execute();
    }

    /**
     * Selects count(*) for one cache name and reads it back as an int through queryForInt.
     */
    public int getCountOf(String cacheName) {
        return getDBOp(DBOp.SELECT)
                    .addOpColumn("count(*)")
                    .addWhereCondition(CACHE_NAME, "=", cacheName)
                    .queryForInt();
    }

    public int getCountBefore(int timeInMinute) {
        return getDBOp(DBOp.SELECT)
                        .addOpColumn("count(*)")
                        .addWhereCondition(CREATED_TIME_NAME, "<", Integer.valueOf(timeInMinute))
                        .queryForInt();
    }
    
    public int getCountBetweenPeriod(int timeStart, int timeEnd) {
        return getDBOp(DBOp.SELECT)
                        .addOpColumn("count(*)")
                        .addWhereCondition(CREATED_TIME_NAME, ">=", Integer.valueOf(timeStart), false)
                        .addWhereCondition(CREATED_TIME_NAME, "<", Integer.valueOf(timeEnd))
                        .queryForInt();
    }
    
    /**
     * Pages through one cache's rows: skips offset rows and returns at most limit.
     */
    public List<T> queryByLimit(String cacheName, int offset, int limit) {
        return getDBOp(DBOp.SELECT)
                .setOffsetAndLimit(offset, limit).addWhereCondition(CACHE_NAME, "=", cacheName)
                .query(this);
    }
}
