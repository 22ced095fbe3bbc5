package com.duowan.mobile.utils;

import com.duowan.mobile.media.RC4;

/**
 * RC4 over a connection's data after the key exchange: one key stream for what is sent and one
 * for what is received, both begun from the same key.
 */
public class EncryptCipher {
    private final RC4 mOut;
    private final RC4 mIn;

    public EncryptCipher(byte[] key) {
        mOut = new RC4(key);
        mIn = new RC4(key);
    }

    /** A new array holding the data encrypted. */
    public byte[] encrypt(byte[] data) {
        byte[] ret = data.clone();
        mOut.doFinal(ret);
        return ret;
    }

    /** Decrypts len bytes of data from start, in place. */
    public void decrypt(byte[] data, int start, int len) {
        byte[] part = new byte[len];
        System.arraycopy(data, start, part, 0, len);
        mIn.doFinal(part);
        System.arraycopy(part, 0, data, start, len);
    }
}
