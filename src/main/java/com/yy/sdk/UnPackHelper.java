/*
 * Decodes values from a little-endian ByteBuffer: fixed-width ints, longs and booleans, byte
 * arrays and strings behind an int length, lists and maps behind an int count, enums by an int
 * code, and objects field by field. pop(Type) is the dispatcher, and lists, maps and object fields
 * call back into it with their element or field type, so nested generics are read recursively. The
 * buffer's position is the only state, and each read advances it, so values must be popped in
 * exactly the order they were written. A negative length or count gives null.
 */
package com.yy.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what PackHelper packed, in the same order and format.
 */
public class UnPackHelper {

    private final ByteBuffer buffer;

    public UnPackHelper(ByteBuffer buffer) {
        this.buffer = buffer;
        // order() changes the caller's buffer itself, so anyone else reading the same buffer now
        // also reads little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public int popInt() {
        return buffer.getInt();
    }

    /** An int read as unsigned 32 bits. */
    public long popUint() {
        // Masking the sign-extended int keeps only the low 32 bits: bytes FF FF FF FF give getInt
        // -1, which is returned as 4294967295.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public long popLong() {
        return buffer.getLong();
    }

    public boolean popBool() {
        return buffer.get() != 0;
    }

    public byte[] popByteArray() {
        int n = buffer.getInt();
        // A negative length means null and zero gives an empty array; if fewer than n bytes
        // remain, get throws BufferUnderflowException.
        if (n < 0) {
            return null;
        }
        byte[] out = new byte[n];
        buffer.get(out);
        return out;
    }

    public String popString() {
        byte[] b = popByteArray();
        return b == null ? null : new String(b, PackHelper.UTF8);
    }

    public <T> List<T> popList(Class<T> type) {
        return popList((Type) type);
    }

    public <K, V> Map<K, V> popMap(Class<K> key, Class<V> value) {
        return popMap((Type) key, (Type) value);
    }

    public <T> T popObject(Class<T> type) {
        return type.cast(pop(type));
    }

    /** Reads one value of the given type, generic lists and maps included. */
    @SuppressWarnings("unchecked")
    public Object pop(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            // Only Map and Collection raws use their type arguments, and any other generic type is
            // read as its raw class; every Collection comes back as an ArrayList.
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) return popMap(args[0], args[1]);
            if (Collection.class.isAssignableFrom(raw)) return popList(args[0]);
            type = raw;
        }
        Class<?> c = (Class<?>) type;
        if (c == int.class || c == Integer.class) return popInt();
        if (c == long.class || c == Long.class) return popLong();
        // Shorts and bytes take four bytes on the wire and are narrowed by the cast, so an int 300
        // read as a byte gives 44.
        if (c == short.class || c == Short.class) return (short) popInt();
        if (c == byte.class || c == Byte.class) return (byte) popInt();
        if (c == float.class || c == Float.class) return Float.intBitsToFloat(popInt());
        if (c == double.class || c == Double.class) return Double.longBitsToDouble(popLong());
        if (c == boolean.class || c == Boolean.class) return popBool();
        if (c == String.class) return popString();
        if (c == byte[].class) return popByteArray();
        if (c.isEnum()) return popEnum((Class<? extends Enum<?>>) c);
        if (List.class.isAssignableFrom(c)) return popList(Object.class);
        // Any other class is an object behind an int marker; only the marker's sign is used, and a
        // negative marker means null.
        if (popInt() < 0) {
            return null;
        }
        try {
            // The class needs a no-argument constructor, of any visibility. Fields are filled in
            // the order PackHelper.fields returns them, each by its generic type, and reflection
            // failures surface as IllegalStateException.
            java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object o = ctor.newInstance();
            for (Field f : PackHelper.fields(c)) {
                f.set(o, pop(f.getGenericType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot unpack " + c.getName(), e);
        }
    }

    private Object popEnum(Class<? extends Enum<?>> c) {
        int v = popInt();
        // Scans the constants for the one whose PackHelper.enumValue equals the code; an unmatched
        // code gives null.
        for (Enum<?> e : c.getEnumConstants()) {
            if (PackHelper.enumValue(e) == v) return e;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> popList(Type element) {
        int n = popInt();
        if (n < 0) {
            return null;
        }
        List<T> out = new ArrayList<T>(n);
        for (int i = 0; i < n; i++) {
            out.add((T) pop(element));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <K, V> Map<K, V> popMap(Type key, Type value) {
        int n = popInt();
        if (n < 0) {
            return null;
        }
        // Insertion order follows the wire. A duplicate key keeps its first position but takes the
        // later value, so the map can hold fewer than n entries.
        Map<K, V> out = new LinkedHashMap<K, V>();
        for (int i = 0; i < n; i++) {
            K k = (K) pop(key);
            out.put(k, (V) pop(value));
        }
        return out;
    }
}
