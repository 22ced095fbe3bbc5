package com.yy.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Packs values for the SDK core, little-endian, in push order: int 4 bytes, long 8, boolean 1, a
 * String as its UTF-8 length and bytes, byte[] as length and bytes (length -1 for null), an enum
 * as its getValue() int (-1 for null), a list as count and elements, a map as count and key-value
 * pairs, and any other object as the int 1 and its fields in declared order. A null of these
 * types is the int -1.
 * UnPackHelper reads them back in the same order.
 */
public class PackHelper {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private ByteBuffer buffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);

    public PackHelper push(int value) {
        room(4).putInt(value);
        return this;
    }

    public PackHelper push(long value) {
        room(8).putLong(value);
        return this;
    }

    public PackHelper push(boolean value) {
        room(1).put((byte) (value ? 1 : 0));
        return this;
    }

    public PackHelper push(String value) {
        return push(value == null ? null : value.getBytes(UTF8));
    }

    public PackHelper push(byte[] value) {
        if (value == null) {
            return push(-1);
        }
        push(value.length);
        room(value.length).put(value);
        return this;
    }

    /** Packs a boxed number, string, enum, list, map or value object. */
    public PackHelper push(Object value) {
        if (value instanceof Integer) return push(((Integer) value).intValue());
        if (value instanceof Long) return push(((Long) value).longValue());
        if (value instanceof Short) return push(((Short) value).intValue());
        if (value instanceof Byte) return push(((Byte) value).intValue());
        if (value instanceof Float) return push(Float.floatToIntBits((Float) value));
        if (value instanceof Double) return push(Double.doubleToLongBits((Double) value));
        if (value instanceof Boolean) return push(((Boolean) value).booleanValue());
        if (value instanceof String) return push((String) value);
        if (value instanceof byte[]) return push((byte[]) value);
        if (value instanceof Enum) return push(enumValue((Enum<?>) value));
        if (value instanceof Collection) {
            Collection<?> list = (Collection<?>) value;
            push(list.size());
            for (Object o : list) push(o);
            return this;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            push(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                push(e.getKey());
                push(e.getValue());
            }
            return this;
        }
        if (value == null) {
            return push(-1);
        }
        push(1);
        try {
            for (Field f : fields(value.getClass())) {
                Object v = f.get(value);
                if (v == null) pushNull(f.getType());
                else push(v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    private void pushNull(Class<?> type) {
        if (type == Long.class || type == Double.class) {
            push(0L);
        } else if (type == Boolean.class) {
            push(false);
        } else {
            push(Number.class.isAssignableFrom(type) ? 0 : -1);
        }
    }

    /** The packed bytes. */
    public byte[] array() {
        byte[] out = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, out, 0, out.length);
        return out;
    }

    static int enumValue(Enum<?> e) {
        try {
            return (Integer) e.getClass().getMethod("getValue").invoke(e);
        } catch (Exception ex) {
            return e.ordinal();
        }
    }

    /** The fields that are packed: instance fields, the superclass's first, in declared order. */
    static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<Field>();
        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            out.addAll(fields(type.getSuperclass()));
        }
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    private ByteBuffer room(int n) {
        if (buffer.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + n))
                    .order(ByteOrder.LITTLE_ENDIAN);
            bigger.put(buffer.array(), 0, buffer.position());
            buffer = bigger;
        }
        return buffer;
    }
}
