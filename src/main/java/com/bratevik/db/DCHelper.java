package com.bratevik.db;

/** Short hand for the process-wide DBManager. */
public class DCHelper {
    public static IDatabase openOrCreateDatabase(int dbId) {
        return DBManager.getInstance().openOrCreateDatabase(dbId);
    }
}
