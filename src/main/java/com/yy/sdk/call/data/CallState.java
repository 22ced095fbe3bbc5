package com.yy.sdk.call.data;

/** The states of a call as the app sees it; the call SDK that names them is out of the build. */
public enum CallState {
}
