/*
 * Finds every match of Android's Patterns.WEB_URL in a text, in text order, with start inclusive
 * and end exclusive.
 */
package com.duowan.pad.Im.richtext;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A web address found in a text, with its place in the text.
 */
public class UrlInfo {

    public int start;

    public int end;

    public String content;

    private UrlInfo(int start, int end, String content) {
        this.start = start;
        this.end = end;
        this.content = content;
    }

    /**
     * Returns an empty list when nothing matches; text must not be null.
     */
    public static List<UrlInfo> parse(String text) {
        List<UrlInfo> urls = new ArrayList<UrlInfo>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            urls.add(new UrlInfo(matcher.start(), matcher.end(), matcher.group()));
        }
        return urls;
    }
}
