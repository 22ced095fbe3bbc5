/*
 * Static helpers: soft assertions that log instead of throwing, a reflective method lookup with a
 * boxing-aware fallback, device and build queries, whole-stream reads of resources and assets, and
 * hex digests. `getMethod` first tries an exact `getDeclaredMethod` up the superclass chain, then
 * scans declared methods using `accepts` and `box`. `readRawRes`, `readAssets` and `fileMd5` share
 * `readBytes`. `md5`, `sha1`, `fileMd5` and `Algorithms.md5` share `digest`.
 */
package com.duowan.ark.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class Utils {

    /**
     * A failed assertion is logged with its stack trace; the caller goes on.
     */
    public static void dwAssert(boolean condition) {
        if (!condition) {
            L.error("dwAssert", new AssertionError("assertion failed"));
        }
    }

    public static void assertInMainThread(String what) {
        // The check compares loopers, so a background thread without a looper also fails it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            L.error("dwAssert", new AssertionError(what + " is not in the main thread"));
        }
    }

    /**
     * The method of the object's class (public, or declared by it or a superclass) with the given
     * name and parameter types; a method whose parameters accept those types, boxed or primitive,
     * is taken when no exact one exists. Null when there is none.
     */
    public static Method getMethod(Object obj, String name, Class<?>... paramTypes) {
        if (obj == null || name == null) {
            return null;
        }
        // A null varargs array is treated as no parameters, so passing `(Class[]) null` finds a
        // no-argument method.
        Class<?>[] types = paramTypes == null ? new Class<?>[0] : paramTypes;
        // First pass: exact parameter types, starting at the runtime class, so an override is
        // found before the method it overrides.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                // `setAccessible` lets private and protected methods be invoked through the
                // returned `Method`.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        // Second pass: takes the first method with the name whose parameters accept the types
        // after boxing. For example, `Integer.class` matches `m(int)` or `m(Number)`. Within one
        // class, the order of `getDeclaredMethods` is not specified, so several candidates may
        // resolve either way.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), types)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        // Reached only when both passes find nothing.
        L.error("Utils", "no method %s in %s", name, obj.getClass().getName());
        return null;
    }

    private static boolean accepts(Class<?>[] params, Class<?>[] types) {
        if (params.length != types.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            // Both sides are boxed, so `int` and `Integer` match. `isAssignableFrom` also lets a
            // parameter accept a subtype, so an `Object` parameter accepts `String`, while an
            // `int` parameter rejects `Long`.
            if (!box(params[i]).isAssignableFrom(box(types[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        // `void` is the only primitive left at this point.
        return Void.class;
    }

    public static boolean isDebugMode(Context context) {
        // This flag follows the manifest's `debuggable` attribute.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The device id, or the Android id when the phone service gives none or may not be asked.
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // `getDeviceId` may throw without phone permission or may return null; both cases fall
            // back to `ANDROID_ID`.
            imei = tm.getDeviceId();
        } catch (Exception e) {
            L.warn("Utils", "getImei: %s", e);
        }
        if (imei == null) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    public static String readRawRes(Context context, int id) {
        try {
            return readAll(context.getResources().openRawResource(id));
        } catch (Exception e) {
            L.error("Utils", e);
            // A failure gives an empty string rather than null, so a missing resource looks the
            // same as an empty one.
            return "";
        }
    }

    public static String readAssets(Context context, String name) {
        try {
            return readAll(context.getAssets().open(name));
        } catch (Exception e) {
            L.error("Utils", e);
            return "";
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            // Decodes as UTF-8; the `finally` closes the stream even when reading throws.
            return new String(readBytes(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // `read` returns -1 at the end of the stream. It returns 0 only for an empty buffer, which
        // `buf` never is.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String md5(String s) {
        // `getBytes` uses the platform charset, which is UTF-8 on Android.
        return digest("MD5", s.getBytes());
    }

    public static String sha1(String s) {
        return digest("SHA-1", s.getBytes());
    }

    /**
     * The MD5 of the file's bytes in lower-case hex, or null when it can't be read.
     */
    public static String fileMd5(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                // The whole file is read into memory before hashing.
                return digest("MD5", readBytes(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            L.error("Utils", e);
            return null;
        }
    }

    /**
     * Each byte is masked to 0..255 and printed as two lower-case hex digits, so -1 becomes "ff"
     * and 10 becomes "0a". An unknown algorithm name surfaces as `IllegalStateException`.
     */
    static String digest(String algorithm, byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
