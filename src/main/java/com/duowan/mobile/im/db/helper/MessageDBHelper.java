/*
 * Per-user direct-message database with one MessageInfo table at schema version 2. Upgrading from
 * version 1 adds the customBubble column and then sets every existing row's msgType to the DEFAULT
 * temp-message type from ImProtoParser.
 */
package com.duowan.mobile.im.db.helper;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DaoHelper;
import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.YLog;

public class MessageDBHelper extends ObjectDBHelper {
    // 更新版本号
    private static final int DATABASE_VERSION = 2;

    public static final String USER_MSG_TABLE = DaoHelper.tableNameOf(MessageInfo.class);

    public MessageDBHelper(String userName) {
        super(userName, DATABASE_VERSION);
        super.setObjectTableClass(MessageInfo.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            String sql = null;
            try {
                sql = "ALTER TABLE MessageInfo ADD COLUMN customBubble text";
                db.execSQL(sql);
                // There is no WHERE clause, so all stored messages get the DEFAULT type. This
                // statement shares the try with the ALTER, so if adding the column fails, the
                // update does not run.
                sql = "UPDATE MessageInfo SET msgType = " + ImProtoParser.ImTempMsgType.DEFAULT.value();
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        }
    }

}
