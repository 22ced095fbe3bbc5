package com.yy.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yy.sdk.util.Utils;

/** On a connectivity change that brings a network, has the service reconnect at once. */
public class YYReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isNetworkAvailable(context)) {
            Intent i = new Intent(context, LorlaTorService.class);
            i.setAction(LorlaTorService.ACTION_NETWORK_AVAILABLE);
            context.startService(i);
        }
    }
}
