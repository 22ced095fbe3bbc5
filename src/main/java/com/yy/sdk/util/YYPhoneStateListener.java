package com.yy.sdk.util;

import android.telephony.PhoneStateListener;

/** Logs the system phone's call state changes in the service. */
public class YYPhoneStateListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.i("lorlator-svc", "system call state changes:" + state);
        super.onCallStateChanged(state, incomingNumber);
    }
}
