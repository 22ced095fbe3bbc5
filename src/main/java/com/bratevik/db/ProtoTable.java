package com.bratevik.db;

/** Table ids and column ids of the native layer's data centre, by ordinal. */
public class ProtoTable {
    public enum TABLE_ID {
        E_TBL_LOGINUINFO
    }

    /** Columns of the login user-info table. */
    public enum LOGINUINFO {
        dwUid, blobCookie, strToken
    }
}
