package com.yy.sdk.call.data;

/** Whether a call carries audio alone or audio with video; the call SDK that names them is out of the build. */
public enum CallType {
}
