/*
 * Data access for the encrypted AccountEncryptInfo table that AccountManager reads and writes. It
 * mirrors AccountDao, but uid is a String because the stored uid is cipher output. Every value and
 * every where argument passed in must already be encrypted by the caller.
 */
package com.duowan.mobile.model.accountdb;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;

public class AccountEncryptDao extends ObjectDao<AccountDBHelper.AccountEncryptInfo> {

    private static DaoCache mUserDaoCache = new DaoCache(new DaoCreateUtil() {

        @Override
        public BaseDao createDao() {
            return new AccountEncryptDao();
        }
    });

    /**
     * Shared instance, also used by AccountDBHelper during upgrades, which points it at the
     * upgrade database.
     */
    public static AccountEncryptDao getInstance() {
        return (AccountEncryptDao) mUserDaoCache.getDao();
    }

    protected AccountEncryptDao() {
        super(AccountDBHelper.AccountEncryptInfo.class);
    }

    /**
     * A username only matches when the given encrypted string equals the stored one exactly, so
     * the cipher must give the same output for the same input.
     */
    public void updateAccountMobile(String username, String mobile) {
        getDBOp(1).addValuePair("mobile", mobile)
                .addWhereCondition("username", "=", username).execute();
    }

    public void updateAccountPassword(String username, String password) {
        getDBOp(1).addValuePair("password", password)
                .addWhereCondition("username", "=", username).execute();
    }

    public void updateAccountPic(String uid, String url) {
        getDBOp(1).addValuePair("portraitFile", url)
                .addWhereCondition("uid", "=", uid).execute();
    }

    public AccountDBHelper.AccountEncryptInfo getAccountInfoByUid(String uid) {
        return getDBOp(2).addWhereCondition("uid", "=", uid)
                .queryForObject(this);
    }

    public void deleteByUsername(String username) {
        getDBOp(3).addWhereCondition("username", "=", username).execute();
    }

}
