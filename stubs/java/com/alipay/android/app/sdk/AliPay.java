/*
 * Billing stand-in for the payment app SDK that YUtils loads by name. No payment can be made here:
 * every pay request comes back as not paid (status 6001, the user left the payment).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

    public AliPay(Activity activity, Handler handler) {
    }

    /**
     * @param orderInfo the order's pay address from the gateway
     * @return the result text, "resultStatus={..};memo={..};result={..}"
     */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={Payment was not completed};result={}";
    }
}
