/*
 * Gives fixed relative directory names for the IM SDK's portrait, image and voice files.
 */
package com.duowan.mobile.im.utils;

/**
 * im sdk 的路径配置.
 */
public class ImSdkConfig {
    
    public static String portraitDir() {
        return "portrait";
    }
    
    public static String imageFileDir() {
        return "image";
    }
    
    public static String voiceFileDir() {
        return "voice";
    }

}
