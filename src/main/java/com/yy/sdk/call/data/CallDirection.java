package com.yy.sdk.call.data;

/** Who placed the call; the call SDK that names the two sides is out of the build. */
public enum CallDirection {
}
