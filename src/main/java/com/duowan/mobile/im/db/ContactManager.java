/*
 * Keeps the logged-in user's blocked-user list in a database named after that user's uid. Each
 * read, save and remove call goes straight to the shared BlackUserInfoDao after pointing it at
 * that database.
 */
package com.duowan.mobile.im.db;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.db.dao.BlackUserInfoDao;
import com.duowan.mobile.im.db.helper.ContactDBHelper;
import com.duowan.mobile.im.model.BlackUserInfo;
import com.duowan.mobile.model.LoginInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactManager extends BaseManager {

    private static final String CONTACT_DB_NAME = "contactDb_";

    private static ContactManager sManager = null;

    public static synchronized ContactManager getInstance() {
        if (sManager == null) {
            sManager = new ContactManager();
        }
        return sManager;
    }

    @Override
    protected DBHelper createDb(String dbName) {
        // Only the name this manager builds for the current uid gets a ContactDBHelper; any other
        // database name yields null.
        return getDbName().equals(dbName) ? new ContactDBHelper(dbName) : null;
    }

    @Override
    protected List<DBInfo> getDBInfoList() {
        List<DBInfo> ret = new ArrayList<DBInfo>();
        ret.add(new DBInfo(getDbName(), false));
        return ret;
    }

    private String getDbName() {
        // For uid 123 this gives "contactDb_123", so each account gets its own database.
        return CONTACT_DB_NAME + LoginInfo.getInstance().getUid();
    }

    private BlackUserInfoDao getBlackUserInfoDao() {
        // The DAO is a shared instance, so it is pointed at the current user's database on every
        // call instead of being cached.
        BlackUserInfoDao dao = BlackUserInfoDao.getInstance();
        dao.setDatabase(getDatabase(getDbName()));
        return dao;
    }

    public List<BlackUserInfo> getBlackUserList() {
        return getBlackUserInfoDao().queryAll();
    }

    public void saveBlackUser(BlackUserInfo info) {
        getBlackUserInfoDao().saveBlackInfo(info);
    }

    public void saveBlackUser(List<BlackUserInfo> infos) {
        getBlackUserInfoDao().saveBlackInfo(infos);
    }

    public void removeAllBlackUser() {
        getBlackUserInfoDao().removeAll();
    }

    public void removeBlackUser(int uid) {
        getBlackUserInfoDao().removeBlackInfo(uid);
    }

}
