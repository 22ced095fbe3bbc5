/*
 * Part of the plain stand-in for the Hiido statistics SDK: the app tells it the current uid.
 */
package com.yy.hiidostatis.api;

public interface OnStatisListener {
    long getCurrentUid();
}
