/*
 * Wraps a native "oauth" library: the static block loads it before any native method runs, the
 * constructor initializes native state, and finalize disposes it when the object is collected.
 */
package com.duowan.sdk.util;

import com.duowan.ark.app.BaseApp;
import com.yy.androidlib.util.sdk.LibraryLoader;

public class OAuthHelper
{
    static
    {
        LibraryLoader.load(BaseApp.gContext, "oauth", OAuthHelper.class.getClassLoader());
    }

    private long nativeHandle;

    public OAuthHelper()
    {
        initialize();
    }

    @Override
    protected void finalize() throws Throwable
    {
        dispose();
    }

    private native void initialize();
    private native void dispose();

    public native void setGenerateValue(String func, String param);

    public native String generateInfo(String text, long timeout);
}
