/*
 * Replaces "[:...]" codes in text with animated emoticons that are decoded from GIF files in the
 * assets. On the first cache miss, loadSmiles fills a static map from code to asset path by
 * reading four XML resources, gif_smile_1 through gif_smile_4. getGif decodes each GIF once, keeps
 * the decoded AnimationDrawable in a static LruCache and returns a new AnimationDrawable over the
 * same frames. matchText and getImageSpan wrap these drawables in ImageSpans set on the caller's
 * SpannableString.
 */
package com.duowan.pad.base.smile;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LruCache;

import com.duowan.pad.ui.utils.GifDrawable;
import com.duowan.pad.ui.utils.ResourceGet;
import com.yy.androidlib.util.logging.Logger;

import java.util.HashMap;

public class GifSmile {
    private static final int CACHE_SIZE = 1024 * 1024;
    private static final String DIR = "image/";
    private static final String PREFIX = "[:";
    private static final String SUFFIX = "]";

    private static final String KEY_ATTNAME = "key";
    private static final String DATA_ATTNAME = "data";
    private static final String FILENAME_ATTNAME = "path";

    /**
     * Key is the full bracketed code, for example "[:abc]", and value is a path under DIR such as
     * "gif_smile_2/abc.gif". Null until loadSmiles first runs.
     */
    private static HashMap<String, String> msSmiles;
    private static LruCache<String, AnimationDrawable> msCache = new LruCache<String, AnimationDrawable>(
            GifSmile.CACHE_SIZE);

    /**
     * Scans for a "[:" and the first "]" after it, then looks up the whole bracketed text. Example
     * "[:x][:a]" with only "[:a]" known: "[:x]" gets no span and the scan moves two chars on, then
     * "[:a]" at 4..7 gets a span covering 4 to 8. The loop stops once no further "[:" or "]" is
     * found.
     */
    public static void matchText(Context context, SpannableString spanText) {
        String text = spanText.toString();
        int start = 0;
        do {
            start = text.indexOf(PREFIX,start);
            if (start == -1) {
                break;
            }
            int end = text.indexOf(SUFFIX,start);
            if (end == -1) {
                break;
            }
            String key = text.substring(start, end + 1);
            ImageSpan span = getImageSpan(context,key,0);
            if (span != null) {
                spanText.setSpan(span,start,end+1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // Resuming at the closing bracket is enough, since that "]" cannot begin another
                // "[:".
                start = end;
            } else {
                start += PREFIX.length();
            }
        } while (true);
    }

    public static ImageSpan getImageSpan(Context context, String key, int vertAlignment) {
        AnimationDrawable gif = getGif(context,key);
        ImageSpan span;
        if (gif == null) {
            span = null;
        } else {
            // An AnimationDrawable built by copy has no bounds, so they are set to its intrinsic
            // size before ImageSpan measures it.
            gif.setBounds(0, 0, gif.getIntrinsicWidth(), gif.getIntrinsicHeight());
            gif.setOneShot(false);
            span = new ImageSpan(gif,vertAlignment);
        }
        return span;
    }

    /**
     * Returns null for a code missing from the XML map or for a GIF that fails to decode. Callers
     * always get a fresh AnimationDrawable, while the cached one stays as the frame source.
     */
    public static AnimationDrawable getGif(Context context, String name) {
        AnimationDrawable ad;
        AnimationDrawable gif = msCache.get(name);
        if (gif == null) {
            loadSmiles(context);
            String fileName = msSmiles.get(name);
            if (fileName == null) {
                ad = null;
            } else {
                // The asset path is DIR followed by the mapped path, e.g.
                // "image/gif_smile_2/abc.gif".
                gif = GifDrawable.createFromAssets(context.getResources(), DIR + fileName);
                if (gif == null) {
                    ad = null;
                } else {
                    msCache.put(name,gif);
                    ad = copy(gif);
                }
            }
        } else {
            ad = copy(gif);
        }

        return ad;
    }

    /**
     * Frame Drawable objects are added by reference, so every copy shares the cached frames and
     * keeps only its own frame list and timing.
     */
    private static AnimationDrawable copy(AnimationDrawable gif) {
        AnimationDrawable ad = new AnimationDrawable();
        int number = gif.getNumberOfFrames();
        for (int i = 0; i < number; i++) {
            Drawable d = gif.getFrame(i);
            int duration = gif.getDuration(i);
            ad.addFrame(d,duration);
        }
        return ad;
    }

    private static void loadSmiles(Context context) {
        // The map is built once. Later misses for unknown codes reuse it and do not read the XML
        // again.
        if (msSmiles == null) {
            msSmiles = new HashMap<String, String>();
            String xmlFileName;
            int i = 1;
            while (i <= 4) {
                xmlFileName = "gif_smile_" + i;
                realLoadSmiles(context,xmlFileName);
                i++;
            }
        }
    }

    /**
     * Each <data> element gives its "key" attribute as the map key, and its "path" becomes the
     * value with this XML's name as the folder. On an exception the error is logged, the rest of
     * this file is skipped, and the entries already read are kept.
     */
    private static void realLoadSmiles(Context context, String xmlFileName) {
        int id = ResourceGet.xmlIdByName(context,xmlFileName);
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(id);
            for (int type = xml.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                if (isSmileDataLocation(xml,type)) {
                    String name = xml.getAttributeValue(null, KEY_ATTNAME);
                    String fileName = xml.getAttributeValue(null, FILENAME_ATTNAME);
                    String newFileName = xmlFileName + "/" + fileName;
                    msSmiles.put(name, newFileName);
                }
            }
        } catch (Exception e) {
            Logger.error(context,"realLoadSmiles | %s | %s",xmlFileName,e);
        } finally {
            // The parser is closed in finally so that it is released even when parsing throws.
            if (xml != null) {
                xml.close();
            }
        }
    }

    private static boolean isSmileDataLocation(XmlResourceParser xml, int type) {
        return type == XmlResourceParser.START_TAG
                && xml.getName().equals(DATA_ATTNAME);
    }
}
