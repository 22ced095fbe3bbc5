/*
 * Per-user forum database holding ForumInfo and ForumMessage tables at schema version 4. onUpgrade
 * brings older files forward by adding columns step by step. Each ALTER runs in its own try block,
 * so a failure is logged with the failing SQL and the later steps still run.
 */
package com.duowan.mobile.im.db.helper;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.utils.YLog;

public class ForumDBHelper extends ObjectDBHelper {
    // 更新版本号
    private static final int DATABASE_VERSION = 4;

    public ForumDBHelper(String userName) {
        super(userName, DATABASE_VERSION);
        super.setObjectTableClass(ForumInfo.class, ForumMessage.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 file lacks customBubble, so a version 2 or 3 file skips this step.
        if (oldVersion == 1) {
            String sql = null;
            try {
                sql = "ALTER TABLE ForumMessage ADD COLUMN customBubble text";
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        }
        // The steps are not chained with else, so a version 1 file passes through all three and a
        // version 2 file through the last two.
        if (oldVersion < 3) {
            String sql = null;
            try {
                sql = "ALTER TABLE ForumInfo ADD COLUMN forumNum integer";
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        }
        // Every step is keyed only on oldVersion. newVersion is never consulted.
        if (oldVersion < 4) {
            String sql = null;
            try {
                sql = "ALTER TABLE ForumInfo ADD COLUMN parentForumId integer";
                db.execSQL(sql);
            } catch (Exception e) {
                YLog.error(this, "Exception when execute SQL : %s", sql);
            }
        }
    }
}
