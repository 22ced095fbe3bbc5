package com.duowan.mobile.db.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.duowan.mobile.framework.BasicConfig;

/**
 * Opens one database of the app's context by name and version. An upgrade runs onCreate again,
 * which makes the tables that the new version adds; subclasses add their own steps.
 */
public abstract class DBHelper extends SQLiteOpenHelper {

    public DBHelper(String dbName, int version) {
        super(BasicConfig.instance().context(), dbName, null, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
