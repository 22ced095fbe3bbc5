package com.duowan.mobile.utils;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds ids by a search key typed as letters, digits of a phone keypad (T9), or plain text.
 * Each sentence is indexed under its text, its pinyin (Hanzi spelled out), the initials of its
 * words and the keypad digits of both. Results are ordered by the sentences' flags, then by the
 * order they were added.
 */
public class T9SearchEngine {
    /** search mode bit: match keypad digits. */
    public static final int MATCH_T9 = 1;
    /** search mode bit: match the text, its spelling and its initials. */
    public static final int MATCH_SPELL = 2;

    private static final String KEYPAD = "22233344455566677778889999";
    private static Transliterator sToLatin;

    private static class Sentence {
        final int flags;
        final int id;
        final String text;
        final String spell;
        final String initials;

        Sentence(String text, int flags, int id) {
            this.flags = flags;
            this.id = id;
            this.text = text.toLowerCase(Locale.US);
            String latin = toLatin(text).toLowerCase(Locale.US);
            StringBuilder spell = new StringBuilder();
            StringBuilder initials = new StringBuilder();
            boolean wordStart = true;
            for (int i = 0; i < latin.length(); i++) {
                char c = latin.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    spell.append(c);
                    if (wordStart) {
                        initials.append(c);
                    }
                    wordStart = false;
                } else {
                    wordStart = true;
                }
            }
            this.spell = spell.toString();
            this.initials = initials.toString();
        }
    }

    private final List<Sentence> mSentences = new ArrayList<Sentence>();

    public synchronized void create() {
        mSentences.clear();
    }

    public synchronized void addSentence(String text, int flags, int id) {
        if (text != null) {
            mSentences.add(new Sentence(text, flags, id));
        }
    }

    public synchronized void removeAllSentences() {
        mSentences.clear();
    }

    /** The ids whose sentences match the key, each once; null for an empty key. */
    public synchronized int[] search(String key, int mode) {
        if (key == null || key.trim().length() == 0) {
            return null;
        }
        String k = key.trim().toLowerCase(Locale.US);
        List<Sentence> found = new ArrayList<Sentence>();
        for (Sentence s : mSentences) {
            if (matches(s, k, mode)) {
                int at = found.size();
                while (at > 0 && found.get(at - 1).flags > s.flags) {
                    at--;
                }
                found.add(at, s);
            }
        }
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (Sentence s : found) {
            ids.add(s.id);
        }
        int[] ret = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            ret[i++] = id;
        }
        return ret;
    }

    private static boolean matches(Sentence s, String key, int mode) {
        if ((mode & MATCH_SPELL) != 0
                && (s.text.contains(key) || s.spell.contains(key) || s.initials.startsWith(key))) {
            return true;
        }
        if ((mode & MATCH_T9) != 0 && isDigits(key)) {
            return toKeypad(s.spell).contains(key) || toKeypad(s.initials).startsWith(key);
        }
        return false;
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static String toKeypad(String letters) {
        StringBuilder sb = new StringBuilder(letters.length());
        for (int i = 0; i < letters.length(); i++) {
            char c = letters.charAt(i);
            sb.append(c >= 'a' && c <= 'z' ? KEYPAD.charAt(c - 'a') : c);
        }
        return sb.toString();
    }

    private static synchronized String toLatin(String text) {
        if (sToLatin == null) {
            sToLatin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
        }
        return sToLatin.transliterate(text);
    }

    /** The text with each Hanzi spelled in pinyin, upper case, syllables apart: "张三" gives "ZHANG SAN". */
    public static String getPinyinSortKeyOfHanziString(String text) {
        if (text == null) {
            return "";
        }
        return toLatin(text).toUpperCase(Locale.US).trim();
    }
}
