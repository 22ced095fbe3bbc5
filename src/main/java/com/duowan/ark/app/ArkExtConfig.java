/*
 * Loads an optional JSON override file from external storage once, when constructed, and exposes
 * the parsed object through data(). data() stays null if the storage root or file is missing, the
 * file can't be read, or it does not parse as JSON.
 */
package com.duowan.ark.app;

import android.os.Environment;

import com.duowan.ark.util.FileUtils;
import com.duowan.ark.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 在sdcard/<common.path>/ark.config添加JSON文件，可以动态更改配置
 * 
 */
public final class ArkExtConfig {

    private JSONObject mData = null;
    public ArkExtConfig() {
        init();
    }

    public JSONObject data() {
        return mData;
    }

    private void init() {

        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard.exists()) {
            // The path joins the storage root, BaseApp.gArkConfig.common.path and ark.config, so
            // gArkConfig must already be set when this object is constructed.
            String path = sdCard.getAbsolutePath() + "/"
                    + BaseApp.gArkConfig.common.path + "/ark.config";
            File f = new File(path);
            if (f.exists() && f.canRead()) {

                String doc = FileUtils.getTxtFileContent(path);
                try {
                    mData = new JSONObject(doc);
                } catch (JSONException e) {
                    // Invalid JSON is reported through dwAssert(false), and mData stays null.
                    Utils.dwAssert(false);
                }
            }
        }
    }

}
