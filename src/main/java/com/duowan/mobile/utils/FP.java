/*
 * Null-tolerant helpers for collections, arrays, sparse arrays and strings: emptiness and size
 * checks, conversions into new ArrayLists, list slicing and building, and the nested M class for
 * maps. Counts passed to take and drop are clamped with limit, so out-of-range values give shorter
 * results instead of exceptions. No state is kept; each call stands alone.
 */
package com.duowan.mobile.utils;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Small list, map and string helpers in a functional style. A null collection counts as empty;
 * functions that build a new list return a new one and leave their arguments alone.
 */
public final class FP {
    private FP() {
    }

    public interface UnaryFunc<R, A> {
        R apply(A x);
    }

    public interface BinaryFunc<R, A, B> {
        R apply(A x, B y);
    }

    /** Map helpers. */
    public static final class M {
        private M() {
        }

        /**
         * Copies the values into a new list, so changing the result never touches the map.
         */
        public static <K, V> List<V> values(Map<K, V> m) {
            return m == null ? new ArrayList<V>() : new ArrayList<V>(m.values());
        }

        public static <V> List<V> values(SparseArray<V> m) {
            List<V> ret = new ArrayList<V>();
            // Testing m != null inside the loop condition turns a null array into an empty list,
            // and valueAt walks the indexes in ascending key order.
            for (int i = 0; m != null && i < m.size(); i++) {
                ret.add(m.valueAt(i));
            }
            return ret;
        }

        /**
         * The pairs follow the map's own iteration order, which a HashMap does not fix.
         */
        public static <K, V> List<Pair<K, V>> toList(Map<K, V> m) {
            List<Pair<K, V>> ret = new ArrayList<Pair<K, V>>();
            if (m != null) {
                for (Map.Entry<K, V> e : m.entrySet()) {
                    ret.add(Pair.create(e.getKey(), e.getValue()));
                }
            }
            return ret;
        }
    }

    // ---- empty, size, length
    public static boolean empty(Collection<?> xs) {
        return xs == null || xs.isEmpty();
    }

    public static boolean empty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean empty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static <T> boolean empty(T[] xs) {
        return xs == null || xs.length == 0;
    }

    public static boolean empty(int[] xs) {
        return xs == null || xs.length == 0;
    }

    public static boolean empty(long[] xs) {
        return xs == null || xs.length == 0;
    }

    public static boolean empty(byte[] xs) {
        return xs == null || xs.length == 0;
    }

    public static boolean empty(SparseIntArray xs) {
        return xs == null || xs.size() == 0;
    }

    public static boolean empty(SparseArray<?> xs) {
        return xs == null || xs.size() == 0;
    }

    public static int size(Collection<?> xs) {
        return xs == null ? 0 : xs.size();
    }

    public static int size(Map<?, ?> m) {
        return m == null ? 0 : m.size();
    }

    public static int size(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    public static <T> int size(T[] xs) {
        return xs == null ? 0 : xs.length;
    }

    public static int size(int[] xs) {
        return xs == null ? 0 : xs.length;
    }

    /**
     * Each length overload returns the same value as size; the long[] and byte[] ones compute it
     * inline because there is no size overload for those types.
     */
    public static int length(Collection<?> xs) {
        return size(xs);
    }

    public static int length(Map<?, ?> m) {
        return size(m);
    }

    public static int length(CharSequence s) {
        return size(s);
    }

    public static <T> int length(T[] xs) {
        return size(xs);
    }

    public static int length(int[] xs) {
        return size(xs);
    }

    public static int length(long[] xs) {
        return xs == null ? 0 : xs.length;
    }

    public static int length(byte[] xs) {
        return xs == null ? 0 : xs.length;
    }

    // ---- equality, ordering
    public static boolean eq(Object a, Object b) {
        // null equals only null; otherwise a's equals decides, so eq(a, b) can differ from eq(b,
        // a) when equals is not symmetric.
        return a == null ? b == null : a.equals(b);
    }

    public static int ord(boolean b) {
        return b ? 1 : 0;
    }

    public static int limit(int x, int min, int max) {
        // Clamps x into [min, max]: limit(-2, 0, 4) is 0 and limit(9, 0, 4) is 4. When min > max
        // the result is min, so limit(5, 3, 1) is 3.
        return Math.max(min, Math.min(max, x));
    }

    // ---- conversions
    @SafeVarargs
    public static <T> List<T> toList(T... xs) {
        // Arrays.asList is fixed-size and backed by the array, so copying it into an ArrayList
        // gives a growable list separate from xs.
        return xs == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(xs));
    }

    public static <T> List<T> toList(Collection<? extends T> xs) {
        return xs == null ? new ArrayList<T>() : new ArrayList<T>(xs);
    }

    public static List<Integer> toList(int[] xs) {
        // Boxes each element; a null array gives an empty list.
        List<Integer> ret = new ArrayList<Integer>();
        if (xs != null) {
            for (int x : xs) {
                ret.add(x);
            }
        }
        return ret;
    }

    public static List<Long> toList(long[] xs) {
        List<Long> ret = new ArrayList<Long>();
        if (xs != null) {
            for (long x : xs) {
                ret.add(x);
            }
        }
        return ret;
    }

    public static List<Integer> toList(int x) {
        return toList(new int[]{x});
    }

    public static List<Long> toList(long x) {
        return toList(new long[]{x});
    }

