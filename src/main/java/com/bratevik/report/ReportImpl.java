package com.bratevik.report;

import com.bratevik.base.ProtoEvent;
import com.bratevik.login.LoginImpl;
import com.bratevik.outlet.ReportEvent;
import com.bratevik.protomgr.ProtoMgrImpl;

/**
 * The report module. Its events go to the same watchers as the login module's, which tell the
 * modules apart by modType.
 */
public class ReportImpl implements IReport {
    private final ProtoMgrImpl mProtoMgr;
    private final ReportEventHandler mEvtHandler;

    public ReportImpl(ProtoMgrImpl mgr) {
        mProtoMgr = mgr;
        mEvtHandler = new ReportEventHandler(this);
    }

    public void onEvent(int mType, int eType, byte[] data) {
        mEvtHandler.onEvent(eType, data);
    }

    public void sendEvent(ProtoEvent evt) {
        ((LoginImpl) mProtoMgr.getLogin()).sendEvent(evt);
    }

    @Override
    public void notifyUserActiveStats(Boolean isAnonymous) {
        ReportEvent.ETReportUserActiveStats evt = new ReportEvent.ETReportUserActiveStats();
        evt.isAnonymous = isAnonymous != null && isAnonymous;
        sendEvent(evt);
    }
}
