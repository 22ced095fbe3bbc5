/*
 * Front end for the saved-accounts database. Callers pass and receive plaintext AccountInfo, and
 * each value goes through AccountCipherHelper before it reaches AccountEncryptDao or after it
 * comes back. Writes are posted as tasks for the accounts database and call an optional listener
 * with onDone(0) after the DAO call, while reads run on the calling thread. Lookups by username or
 * uid encrypt the plaintext key first and compare it with stored cipher output, so equal input
 * must encrypt to equal output.
 */
package com.duowan.mobile.model.accountdb;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountDBHelper.AccountEncryptInfo;
import com.duowan.mobile.model.accountdb.AccountDBHelper.AccountInfo;
import com.duowan.mobile.utils.CipherHelper;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AccountManager extends BaseManager {

    /**
     * Name of the single database this manager registers; createDb and getDBInfoList both key on
     * it.
     */
    private static final String ACCOUNT_NAME = "accounts";

    /**
     * Also handed to AccountDBHelper, so encryption during upgrades and decryption here agree.
     */
    private AccountCipherHelper mInfoCipher;

    private AccountManager() {
        mInfoCipher = new AccountCipherHelper();
    }

    private static final AccountManager mInstance = new AccountManager();

    public static AccountManager getInstance() {
        return mInstance;
    }

    @Override
    protected DBHelper createDb(String name) {
        // Any other name gets null.
        return StringUtils.equal(name, ACCOUNT_NAME) ? new AccountDBHelper(name, mInfoCipher) : null;
    }

    @Override
    protected List<DBInfo> getDBInfoList() {
        List<DBInfo> dbList = new ArrayList<DBInfo>();
        dbList.add(new DBInfo(ACCOUNT_NAME, true));
        return dbList;
    }

    /**
     * The DAO is a shared singleton that AccountDBHelper also points at the upgrade database, so
     * it is rebound to the accounts database on every call.
     */
    private AccountEncryptDao getDao() {
        AccountEncryptDao dao = AccountEncryptDao.getInstance();
        dao.setDatabase(getDatabase(ACCOUNT_NAME));
        return dao;
    }

    public void saveAccount(final AccountInfo account) {
        saveAccount(account, null);
    }

    /**
     * The account is encrypted inside the task, so its fields are read when the task runs rather
     * than when this is called; changes made in between are what gets saved.
     */
    public void saveAccount(final AccountInfo account, final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {

            @Override
            public void run() {
                YLog.debug(this, "save account %s", account);

                //保存前加密
                AccountEncryptInfo cipher = mInfoCipher.encryptAccountInfo(account);
                getDao().insert(cipher);
                if (listener != null) {
                    listener.onDone(0);
                }
            }
        });
    }

    public int getTotalCount() {
        return getDao().getTotalCount();
    }

    /**
     * Decrypts every stored row and returns one AccountInfo per row, in the order queryAll gives
     * them.
     */
    public List<AccountInfo> getAccounts() {
        List<AccountEncryptInfo> encryptInfos = getDao().queryAll();

        //解密用户，获取真正登录过的用户集合
        List<AccountInfo> res = new LinkedList<AccountInfo>();
        for (Iterator<AccountEncryptInfo> iterator = encryptInfos.iterator(); iterator.hasNext(); ) {
            AccountEncryptInfo accountInfo = iterator.next();
            AccountInfo info = mInfoCipher.decryptAccountInfo(accountInfo);
            res.add(info);
        }
        return res;
    }

    public void deleteAccount(String username) {
        deleteAccount(username, null);
    }

    public void deleteAccount(String username, OnSqlOpListener listener) {
        deleteAccount(username, listener, true);
    }

    /**
     * The delete matches on the encrypted username. When resetUid is true and the plaintext
     * username equals the logged-in one, LoginInfo's uid is also set to 0.
     */
    public void deleteAccount(final String username, final OnSqlOpListener listener,
                              final boolean resetUid) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {

            @Override
            public void run() {
                //需要明文用户名，转换成加密过的用户名
                String encryptUserName = mInfoCipher.encryptString(username);

                getDao().deleteByUsername(encryptUserName);

                if (resetUid) {
                    String curUsername = LoginInfo.getInstance().getUsername();
                    if (FP.eq(curUsername, username)) {
                        LoginInfo.getInstance().setUid(0);
                    }
                }
                if (listener != null) {
                    listener.onDone(0);
                }
            }
        });
    }

    public void deleteAll() {
        deleteAll(null);
    }

    public void deleteAll(final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {

            @Override
            public void run() {
                getDao().deleteAll();
                if (listener != null) {
                    listener.onDone(0);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. For example, uid 12345 is encrypted with encryptInt, that
     * string is matched against the stored uid column, and the row found is decrypted; no match
     * returns null.
     */
    public AccountInfo getAccount(int uid) {
        //需要明文的查询条件，加密
        String realUid = mInfoCipher.encryptInt(uid);
        AccountDBHelper.AccountEncryptInfo ret = getDao().getAccountInfoByUid(realUid);
        if (ret == null) {
            return null;
        }

        //返回结果需要解密
        AccountInfo res = mInfoCipher.decryptAccountInfo(ret);
        YLog.debug(this, "Account got from DB %s for uid %d", res, uid);
        return res;
    }

    public void updateAccountMobile(String username, String mobile) {
        updateAccountMobile(username, mobile, null);
    }

    public void updateAccountMobile(final String username, final String mobile,
                                    final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {

            @Override
            public void run() {

                // Both the key and the new value are encrypted, because the column holds cipher
                // output and the where clause compares against it.
                String encryptUserName = mInfoCipher.encryptString(username);
                String encryptMobile = mInfoCipher.encryptString(mobile);

                // 不修改时间戳，此接口只修改手机绑定
                getDao().updateAccountMobile(encryptUserName, encryptMobile);
                if (listener != null) {
                    listener.onDone(0);
                }
            }
        });
    }

    public void updateAccountPassword(String username, String password) {
        updateAccountPassword(username, password, null);
    }

    public void updateAccountPassword(final String username, final String password,
                                      final OnSqlOpListener listener) {
        postWriteTask(ACCOUNT_NAME, new Runnable() {

            @Override
            public void run() {
                String encryptUserName = mInfoCipher.encryptString(username);
                String encryptpwd = mInfoCipher.encryptString(password);

                getDao().updateAccountPassword(encryptUserName, encryptpwd);
                if (listener != null) {
                    listener.onDone(0);
                }
            }
        });
    }

    public void updateAccountPic(int uid, String url) {
        updateAccountPic(uid, url, null);
    }

    public void updateAccountPic(final int uid, final String url, final OnSqlOpListener listener) {
        YLog.verbose(this, "update User login image %d,%s", uid, url);

        postWriteTask(ACCOUNT_NAME, new Runnable() {

            @Override
            public void run() {
                // uid goes through encryptInt, the same way encryptAccountInfo stores it, so the
                // where clause can match.
                String encryptUid = mInfoCipher.encryptInt(uid);
                String encryptUrl = mInfoCipher.encryptString(url);

                getDao().updateAccountPic(encryptUid, encryptUrl);
                if (listener != null) {
                    listener.onDone(0);
                }
            }
        });
    }

    /**
     * Converts between the two row classes field by field: strings go through encryptString, while
     * uid and gender go through encryptInt and timeStamp through encryptLong, each producing a
     * String.
     */
    static class AccountCipherHelper extends CipherHelper {

        public AccountEncryptInfo encryptAccountInfo(AccountInfo info) {
            AccountEncryptInfo res = new AccountEncryptInfo();
            res.username = encryptString(info.username);
            res.password = encryptString(info.password);
            res.passport = encryptString(info.passport);
            res.portraitFile = encryptString(info.portraitFile);
            res.mobile = encryptString(info.mobile);

            // 需要根据uid查询，加密
            res.uid = encryptInt(info.uid);
            res.timeStamp = encryptLong(info.timeStamp);
            res.gender = encryptInt(info.gender);

            return res;
        }

        /**
         * Reverses encryptAccountInfo into a new AccountInfo; the numeric fields are decrypted
         * with 0 passed as the extra argument.
         */
        public AccountInfo decryptAccountInfo(AccountEncryptInfo info) {
            AccountInfo res = new AccountInfo();
            res.username = decryptString(info.username);
            res.password = decryptString(info.password);
            res.passport = decryptString(info.passport);
            res.portraitFile = decryptString(info.portraitFile);
            res.mobile = decryptString(info.mobile);
            res.uid = decryptInt(info.uid, 0);
            res.timeStamp = decryptLong(info.timeStamp, 0L);
            res.gender = decryptInt(info.gender, 0);
            return res;
        }
    }
}
