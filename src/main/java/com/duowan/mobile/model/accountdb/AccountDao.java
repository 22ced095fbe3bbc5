/*
 * Data access for the plaintext AccountInfo table, which the 6-to-7 upgrade reads after setting
 * this object's database to the one being upgraded. One shared instance comes from a DaoCache
 * whose factory builds it. Updates and deletes choose rows by username or by an int uid through
 * chained getDBOp builders.
 */
package com.duowan.mobile.model.accountdb;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;

public class AccountDao extends ObjectDao<AccountDBHelper.AccountInfo> {

    private static DaoCache mUserDaoCache = new DaoCache(new DaoCreateUtil() {

        @Override
        public BaseDao createDao() {
            return new AccountDao();
        }
    });

    /**
     * The cast holds because the cache's factory builds only AccountDao.
     */
    public static AccountDao getInstance() {
        return (AccountDao) mUserDaoCache.getDao();
    }

    protected AccountDao() {
        super(AccountDBHelper.AccountInfo.class);
    }

    public void updateAccountMobile(String username, String mobile) {
        getDBOp(1).addValuePair("mobile", mobile).addWhereCondition("username", "=",
                username).execute();
    }

    public void updateAccountPassword(String username, String password) {
        getDBOp(1).addValuePair("password", password).addWhereCondition("username", "=",
                username).execute();
    }

    /**
     * Here uid is matched as a plain int, unlike AccountEncryptDao, where it is a cipher string.
     */
    public void updateAccountPic(int uid, String url) {
        getDBOp(1).addValuePair("portraitFile", url).addWhereCondition("uid", "=", uid)
                .execute();
    }

    public AccountDBHelper.AccountInfo getAccountInfoByUid(int uid) {
        return getDBOp(2).addWhereCondition("uid", "=", uid).queryForObject(this);
    }

    public void deleteByUsername(String username) {
        getDBOp(3).addWhereCondition("username", "=", username).execute();
    }

}
