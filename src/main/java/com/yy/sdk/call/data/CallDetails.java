/*
 * Holds how a call ended: the cause starts as UNKNOWN, and mCallFail starts as an empty CallFail
 * with code 0 and no description. toString prints all three for logs.
 */
package com.yy.sdk.call.data;

/** How a call ended, with the failure code and its description. */
public class CallDetails {
    public enum CallEndCause {
        UNKNOWN, HUNG_UP, CANCELED, DENIED, BUSY, NO_ANSWER, FAILURE
    }

    public static class CallFail {
        public int mFailCode;
        public String mFailDesc;
    }

    public CallEndCause mCallEndCause = CallEndCause.UNKNOWN;
    public CallFail mCallFail = new CallFail();

    @Override
    public String toString() {
        return "CallDetails endCause=" + mCallEndCause + " failCode=" + mCallFail.mFailCode
                + " failDesc=" + mCallFail.mFailDesc;
    }
}
