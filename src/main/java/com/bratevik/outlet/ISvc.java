package com.bratevik.outlet;

import com.bratevik.base.ProtoReq;

/**
 * The service module.
 */
public interface ISvc {
    int sendRequest(ProtoReq req);
}
