/*
 * Keeps one shared copy of the logged-in user's uid, cookie and token. load() fills them from the
 * single row of the login-info table in database 0. The getters return whatever the latest load()
 * read, or the constructor defaults (0, null, null, -1) before any load.
 */
package com.bratevik.login;

import com.bratevik.db.DCHelper;
import com.bratevik.db.IDatabase;
import com.bratevik.db.IRow;
import com.bratevik.db.ProtoTable;

public class LoginData
{
    private int mUid;
    private byte[] mCookie;
    private String mToken;
    private int mCookieVer;
    private static final int mKey = 1;
    private static LoginData instance = null;
    /**
     * The table index is the enum position of E_TBL_LOGINUINFO, so reordering that enum changes
     * which table is read.
     */
    private static final int mTableId = ProtoTable.TABLE_ID.E_TBL_LOGINUINFO.ordinal();

    private LoginData()
    {
        mUid = 0;
        mCookie = null;
        mToken = null;
        mCookieVer = -1;
    }

    public static LoginData getInstance()
    {
        if (instance == null)
        {
            instance = new LoginData();
        }

        return instance;
    }

    public void load()
    {
        synchronized (this)
        {
            IDatabase db = DCHelper.openOrCreateDatabase(0);
            // Only the row under key mKey (1) is used, and each column index is the ordinal of the
            // matching LOGINUINFO constant.
            IRow row = db.getTable(mTableId).getRow(mKey);
            mUid = row.getInt32(ProtoTable.LOGINUINFO.dwUid.ordinal());
            mCookie = row.getBlob(ProtoTable.LOGINUINFO.blobCookie.ordinal());
            mToken = row.getString(ProtoTable.LOGINUINFO.strToken.ordinal());
        }

    }

    public int getUid()
    {
        return mUid;
    }

    public byte[] getCookie()
    {
        return mCookie;
    }

    public String getToken()
    {
        return mToken;
    }

    public int getCookieVer()
    {
        return mCookieVer;
    }
}
