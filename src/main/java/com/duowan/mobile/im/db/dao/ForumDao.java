/*
 * A DaoCache singleton for the ForumInfo table that adds two statements built with DBOp to the
 * generic ObjectDao methods. The column-name constants must match the column names derived from
 * ForumInfo's fields, or the statements address nonexistent columns.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.ForumInfo;

import java.util.List;

/** The joined forums, one row per forum id. */
public class ForumDao extends ObjectDao<ForumInfo> {

    private static final String FORUM_ID = "forumId";
    private static final String LOGO_URL = "logoUrl";
    private static final String FORUM_NUM = "forumNum";

    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new ForumDao();
        }
    });

    public static ForumDao getInstance() {
        return (ForumDao) sDaoCache.getDao();
    }

    private ForumDao() {
        super(ForumInfo.class);
    }

    public void updateForumLogoAndForumNum(String logoUrl, int forumNum, int forumId) {
        // Changes only logoUrl and forumNum in the row with this forumId; every other column is
        // left as it was.
        getDBOp(DBOp.UPDATE)
                .addValuePair(LOGO_URL, logoUrl)
                .addValuePair(FORUM_NUM, forumNum)
                .addWhereCondition(FORUM_ID, "=", forumId)
                .execute();
    }

    public void deleteByIds(List<Integer> ids) {
        // Returns before building a DELETE that has no conditions at all.
        if (ids.isEmpty()) {
            return;
        }
        DBOp op = getDBOp(DBOp.DELETE);
        for (Integer id : ids) {
            // Adds one forumId condition per id, all on the same operation, which then runs once.
            op.addWhereCondition(FORUM_ID, "=", id, true);
        }
        op.execute();
    }
}
