/*
 * Builds service-module requests. Both kinds report module type 4 through the shared base and
 * differ only in reqType; both marshall into the same layout, a 32-bit count followed by each
 * service type as a little-endian 32-bit int.
 */
package com.bratevik.outlet;

import com.bratevik.base.ProtoReq;

/**
 * Requests of the service module (module type 4): subscribing to and cancelling service types.
 */
public class SvcRequest {
    public static class ReqType {
        public final static int SVC_SUBSCRIBE_REQ = 1;
        public final static int SVC_CANCEL_SUBSCRIBE_REQ = 2;
    }

    public static class SvcBaseReq extends ProtoReq {
        @Override
        public int modType() {
            return 4;
        }
    }

    public static class SvcSubscribeReq extends SvcBaseReq {
        private final int[] mSvcTypes;

        public SvcSubscribeReq(int[] svcTypes) {
            mSvcTypes = svcTypes;
        }

        @Override
        public int reqType() {
            return ReqType.SVC_SUBSCRIBE_REQ;
        }

        /**
         * Pushes onto this request's own buffer before copying it out; e.g. {3, 7} gives 12 bytes
         * (2, 3, 7), and a null array gives just a zero count.
         */
        @Override
        public byte[] marshall() {
            pushIntArray(mSvcTypes);
            return super.marshall();
        }
    }

    public static class SvcCancelSubscribeReq extends SvcBaseReq {
        private final int[] mSvcTypes;

        public SvcCancelSubscribeReq(int[] svcTypes) {
            mSvcTypes = svcTypes;
        }

        @Override
        public int reqType() {
            return ReqType.SVC_CANCEL_SUBSCRIBE_REQ;
        }

        @Override
        public byte[] marshall() {
            pushIntArray(mSvcTypes);
            return super.marshall();
        }
    }
}
