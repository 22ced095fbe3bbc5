/*
 * Maps service event codes to typed SvcEvent objects, fills them from the raw bytes and passes
 * them on through the login module's sendEvent. Requests go straight to the shared ProtoMgrImpl.
 */
package com.bratevik.svc;

import com.bratevik.base.ProtoEvent;
import com.bratevik.base.ProtoReq;
import com.bratevik.login.LoginImpl;
import com.bratevik.outlet.IProtoMgr;
import com.bratevik.outlet.ISvc;
import com.bratevik.outlet.SvcEvent;
import com.bratevik.protomgr.ProtoMgrImpl;

/**
 * The service module. Its events go to the login module's watchers; the link state (4) also goes
 * to media, which prepares once the service link is up.
 */
public class SvcImpl implements ISvc {
    private final ProtoMgrImpl mProtoMgr;

    public SvcImpl(ProtoMgrImpl mgr) {
        mProtoMgr = mgr;
    }

    @Override
    public int sendRequest(ProtoReq req) {
        // A null request returns -1 and never reaches the manager.
        return req == null ? -1 : mProtoMgr.sendRequest(req);
    }

    public void onEvent(int mType, int eType, byte[] data) {
        SvcEvent.SvcBaseEvent evt;
        switch (eType) {
            case 1:
                evt = new SvcEvent.ETSvcData();
                break;
            case 4:
                evt = new SvcEvent.ETSvcChannelState();
                break;
            case 5:
                evt = new SvcEvent.ETSvcOperateRes();
                break;
            // Codes other than 1, 4 and 5 are dropped: nothing is unmarshalled or sent.
            default:
                return;
        }
        evt.unmarshall(data);
        // Media gets the raw bytes and both type codes, not the parsed object, and it gets them
        // before the watchers see the event.
        if (eType == 4) {
            IProtoMgr.instance().getMedia().onSignal2MediaEvent(mType, eType, data);
        }
        sendEvent(evt);
    }

    /**
     * Needs getLogin() to return a LoginImpl, or the cast throws.
     */
    private void sendEvent(ProtoEvent evt) {
        ((LoginImpl) mProtoMgr.getLogin()).sendEvent(evt);
    }
}
