/*
 * Holds app-wide dependency properties; network availability is created with true.
 */
package com.duowan.ark.def;

import com.duowan.ark.bind.DependencyProperty;

public class Properties {
    //该属性描述网络是否可用
    public static DependencyProperty<Boolean> networkAvaliable = new DependencyProperty<Boolean>(true);
}
