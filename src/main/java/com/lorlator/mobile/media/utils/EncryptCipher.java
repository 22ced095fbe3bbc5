package com.lorlator.mobile.media.utils;

import com.duowan.mobile.media.RC4;

/**
 * RC4 over a link's data, in place: one key stream for what is sent and one for what is
 * received, both begun from the same key.
 */
public class EncryptCipher {
    private final RC4 mOut;
    private final RC4 mIn;

    public EncryptCipher(byte[] key) {
        mOut = new RC4(key);
        mIn = new RC4(key);
    }

    public void encrypt(byte[] data) {
        mOut.doFinal(data);
    }

    public void decrypt(byte[] data) {
        mIn.doFinal(data);
    }
}
