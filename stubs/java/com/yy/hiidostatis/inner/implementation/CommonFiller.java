/*
 * Part of the plain stand-in for the Hiido statistics SDK: adds the common device fields to a
 * report.
 */
package com.yy.hiidostatis.inner.implementation;

import android.content.Context;
import android.os.Build;

import com.yy.hiidostatis.api.StatisContent;

public class CommonFiller {

    public static void fillConcreteInfo(Context context, StatisContent content) {
        content.put("sys", "android");
        content.put("sdkver", Build.VERSION.SDK_INT);
        content.put("model", Build.MODEL);
    }
}