    public static int[] toArray(Collection<Integer> xs) {
        // The array is sized with size(xs), and null elements become 0, so [1, null, 3] gives {1,
        // 0, 3}.
        int[] ret = new int[size(xs)];
        if (xs != null) {
            int i = 0;
            for (Integer x : xs) {
                ret[i++] = x == null ? 0 : x;
            }
        }
        return ret;
    }

    // ---- lists
    public static <T> T head(List<T> xs) {
        return empty(xs) ? null : xs.get(0);
    }

    public static <T> T first(List<T> xs) {
        return head(xs);
    }

    public static <T> T second(List<T> xs) {
        // Needs at least two elements; with fewer it returns null rather than throwing.
        return size(xs) < 2 ? null : xs.get(1);
    }

    public static <T> T last(List<T> xs) {
        return empty(xs) ? null : xs.get(xs.size() - 1);
    }

    /** All but the head, as a new list; null for an empty list. */
    public static <T> LinkedList<T> tail(List<T> xs) {
        // Only an empty or null list gives null; a one-element list gives an empty LinkedList, so
        // [a] yields [].
        return empty(xs) ? null : new LinkedList<T>(xs.subList(1, xs.size()));
    }

    /** A new list of x followed by xs. */
    public static <T> LinkedList<T> cons(T x, List<T> xs) {
        // Copies xs before addFirst, so the caller's list is unchanged; a null xs gives [x].
        LinkedList<T> ret = xs == null ? new LinkedList<T>() : new LinkedList<T>(xs);
        ret.addFirst(x);
        return ret;
    }

    /** A new list of xs followed by x. */
    public static <T> List<T> add(List<T> xs, T x) {
        List<T> ret = xs == null ? new ArrayList<T>() : new ArrayList<T>(xs);
        ret.add(x);
        return ret;
    }

    public static <T> List<T> concat(List<T> xs, List<? extends T> ys) {
        // A null on either side counts as empty, so concat(null, null) is a new empty list.
        List<T> ret = xs == null ? new ArrayList<T>() : new ArrayList<T>(xs);
        if (ys != null) {
            ret.addAll(ys);
        }
        return ret;
    }

    public static <T> List<T> take(int n, List<T> xs) {
        if (xs == null) {
            return new ArrayList<T>();
        }
        // n is clamped to [0, size]: take(5, [a, b]) gives [a, b] and take(-1, [a, b]) gives [].
        return new ArrayList<T>(xs.subList(0, limit(n, 0, xs.size())));
    }

    public static <T> List<T> drop(int n, List<T> xs) {
        if (xs == null) {
            return new ArrayList<T>();
        }
        // The start is clamped the same way: drop(1, [a, b, c]) gives [b, c] and drop(9, [a, b,
        // c]) gives [].
        return new ArrayList<T>(xs.subList(limit(n, 0, xs.size()), xs.size()));
    }

    public static String take(int n, String s) {
        // A null string gives "" rather than null, and take(3, "ab") is "ab".
        return s == null ? "" : s.substring(0, limit(n, 0, s.length()));
    }

    public static String drop(int n, String s) {
        return s == null ? "" : s.substring(limit(n, 0, s.length()));
    }

    /** The first n entries in the map's iteration order. */
    public static <K, V> Map<K, V> take(int n, Map<K, V> m) {
        // A LinkedHashMap keeps the source order in the result.
        Map<K, V> ret = new LinkedHashMap<K, V>();
        if (m != null) {
            for (Map.Entry<K, V> e : m.entrySet()) {
                // Checked before each put, so n <= 0 stops at once and yields an empty map.
                if (ret.size() >= n) {
                    break;
                }
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    public static <T> List<T> sort(Comparator<? super T> cmp, List<T> xs) {
        // Sorts a copy, leaving xs unchanged; Collections.sort is stable, and a null comparator
        // means natural order.
        List<T> ret = toList(xs);
        Collections.sort(ret, cmp);
        return ret;
    }

    /** Without repeats, in the order of first appearance. */
    public static <T> List<T> nub(List<T> xs) {
        // Duplicates are found with equals and hashCode; the LinkedHashSet keeps each value where
        // it first appeared, so [b, a, b] gives [b, a].
        return xs == null ? new ArrayList<T>() : new ArrayList<T>(new LinkedHashSet<T>(xs));
    }

    public static <A, B> List<Pair<A, B>> zip(List<A> xs, List<B> ys) {
        List<Pair<A, B>> ret = new ArrayList<Pair<A, B>>();
        // Stops at the shorter list, and a null list counts as size 0, so get is never called on
        // it.
        int n = Math.min(size(xs), size(ys));
        for (int i = 0; i < n; i++) {
            ret.add(Pair.create(xs.get(i), ys.get(i)));
        }
        return ret;
    }

    public static <T> void swap(List<T> xs, int i, int j) {
        // Unlike the rest of this class, this changes xs in place, and it throws for an index
        // outside the list.
        Collections.swap(xs, i, j);
    }

    /** n values, each made by a call of f. */
    public static <T> List<T> replicate(int n, Callable<T> f) {
        // Math.max keeps a negative n from reaching the ArrayList constructor, which would throw;
        // the loop then runs zero times.
        List<T> ret = new ArrayList<T>(Math.max(n, 0));
        try {
            for (int i = 0; i < n; i++) {
                ret.add(f.call());
            }
        } catch (Exception e) {
            // The first exception from f ends the loop and is rethrown wrapped, so no partial list
            // comes back.
            throw new RuntimeException(e);
        }
        return ret;
    }

    /** The value itself. */
    public static <T> T ref(T x) {
        return x;
    }
}
