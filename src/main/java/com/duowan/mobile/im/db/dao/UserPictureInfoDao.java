/*
 * Data access for UserPictureInfo rows. A single instance is held by a DaoCache whose factory
 * calls the private constructor, and callers reach it through getInstance. Each method builds its
 * statement with getDBOp and adds WHERE conditions on the uid and pictureId columns before running
 * it.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.UserPictureInfo;

import java.util.List;

public class UserPictureInfoDao extends ObjectDao<UserPictureInfo> {

    public static final String UID = "uid";
    public static final String PIC_ID = "pictureId";

    /**
     * The factory here creates a UserPictureInfoDao, which is why getInstance can cast the result
     * of getDao.
     */
    private static final DaoCache mPictrueDaoCache = new DaoCache(new DaoCreateUtil() {

        @Override
        public BaseDao createDao() {
            return new UserPictureInfoDao();
        }
    });

    public static UserPictureInfoDao getInstance() {
        return (UserPictureInfoDao) mPictrueDaoCache.getDao();
    }

    private UserPictureInfoDao() {
        super(UserPictureInfo.class);
    }

    /**
     * Returns every picture row whose uid column equals the given uid.
     */
    public List<UserPictureInfo> queryUserPictures(int uid) {
        return getDBOp(DBOp.SELECT)
            .addWhereCondition(UID, "=", uid)
            .query(this);
    }

    /**
     * Both conditions are added, so only rows matching this uid and this picture id are removed.
     * Another user's picture with the same id is left alone.
     */
    public void delete(int uid, int picId) {
        getDBOp(DBOp.DELETE)
            .addWhereCondition(UID, "=", uid)
            .addWhereCondition(PIC_ID, "=", picId)
            .execute();
    }

}
