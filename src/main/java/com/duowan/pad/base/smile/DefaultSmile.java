/*
 * Reads the key-to-file map from the "smile" xml resource once, on first use, in document order.
 * Each bitmap is decoded from assets on its first request and then cached by key. matchText scans
 * a text for "/{"…"}" and puts an ImageSpan over each known key. loadSmiles is synchronized; the
 * bitmap cache is not.
 */
package com.duowan.pad.base.smile;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.duowan.pad.ui.utils.ResourceGet;
import com.yy.androidlib.util.logging.Logger;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The still smileys, written "/{tag}" in a text. xml/smile lists them as
 * <data key="/{tag}" path="file"/>, the images are assets under smile/.
 */
public class DefaultSmile {
    private static final String DIR = "smile/";
    private static final String PREFIX = "/{";
    private static final String SUFFIX = "}";

    private static final String KEY_ATTNAME = "key";
    private static final String DATA_ATTNAME = "data";
    private static final String FILENAME_ATTNAME = "path";

    /**
     * A LinkedHashMap keeps the xml order, so getAllKeys lists smileys in file order.
     */
    private static LinkedHashMap<String, String> msSmiles;
    /**
     * Only successful decodes are cached, so a key whose file fails to load is tried again on each
     * call.
     */
    private static Map<String, Bitmap> msCache = new HashMap<String, Bitmap>();

    public static Collection<String> getAllKeys(Context context) {
        loadSmiles(context);
        return msSmiles.keySet();
    }

    public static Bitmap getSmile(Context context, String key) {
        Bitmap smile = msCache.get(key);
        if (smile == null) {
            loadSmiles(context);
            String fileName = msSmiles.get(key);
            if (fileName != null) {
                try {
                    // The path attribute is relative to smile/: path "a.png" opens asset
                    // "smile/a.png".
                    InputStream in = context.getAssets().open(DIR + fileName);
                    smile = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    // On failure the error is logged and null is returned.
                    Logger.error(context, "getSmile | %s | %s", key, e);
                }
                if (smile != null) {
                    msCache.put(key, smile);
                }
            }
        }
        return smile;
    }

    /**
     * Null when key names no smiley.
     */
    public static ImageSpan getImageSpan(Context context, String key, int vertAlignment) {
        Bitmap smile = getSmile(context, key);
        return smile == null ? null : new ImageSpan(context, smile, vertAlignment);
    }

    /**
     * The key as text, shown as its smiley.
     */
    public static SpannableString getSpannableString(Context context, String key) {
        SpannableString ss = new SpannableString(key);
        // Alignment 0 is ImageSpan.ALIGN_BOTTOM.
        ImageSpan span = getImageSpan(context, key, 0);
        if (span != null) {
            ss.setSpan(span, 0, key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Shows each smiley key of spanText as its image and returns how many were found.
     */
    public static int matchText(Context context, SpannableString spanText) {
        String text = spanText.toString();
        int count = 0;
        int start = 0;
        while (true) {
            // A candidate key runs from "/{" to the first "}" after it, inclusive. An unknown
            // candidate is skipped by moving past its "/{" only, so in "/{x/{a}" the scan goes on
            // to find "/{a}".
            start = text.indexOf(PREFIX, start);
            if (start == -1) {
                break;
            }
            // A "/{" with no closing "}" after it ends the scan.
            int end = text.indexOf(SUFFIX, start + PREFIX.length());
            if (end == -1) {
                break;
            }
            ImageSpan span = getImageSpan(context, text.substring(start, end + 1), 0);
            if (span != null) {
                spanText.setSpan(span, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ++count;
                start = end + 1;
            } else {
                start += PREFIX.length();
            }
        }
        return count;
    }

    private static synchronized void loadSmiles(Context context) {
        // The map is built once. If reading fails, the partial or empty map is kept and not read
        // again.
        if (msSmiles != null) {
            return;
        }
        msSmiles = new LinkedHashMap<String, String>();
        int id = ResourceGet.xmlIdByName(context, "smile");
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(id);
            for (int type = xml.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                // Only <data> elements are read, with key and path taken without a namespace. A
                // missing attribute stores null.
                if (type == XmlResourceParser.START_TAG && xml.getName().equals(DATA_ATTNAME)) {
                    msSmiles.put(xml.getAttributeValue(null, KEY_ATTNAME), xml.getAttributeValue(null, FILENAME_ATTNAME));
                }
            }
        } catch (Exception e) {
            Logger.error(context, "loadSmiles | %s", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }
}
