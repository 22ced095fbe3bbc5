/*
 * Lazily creates one process-wide object holding the application context and uses it to read and
 * write string values in a private SharedPreferences file with a fixed name. The first getInstance
 * call reads BizApp.gContext, so that must already be set. getCacheTime returns an empty string
 * for a missing key, and saveCacheTime writes synchronously through commit.
 */
package com.duowan.contents;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.BizApp;

public class CommPreference {
    /** context **/
    private Context context;
    private static CommPreference instance = null; 

    /**
     * constructor
     * @param context context
     */
    private CommPreference(Context context) {
        this.context = context;
        assert(instance == null);
    }
    
    public static synchronized CommPreference getInstance(){
        if(instance != null){
            return instance;   
        }else{
            instance = new CommPreference(BizApp.gContext.getApplicationContext());    
            return instance;    
        } 
    }
    
    private final String PREFERENCE_NAME = "com.duowan.xxx_common";

    public SharedPreferences getSharePreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
    
    public String getCacheTime(String key) {
        return getSharePreference().getString(key, "");
    }
    public void saveCacheTime(String key,String value) {
        SharedPreferences prefs = getSharePreference();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
