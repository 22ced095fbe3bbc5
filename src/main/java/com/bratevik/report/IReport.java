package com.bratevik.report;

/**
 * The report module, as the app sees it through IProtoMgr.
 */
public interface IReport {
    void notifyUserActiveStats(Boolean isAnonymous);
}
