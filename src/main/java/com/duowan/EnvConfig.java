/*
 * Holds process-wide configuration strings in static fields and loads the native "oauth" library
 * with this class's class loader.
 */
package com.duowan;

import com.duowan.ark.app.BaseApp;
import com.duowan.ark.util.Utils;
import com.yy.androidlib.util.sdk.LibraryLoader;

public class EnvConfig {
    public static String sServerAddress = "";
    public static String sFromToken;
    public static String sLogTag;
    public static String sExternalDataFolderName;
    public static String sAndroidVersion = "proxy_proto_4_1";

    static public final void InitJni() {
        try {
            LibraryLoader.load(BaseApp.gContext, "oauth", EnvConfig.class.getClassLoader());
        } catch (UnsatisfiedLinkError error) {
            // A link failure is caught here and passed to the assertion helper, so the
            // UnsatisfiedLinkError itself does not leave this method.
            Utils.dwAssert(false);
        }
    }
}
