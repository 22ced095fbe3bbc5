package com.bratevik.base;

/**
 * What the native protocol layer calls back: events, and the tokens and caches it keeps on the
 * Java side.
 */
public interface IYYAPICallback {
    void onEvent(int modType, int eventType, byte[] data);

    byte[] getToken();

    byte[] getAntiRes(byte[] antiCode);

    void synServerTime(int timeStamp);

    void cacheLbsIp(int appId, byte[] data);

    byte[] getLbsIp(int appId);

    void cacheDynDefLbs(byte[] data);

    byte[] getDynDefLbs();

    void cacheCliConfig(byte[] cliConfig);

    byte[] getCliConfig();
}
