/*
 * Holds the last known online count and limits online queries to one per five-minute window, based
 * on the time of the last query.
 */
package com.duowan.mobile.model.channel;

import java.util.Date;

public class OnlineInfo {
    private static final int QUERY_INTERVAL = 5 * 60 * 1000; // 5 min

    private int count;
    private Date lastQuery;

    public void setQueryed() {
        lastQuery = new Date();
    }

    /**
     * The first call returns true; after that it returns true only once more than 300000 ms have
     * passed. It records the current time whenever it returns true.
     */
    public boolean shouldQueryOnline() {
        Date now = new Date();
        if(lastQuery == null) {
            lastQuery = now;
            return true;
        } else if(now.getTime() - lastQuery.getTime() > QUERY_INTERVAL) {
            lastQuery = now;
            return true;
        }
        return false;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
