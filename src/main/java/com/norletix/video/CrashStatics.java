package com.norletix.video;

import com.duowan.mobile.utils.YLog;

/**
 * Keeps the state a media crash report needs: whether the libraries were loaded and with which
 * result, whether the access point login and the prepare happened, and the last native crash.
 */
public class CrashStatics {
    public static class StatWrapper {
        private final MediaVideoImp mMediaVideo;
        private boolean mHasLoadLibrary;
        private int mLoadLibraryResult = -1;
        private boolean mApLogin;
        private boolean mHasDoPrepare;
        private String mLastCrash;

        public StatWrapper(MediaVideoImp mediaVideo) {
            mMediaVideo = mediaVideo;
        }

        public void setHasLoadLibrary(boolean loaded) {
            mHasLoadLibrary = loaded;
        }

        public void onLoadLibraryResult(int result) {
            mLoadLibraryResult = result;
            YLog.info(this, "[call] load library result %d", result);
        }

        public void onApLogin(boolean success) {
            mApLogin = success;
        }

        public void setHasDoPrepare(boolean prepared) {
            mHasDoPrepare = prepared;
        }

        public void handleNetCrash(String msg) {
            mLastCrash = msg;
            YLog.error(this, "[call] media crash " + msg + ", load library result " + mLoadLibraryResult
                    + ", ap login " + mApLogin + ", prepared " + mHasDoPrepare);
        }
    }
}
