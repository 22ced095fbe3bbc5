/*
 * Holds build constants: version name, its packed numeric code, a debug switch and a tag chosen
 * from it.
 */
package com.lorlator.mobile.audio;

public class LorlaTorVersion {
    public static final String VERSION = "1.1.0";
    /**
     * One byte per version part: 1 * 65536 + 1 * 256 + 0 gives 65792 for "1.1.0".
     */
    public static final int VERSION_CODE = 1 * 0x10000 + 1 * 0x100 + 0x00;
    public static final boolean DEBUG = true;
    public static final String TAG = (DEBUG ? "dev" : "release");
}
