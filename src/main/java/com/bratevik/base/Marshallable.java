package com.bratevik.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Base of the requests and events that pass to and from the native protocol layer. Fields are
 * pushed into a growing little-endian buffer in the order marshall calls them, and popped back in
 * the same order. Byte arrays and strings carry a 16-bit length ("Bytes", "String16") or a 32-bit
 * length ("Bytes32"); arrays and maps carry a 32-bit count.
 */
public class Marshallable {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    protected ByteBuffer mBuffer;

    public Marshallable() {
        mBuffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Starts with room for capacity bytes. */
    public Marshallable(int capacity) {
        mBuffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The bytes pushed so far. */
    public byte[] marshall() {
        byte[] out = new byte[mBuffer.position()];
        System.arraycopy(mBuffer.array(), 0, out, 0, out.length);
        return out;
    }

    public void unmarshall(byte[] buf) {
        mBuffer = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void unmarshall(ByteBuffer buf) {
        mBuffer = buf.order(ByteOrder.LITTLE_ENDIAN);
    }

    private void need(int n) {
        if (mBuffer.remaining() < n) {
            int cap = Math.max(mBuffer.capacity() * 2, mBuffer.position() + n);
            ByteBuffer bigger = ByteBuffer.allocate(cap).order(ByteOrder.LITTLE_ENDIAN);
            mBuffer.flip();
            bigger.put(mBuffer);
            mBuffer = bigger;
        }
    }

    public void pushBool(boolean v) {
        pushByte((byte) (v ? 1 : 0));
    }

    public void pushByte(byte v) {
        need(1);
        mBuffer.put(v);
    }

    public void pushShort(short v) {
        need(2);
        mBuffer.putShort(v);
    }

    public void pushInt(int v) {
        need(4);
        mBuffer.putInt(v);
    }

    public void pushInt64(long v) {
        need(8);
        mBuffer.putLong(v);
    }

    public void pushBytes(byte[] v) {
        int n = v == null ? 0 : v.length;
        pushShort((short) n);
        need(n);
        if (n > 0) {
            mBuffer.put(v);
        }
    }

    public void pushBytes32(byte[] v) {
        int n = v == null ? 0 : v.length;
        pushInt(n);
        need(n);
        if (n > 0) {
            mBuffer.put(v);
        }
    }

    public void pushString16(String v) {
        pushBytes(v == null ? null : v.getBytes(UTF8));
    }

    public void pushIntArray(int[] v) {
        int n = v == null ? 0 : v.length;
        pushInt(n);
        for (int i = 0; i < n; i++) {
            pushInt(v[i]);
        }
    }

    public void pushShortArray(short[] v) {
        int n = v == null ? 0 : v.length;
        pushInt(n);
        for (int i = 0; i < n; i++) {
            pushShort(v[i]);
        }
    }

    /**
     * A count, then each key (by its own type: Byte, Short, Integer or Long) and its value (by
     * elemClass: Integer, Short, Long, Byte, String or byte[]).
     */
    public <K, T> void pushMap(Map<K, T> map, Class<T> elemClass) {
        if (map == null) {
            pushInt(0);
            return;
        }
        pushInt(map.size());
        for (Map.Entry<K, T> e : map.entrySet()) {
            pushValue(e.getKey());
            T v = e.getValue();
            if (elemClass == String.class) {
                pushString16((String) v);
            } else if (elemClass == byte[].class) {
                pushBytes((byte[]) v);
            } else {
                pushValue(v);
            }
        }
    }

    private void pushValue(Object v) {
        if (v instanceof Byte) {
            pushByte((Byte) v);
        } else if (v instanceof Short) {
            pushShort((Short) v);
        } else if (v instanceof Long) {
            pushInt64((Long) v);
        } else if (v instanceof Integer) {
            pushInt((Integer) v);
        } else {
            throw new IllegalArgumentException("unable to push " + v);
        }
    }

    public boolean popBool() {
        return mBuffer.get() != 0;
    }

    public byte popByte() {
        return mBuffer.get();
    }

    public short popShort() {
        return mBuffer.getShort();
    }

    public int popInt() {
        return mBuffer.getInt();
    }

    public long popInt64() {
        return mBuffer.getLong();
    }

    public byte[] popBytes() {
        byte[] out = new byte[mBuffer.getShort() & 0xffff];
        mBuffer.get(out);
        return out;
    }

    public byte[] popBytes32() {
        byte[] out = new byte[mBuffer.getInt()];
        mBuffer.get(out);
        return out;
    }

    public String popString16() {
        return new String(popBytes(), UTF8);
    }

    public String popString16UTF8() {
        return new String(popBytes(), UTF8);
    }

    public int[] popIntArray() {
        int[] out = new int[mBuffer.getInt()];
        for (int i = 0; i < out.length; i++) {
            out[i] = mBuffer.getInt();
        }
        return out;
    }
}
