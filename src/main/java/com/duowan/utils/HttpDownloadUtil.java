/*
 * Thin wrapper over HttpDownloader. One call fetches a URL as text; the other streams it into a
 * file and turns the outcome into a status code.
 */
package com.duowan.utils;

import android.content.Context;

import com.duowan.BizApp;
import com.duowan.ark.util.FileUtils;
import com.duowan.ark.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HttpDownloadUtil {
    private final HttpDownloader mDownloader = new HttpDownloader();

    public String downloadUrl(String url) {
        return mDownloader.downloadText(url);
    }

    public int getHttpResult(){
        return mDownloader.getHttpResult();
    }

    //return http result code.
    public int downloadUrl(String url, String path) {
        // Returns 200 when the saved file is non-empty and 0 when it is empty. On any exception it
        // deletes the partial file and returns 500.
        int ret = 0;
        // Creates the parent directory first; a path with no '/' makes substring throw before the
        // try block.
        FileUtils.createDir(path.substring(0, path.lastIndexOf("/")), true);
        File file = new File(path);
        FileOutputStream fileOutputStream = null;
        try {
            // A file directly in the app's files directory is opened through openFileOutput, which
            // takes a bare name, so only the file name is passed.
            if(BizApp.gContext.getFilesDir().getPath().equals(file.getParent())){
                fileOutputStream = BizApp.gContext.openFileOutput(FileUtils.getFileName(path), Context.MODE_PRIVATE);
            } else {
                fileOutputStream = new FileOutputStream(file);
            }
            L.debug(this, "HttpDownloadUtilDebug: start [" + url + "]");
            mDownloader.download(url, fileOutputStream);
            long length = file.length();
            L.debug(this, "HttpDownloadUtilDebug: succ [" + url + "]. " + length + " bytes saved to file:" + path);
            if (length != 0) {
                ret = 200;
            }
        } catch (Exception e) {
            ret = 500;
            L.error(this, "HttpDownloadUtilDebug: failed [" + url + "]. error: " + e.toString());
            file.delete();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }
}
