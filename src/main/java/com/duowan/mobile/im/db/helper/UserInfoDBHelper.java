/*
 * Per-user database for the UserInfo and UserPictureInfo tables at schema version 2, exposing
 * their mapped table names as constants. Upgrading from version 1 adds the extraPortraits text
 * column to the user-info table. A failure is logged together with the SQL rather than thrown.
 */
package com.duowan.mobile.im.db.helper;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DaoHelper;
import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.model.UserPictureInfo;
import com.duowan.mobile.utils.YLog;

public class UserInfoDBHelper extends ObjectDBHelper {

    private static final int DATABASE_VERSION = 2;

    public static final String USER_INFO_TABLE_NAME = DaoHelper.tableNameOf(UserInfo.class);
    public static final String USER_PICTURE_TABLE_NAME = DaoHelper.tableNameOf(UserPictureInfo.class);

    public UserInfoDBHelper(String userName) {
        super(userName, DATABASE_VERSION);
        super.setObjectTableClass(UserInfo.class, UserPictureInfo.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion 1 is handled. newVersion is not consulted, so the ALTER runs for any
        // upgrade that starts from version 1.
        if (oldVersion == 1) {
            String sql = null;
            try {
                sql = "ALTER TABLE " + USER_INFO_TABLE_NAME + " ADD COLUMN extraPortraits text";
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        }
    }

}
