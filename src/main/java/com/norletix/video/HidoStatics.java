package com.norletix.video;

import android.content.Context;

/**
 * Holds the application context that media statistics are reported with.
 */
public class HidoStatics {
    private Context mContext;

    public void HidoStatisInit(Context context) {
        mContext = context;
    }
}
