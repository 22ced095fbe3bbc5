/*
 * Encrypts or decrypts a ByteBuffer in place with the key from setKey. It uses the native methods
 * when sLibLoaded is set and otherwise an EncryptCipher built from the same key. With no key set,
 * both calls leave the data untouched and return true.
 */
package com.lorlator.mobile.util;

import com.lorlator.mobile.media.utils.EncryptCipher;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class RC4Crypt {
    private byte[] mKey;
    private EncryptCipher mJavaCrypt;
    private static boolean sLibLoaded = false;

    public void setKey(byte[] key) {
        mKey = key;
        mJavaCrypt = new EncryptCipher(mKey);
    }

    public boolean encrypt(ByteBuffer data) {
        if (null != mKey) {
            if (sLibLoaded) {
                return doEncrypt(data, mKey);
            }

            if (null != mJavaCrypt) {
                // Copies limit() bytes from the current position, so the buffer must be at
                // position 0. Afterwards, clear, put and flip leave position 0 and the original
                // limit, with the processed bytes in place.
                byte[] byteData = new byte[data.limit()];

                data.get(byteData);
                mJavaCrypt.encrypt(byteData);
                data.clear();
                data.put(byteData);
                data.flip();
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean decrypt(ByteBuffer data) {
        if (null != mKey) {
            if (sLibLoaded) {
                return doDecrypt(data, mKey);
            }

            if (null != mJavaCrypt) {
                byte[] byteData = new byte[data.limit()];

                data.get(byteData);
                mJavaCrypt.decrypt(byteData);
                data.clear();
                data.put(byteData);
                data.flip();
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    private native boolean doEncrypt(ByteBuffer data, byte[] key);

    private native boolean doDecrypt(ByteBuffer data, byte[] key);
}
