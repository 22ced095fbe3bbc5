/*
 * Keeps a UserInfo's portrait URLs in a SparseArray, one URL per integer type, and writes them
 * back to the extraPortraits string after every save. The string is "portrait:" followed by "type
 * url;" pairs; a string without that header is read as a single type-0 URL.
 */
package com.duowan.mobile.im.utils;

import android.util.SparseArray;

import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.utils.YLog;

/**
 * 头像类型工具类，对头像的存储形式和解析，整合进一个类（侵入UserInfo）中
 *
 */
public class PortraitUtil {
    private UserInfo mInfo = null;
    private SparseArray<String> mUrls = null;

    public PortraitUtil(UserInfo info) {
        mInfo = info;
        // extraPortraits must be non-null, and parse may rewrite it in the encoded form.
        mUrls = parse(mInfo.extraPortraits);
    }

    /**
     * 保存URL
     *
     * @param url
     * @param type
     */
    public void save(String url, int type) {
        mUrls.put(type, url);
        saveToUserInfo();
    }

    /**
     * 把传入的urls合并进已有的urls中
     *
     * @param urls
     */
    public void save(SparseArray<String> urls) {
        // Entries in urls replace existing entries of the same type.
        for (int i = urls.size(); --i >= 0;) {
            mUrls.put(urls.keyAt(i), urls.valueAt(i));
        }
        saveToUserInfo();
    }

    /**
     * 获取type=0的头像地址
     *
     * @return
     */
    public String load() {
        return mUrls.get(0);
    }

    public String load(int type) {
        YLog.debug(this, "urls size = %d, query type = %d", mUrls.size(), type);
        return mUrls.get(type);
    }

    @Override
    public String toString() {
        return toUrlString(mUrls);
    }

    SparseArray<String> parse(String url) {
        SparseArray<String> result = new SparseArray<String>();
        if (!url.startsWith(PORTRAIT_URL_HEADER)) {
            result.put(0, url);
            mInfo.extraPortraits = toUrlString(result);
        } else {
            YLog.debug(this, "protrait log = %s", url);

            StringBuffer sb = new StringBuffer(url);
            sb.delete(0, PORTRAIT_URL_HEADER.length());

            // Splits on either a space or a semicolon: "1 b.jpg;0 a.jpg;" gives [1, b.jpg, 0,
            // a.jpg], because String.split drops trailing empty parts. URLs therefore must not
            // contain either character.
            String[] strs = sb.toString().split(PORTRAIT_INDEX_SEPRATOR + "|" + PORTRAIT_URL_SEPRATOR);
            for (int i = strs.length; --i >= 0;) {
                YLog.debug(this, "parse string %d = --%s--", i, strs[i]);
            }

            for (int i = 0; i + 1 < strs.length; i++) {
                try {
                    // If the index is not a number, i does not skip the following URL, so the next
                    // token is tried as an index.
                    int index = Integer.valueOf(strs[i]);
                    String portrait = strs[++i];
                    result.put(index, portrait);
                } catch (NumberFormatException e) {
                    YLog.error(this, "parse exception on url %s", url);
                }
            }
        }
        return result;
    }

    private void saveToUserInfo() {
        mInfo.extraPortraits = toString();
    }

    public static final String PORTRAIT_URL_HEADER      = "portrait:";
    public static final String PORTRAIT_INDEX_SEPRATOR  = " ";
    public static final String PORTRAIT_URL_SEPRATOR    = ";";

    public static String toUrlString(SparseArray<String> extraUrls) {
        if (null == extraUrls) {
            return "";
        }
        StringBuffer sb = new StringBuffer(PORTRAIT_URL_HEADER);
        // Keys are written from highest to lowest, e.g. {0: a.jpg, 1: b.jpg} gives "portrait:1
        // b.jpg;0 a.jpg;".
        for (int i = extraUrls.size(); --i >= 0;) {
            sb.append(extraUrls.keyAt(i));
            sb.append(PORTRAIT_INDEX_SEPRATOR);
            sb.append(extraUrls.valueAt(i));
            sb.append(PORTRAIT_URL_SEPRATOR);
        }
        YLog.debug("TAG", "extraUrl = %s", sb.toString());
        return sb.toString();
    }
}
