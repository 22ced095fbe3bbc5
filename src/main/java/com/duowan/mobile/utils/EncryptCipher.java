package com.duowan.mobile.utils;

/**
 * RC4 over a connection's data after the key exchange: one key stream for what is sent and one
 * for what is received, both begun from the same key.
 */
public class EncryptCipher {
    private final Rc4 mOut;
    private final Rc4 mIn;

    public EncryptCipher(byte[] key) {
        mOut = new Rc4(key);
        mIn = new Rc4(key);
    }

    /** A new array holding the data encrypted. */
    public byte[] encrypt(byte[] data) {
        byte[] ret = data.clone();
        synchronized (mOut) {
            mOut.apply(ret, 0, ret.length);
        }
        return ret;
    }

    /** Decrypts len bytes of data from start, in place. */
    public void decrypt(byte[] data, int start, int len) {
        synchronized (mIn) {
            mIn.apply(data, start, len);
        }
    }

    private static final class Rc4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = k;
            }
            for (int k = 0, l = 0; k < 256; k++) {
                l = (l + s[k] + (key[k % key.length] & 0xff)) & 0xff;
                swap(k, l);
            }
        }

        void apply(byte[] data, int start, int len) {
            for (int k = start; k < start + len; k++) {
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                swap(i, j);
                data[k] ^= (byte) s[(s[i] + s[j]) & 0xff];
            }
        }

        private void swap(int a, int b) {
            int t = s[a];
            s[a] = s[b];
            s[b] = t;
        }
    }
}
