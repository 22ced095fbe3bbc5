package com.bratevik.outlet;

import android.util.SparseArray;

/**
 * What the app hands to IProtoMgr.init: its own description and, optionally, the account to log
 * in with.
 */
public class SDKParam {
    public static class AppInfo {
        public byte[] appname;
        public byte[] appVer;
        public int verInt;
        public byte[] logPath;
        public long terminalType;
        public SparseArray<byte[]> type2Icon = new SparseArray<byte[]>();
    }

    public static class LoginInfo {
        public String account;
        public String passwd;
        public int loginType;
        public SparseArray<byte[]> props = new SparseArray<byte[]>();
    }
}
