package com.duowan.ark.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Small list and string helpers that treat null as empty.
 */
public class FP {

    public static boolean empty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean empty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean empty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static <T> boolean empty(T[] a) {
        return a == null || a.length == 0;
    }

    public static int size(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    public static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    /**
     * A new list of the given items.
     */
    @SafeVarargs
    public static <T> List<T> toList(T... xs) {
        return xs == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(xs));
    }

    /**
     * A new list with the collection's items.
     */
    public static <T> List<T> toList(Collection<T> c) {
        return c == null ? new ArrayList<T>() : new ArrayList<T>(c);
    }

    /**
     * The first n characters (all of them when there are fewer).
     */
    public static String take(int n, String s) {
        return s.substring(0, Math.max(0, Math.min(n, s.length())));
    }

    /**
     * The string without its first n characters.
     */
    public static String drop(int n, String s) {
        return s.substring(Math.max(0, Math.min(n, s.length())));
    }

    public static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
