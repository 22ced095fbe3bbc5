/*
 * Defines the SQLite schema for saved accounts and moves older data into it when the database
 * opens at a lower version. AccountInfo holds plaintext values with typed uid, timeStamp and
 * gender. AccountEncryptInfo has the same columns, but every field is a String, and it is the
 * class registered as the object table, so stored rows hold cipher output. Upgrades from below
 * version 6 read the legacy accounts table row by row through a column-name mapping, encrypt each
 * row with the injected cipher and insert it. Upgrades from version 6 or 7 read the plaintext
 * AccountInfo table, drop it and re-insert every row encrypted.
 */
package com.duowan.mobile.model.accountdb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountDBHelper extends ObjectDBHelper {

    /**
     * Raising this triggers onUpgrade, which has one branch for oldVersion below 6 and one for 6
     * or 7.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Legacy table and column names, read only during the upgrade from below version 6.
     */
    private final static String OLD_TABLE = "accounts";
    private final static String OLD_TIMESTAMP = "timestamp";
    private final static String OLD_PORTRAITFILE = "portraitfile";
    private final static String OLD_BINDMOBILE = "bindmobile";

    /**
     * Current column names, which match the field names of both row classes; processOneRow
     * compares mapped names against these to choose which field to set.
     */
    private final static String USERNAME = "username";
    private final static String PASSPORT = "passport";
    private final static String PASSWORD = "password";
    private final static String PORTRAIT_FILE = "portraitFile";
    private final static String UID = "uid";
    private final static String MOBILE = "mobile";
    private final static String TIME_STAMP = "timeStamp";
    private final static String GENDER = "gender";

    /**
     * The same instance AccountManager uses, so rows encrypted during an upgrade decrypt correctly
     * at runtime.
     */
    private AccountManager.AccountCipherHelper mCipher;

    public AccountDBHelper(String name, AccountManager.AccountCipherHelper cipher) {
        super(name, DATABASE_VERSION);
        setObjectTableClass(AccountEncryptInfo.class);
        mCipher = cipher;
    }

    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        YLog.debug(this, "xyz account onCreate.");
    }

    /**
     * Only two ranges are handled, below 6 and 6 to 7; any other oldVersion leaves the database
     * unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            YLog.debug(this, "xyz account onUpgrade from %d to %d.", oldVersion, newVersion);
            // Creates the current tables first so the copied rows have a table to go into.
            onCreate(db);
            try {
                upgradeOrThrow(db);
                // Runs only when the copy succeeded or found no rows.
                dropOldTable(db);
            } catch (Throwable e) {
                // Any failure while copying is logged and does not stop the upgrade. The old table
                // is kept in that case, so its rows are not lost.
                onCreate(db);
                YLog.error(this, "xyz account DB error : upgrade from version %d to %d, %s",
                        oldVersion, newVersion, e);
            }
            YLog.debug(this, "xyz account DB updated from %d to %d.", oldVersion, newVersion);
        } else if (oldVersion <= 7) {
            // 版本7 - 版本8, 账号加密
            AccountDao dao = AccountDao.getInstance();
            // The shared AccountDao is pointed at the database being upgraded, and all rows are
            // read in plaintext before the table is dropped; reversing that order would lose every
            // account.
            dao.setDatabase(db);
            List<AccountInfo> list = dao.queryAll();
            try {
                // A failed drop is only logged; onCreate still runs and the rows read above are
                // still inserted.
                db.execSQL("DROP TABLE " + getAccountTableName());
            } catch (SQLException e) {
                e.printStackTrace();
                YLog.error(this, "Morgan Account onUpgrade exception: ", e.toString());
            }
            // Recreates the tables after the drop so the encrypted rows can be inserted.
            onCreate(db);

            AccountEncryptDao encryptDao = AccountEncryptDao.getInstance();
            encryptDao.setDatabase(db);
            List<AccountEncryptInfo> encryptInfos = new LinkedList<AccountEncryptInfo>();
            // Each plaintext row becomes exactly one encrypted row; an empty table yields an empty
            // list.
            for (AccountInfo accountInfo : list) {
                AccountEncryptInfo encryptInfo = mCipher.encryptAccountInfo(accountInfo);
                encryptInfos.add(encryptInfo);
            }
            encryptDao.insert(encryptInfos);
        }
    }

    /**
     * Table dropped in the 6-to-7 upgrade, named by the class's simple name "AccountInfo".
     */
    private String getAccountTableName() {
        return AccountInfo.class.getSimpleName();
    }

    /**
     * Copies every usable row of the legacy table into the encrypted table, or returns without
     * inserting when the legacy table is empty. Exceptions from the query, encryption or insert
     * propagate to onUpgrade, which then keeps the legacy table.
     */
    private void upgradeOrThrow(SQLiteDatabase db) {
        // Keys are legacy column names and values are current field names. For example, the legacy
        // column bindmobile fills mobile and timestamp fills timeStamp, while unrenamed columns
        // map to themselves.
        Map<String, String> mapping = new HashMap<String, String>(8) {
            private static final long serialVersionUID = 1L;
            {
                put(USERNAME, USERNAME);
                put(PASSWORD, PASSWORD);
                put(PASSPORT, PASSPORT);
                put(OLD_PORTRAITFILE, PORTRAIT_FILE);
                put(UID, UID);
                put(OLD_BINDMOBILE, MOBILE);
                put(OLD_TIMESTAMP, TIME_STAMP);
                put(GENDER, GENDER);
            }
        };

        // Selects all columns so processOneRow can find whichever mapped columns the legacy table
        // actually has.
        Cursor cursor = db.query(OLD_TABLE, null, null, null, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            YLog.debug(this, "xyz no old accounts");
            return;
        }

        Set<String> keys = mapping.keySet();
        ArrayList<AccountEncryptInfo> accounts = new ArrayList<AccountEncryptInfo>();
        do {
            AccountInfo row = processOneRow(keys, mapping, cursor);
            // Rows without a username are dropped, because username is the one column declared not
            // null.
            if (row == null || StringUtils.isNullOrEmpty(row.username)) {
                continue;
            }

            // 加密
            AccountEncryptInfo encryptRow = mCipher.encryptAccountInfo(row);
            accounts.add(encryptRow);
            YLog.debug(this, "xyz account parsed: %s", row);
        } while (cursor.moveToNext());
        cursor.close();

        // 数据库插入结果
        AccountEncryptDao dao = AccountEncryptDao.getInstance();
        dao.setDatabase(db);
        // All rows are inserted in one call, after the cursor is closed.
        dao.insert(accounts);
    }

    /**
     * Builds a plaintext AccountInfo from the cursor's current row and always returns a new
     * object. Columns the legacy table lacks and SQL NULL values are skipped, leaving the Java
     * default: null for strings, 0 for uid, timeStamp and gender. For example, a row whose
     * bindmobile is NULL yields mobile null.
     */
    private AccountInfo processOneRow(Set<String> keys, Map<String, String> mapping, Cursor cursor) {
        AccountInfo accountInfo = new AccountInfo();
        for (String e : keys) {
            int columnIndex = cursor.getColumnIndex(e);
            if (columnIndex == -1) {
                continue;
            }

            String fieldName = mapping.get(e);
            if (fieldName == null) {
                YLog.error(this, "xyz inner DB Error %s field mapping", e);
                continue;
            }

            if (cursor.isNull(columnIndex)) {
                continue;
            }
            // Dispatch is on the current field name, so a renamed legacy column is handled by the
            // branch for its new name.
            if (fieldName.equals(USERNAME)) {
                String valueString = cursor.getString(columnIndex);
                accountInfo.username = valueString;
            } else if (fieldName.equals(PASSWORD)) {
                String value = cursor.getString(columnIndex);
                accountInfo.password = value;
            } else if (fieldName.equals(PASSPORT)) {
                String value = cursor.getString(columnIndex);
                accountInfo.passport = value;
            } else if (fieldName.equals(PORTRAIT_FILE)) {
                String value = cursor.getString(columnIndex);
                accountInfo.portraitFile = value;
            } else if (fieldName.equals(UID)) {
                // uid and gender are read as int and timeStamp as long, matching AccountInfo's
                // typed fields.
                int uid = cursor.getInt(columnIndex);
                accountInfo.uid = uid;
            } else if (fieldName.equals(MOBILE)) {
                String value = cursor.getString(columnIndex);
                accountInfo.mobile = value;
            } else if (fieldName.equals(TIME_STAMP)) {
                long timeStamp = cursor.getLong(columnIndex);
                accountInfo.timeStamp = timeStamp;
            } else if (fieldName.equals(GENDER)) {
                int gender = cursor.getInt(columnIndex);
                accountInfo.gender = gender;
            } else {
                YLog.warn(this, "xyz unexpected field %s, %s", e, fieldName);
            }
        }
        return accountInfo;
    }

    /**
     * A failed drop is logged and otherwise ignored, which leaves the legacy table in place.
     */
    private void dropOldTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE " + OLD_TABLE);
        } catch (SQLException e) {
            YLog.error(this, "xyz upgrade account DB : failed to drop table %s", OLD_TABLE);
        }
    }

    /**
     * Stored form of an account, with the same column names as AccountInfo. Every field is a
     * String because it holds cipher output, including uid, timeStamp and gender.
     */
    @DBTable
    @SuppressWarnings("unused")
    public static class AccountEncryptInfo {

        @DBColumn(indexType = 1, isNotNull = false, isPrimary = true)
        public String passport;
        @DBColumn(indexType = {}, isNotNull = true, isPrimary = false)
        public String username;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String uid;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String password;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String portraitFile;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String mobile;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String timeStamp;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String gender;

        @Override
        public String toString() {
            return "UserName " + username + ", uid " + uid + ", mobile " + mobile;
        }

        public AccountEncryptInfo() {
        }
    }

    /**
     * Plaintext form of an account that callers work with, and the schema of the table read during
     * the 6-to-7 upgrade; passport is the primary key and username must be non-null.
     */
    @DBTable
    public static class AccountInfo {

        @DBColumn(indexType = 1, isNotNull = false, isPrimary = true)
        public String passport;
        @DBColumn(indexType = {}, isNotNull = true, isPrimary = false)
        public String username;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public int uid;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String password;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String portraitFile;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public String mobile;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public long timeStamp;
        @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
        public int gender;

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }
        @Override
        public String toString() {
            return "UserName " + username + ", uid " + uid + ", mobile " + mobile;
        }

    }

    /**
     * Values used for AccountInfo.gender.
     */
    public interface Gender {

        public static final int FEMALE = 0;
        public static final int MALE = 1;
        public static final int UNKNOWN = 2;
    }
}
