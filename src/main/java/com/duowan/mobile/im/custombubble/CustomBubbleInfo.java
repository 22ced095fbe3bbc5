package com.duowan.mobile.im.custombubble;

import com.duowan.mobile.utils.assoccache.CachableObject;

/**
 * 自定义气泡信息
 */
public class CustomBubbleInfo implements CachableObject {
    /**
     * 信息更新时间
     */
    public long timeMillis;

    /**
     * 气泡信息
     */
    public String bubble;
}
