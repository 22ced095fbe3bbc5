package com.dw.android.itna;

import android.content.Context;
import android.util.Log;

public class DwItna {

    private static boolean mLoaded = false;

    static {
        try {
            System.loadLibrary("androiditna");
            mLoaded = true;
        } catch (UnsatisfiedLinkError e) {
        	mLoaded = false;
            Log.e("ipl", "load itna fail, " + e);
            e.printStackTrace();
        }
    }

    private native static byte[] JavaItnaExec(Context context, byte[] applycode);

    public synchronized static byte[] exec(Context context, byte[] applycode)  {
    	if(!mLoaded) {
    		// Not loaded yields an empty array instead of a link error.
    		return new byte[]{};
    	}
    	byte[] res = JavaItnaExec(context, applycode);
        Log.i("ipl", "execute success");
        return res;
    }
    
    /**
     * The answer written into out, cut to its length; returns the number of bytes written.
     * maxVersion is the highest version the requester accepts, which the one library here meets.
     */
    public static int exec(Context context, int maxVersion, byte[] applycode, byte[] out) {
        byte[] res = exec(context, applycode);
        int n = Math.min(res == null ? 0 : res.length, out.length);
        if (n > 0) {
            System.arraycopy(res, 0, out, 0, n);
        }
        return n;
    }

    public static  boolean init(String soPath) { 
    	try {
    		System.load(soPath);
    		mLoaded = true;
    	} catch(Exception | UnsatisfiedLinkError e) {
    		// A failed load clears the flag even if the static block succeeded, so exec then
    		// returns empty arrays.
    		mLoaded = false;
    		return false;
    	}
    	return true;
    }
}
