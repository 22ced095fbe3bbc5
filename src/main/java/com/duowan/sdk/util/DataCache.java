/*
 * Provides three small process-wide caches kept in static state. getCacheFile maps a URL to a path
 * in the app cache directory, named by the MD5 of the URL and keeping its extension.
 * BitmapLruCache keeps up to 20 bitmaps keyed by the URL's hash code, and ChannelListCache is a
 * string map that is created on first use.
 */
package com.duowan.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import com.duowan.ark.util.Algorithms;

import java.util.HashMap;

public final class DataCache {

    public static String getCacheFile(Context context, String url) {
        String cacheDir = context.getCacheDir().toString();
        String type = MimeTypeMap.getFileExtensionFromUrl(url);
        String urlMd5 = Algorithms.md5(url.getBytes());
        if (cacheDir == null || urlMd5 == null) {
            return null;
        }

        // For a URL ending in "b.png" the extension is "png", so the result is the cache
        // directory, a slash, the MD5 text of the URL bytes, then ".png"; when no extension is
        // found the name ends with a dot.
        return cacheDir + "/" + urlMd5 + "." + type;
    }

    public static class BitmapLruCache {

        /**
         * 最多可存入图片的个数
         */
        private final static int MAX_BITMAP_NUM = 20;

        /**
         * 图片缓存管理对象
         */
        private static LruCache<Integer, Bitmap> mBitmapLruCache = new LruCache<Integer, Bitmap>(MAX_BITMAP_NUM);

        /**
         * 添加到图片缓存
         */
        public static synchronized void addBitmap(String url, Bitmap bitmap) {
            // A bitmap is stored only when its key is absent, so a second add for the same URL
            // keeps the first one; storing a 21st entry evicts the least recently used one.
            if (getBitmap(url) == null) {
                mBitmapLruCache.put(url.hashCode(), bitmap);
            }
        }

        /**
         * 获取图片
         */
        public static Bitmap getBitmap(String url) {
            return mBitmapLruCache.get(url.hashCode());
        }

        /**
         * 获取图片
         */
        public static Bitmap getBitmap(int url) {
            return mBitmapLruCache.get(url);
        }
    }

    public static class ChannelListCache {

        /**
         * Null until the first addData and set back to null by clear(), so getValue returns null
         * for every key in both states.
         */
        private static HashMap<String, String> mDataMap = null;

        public static synchronized void addData(String key, String obj) {
            if (mDataMap == null) {
                mDataMap = new HashMap<String, String>();
            }

            mDataMap.put(key, obj);
        }

        /**
         * 获取缓存的数据
         */
        public static synchronized String getValue(String key) {
            return mDataMap == null ? null : mDataMap.get(key);
        }

        public static synchronized void clear() {
            if (mDataMap != null) {
                mDataMap.clear();
                mDataMap = null;
            }
        }
    }
}
