/*
 * Callback interface that reports an SQL operation's outcome as one integer code.
 */
package com.duowan.mobile.db;

public interface OnSqlOpListener {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILED = 1;
    public static final int CODE_UNKNOWN = -1;
    
    public void onDone(int code);
}
