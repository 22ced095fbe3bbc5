/*
 * Per-user database holding the group, friend and recent-contact tables at schema version 3, with
 * public table-name constants derived from each model class. onUpgrade runs the base upgrade
 * first. It then adds the RecentInfo columns that a version 1 or 2 file lacks, logging any SQL
 * failure instead of throwing.
 */
package com.duowan.mobile.im.db.helper;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DaoHelper;
import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.im.model.GroupInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.utils.YLog;

public class FriendInfoDBHelper extends ObjectDBHelper {
    // 更新版本号
    private static final int DATABASE_VERSION = 3;

    /**
     * Names come from DaoHelper.tableNameOf, so hand-written SQL targets the same table that the
     * object mapping uses.
     */
    public static final String FRIEND_LIST_TABLE_NAME = DaoHelper.tableNameOf(FriendInfo.class);
    public static final String GROUP_LIST_TABLE_NAME = DaoHelper.tableNameOf(GroupInfo.class);
    public static final String RECENT_LIST_TABLE_NAME = DaoHelper.tableNameOf(RecentInfo.class);

    public FriendInfoDBHelper(String userName) {
        super(userName, DATABASE_VERSION);
        super.setObjectTableClass(GroupInfo.class, FriendInfo.class, RecentInfo.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // A version 1 file needs both type and sender. type gets DEFAULT 0 because SQLite only
        // accepts a NOT NULL added column when it has a default. The two statements share one try,
        // so if the first fails the second is skipped and only the failing SQL is logged.
        if (oldVersion == 1) {
            String sql = null;
            try {
                sql = "ALTER TABLE "+ RECENT_LIST_TABLE_NAME + " ADD COLUMN type int NOT NULL DEFAULT 0";
                db.execSQL(sql);
                sql = "ALTER TABLE "+ RECENT_LIST_TABLE_NAME + " ADD COLUMN sender string";
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        } else if (oldVersion == 2) {
            String sql = null;
            try {
                sql = "ALTER TABLE "+ RECENT_LIST_TABLE_NAME + " ADD COLUMN sender string";
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        }
    }

}
