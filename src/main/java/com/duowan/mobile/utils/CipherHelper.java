/*
 * Turns strings, ints and longs into Base64 AES text and back, with every number going through its
 * decimal string form. Each call builds its own Cipher from the one key made in the constructor,
 * so the object keeps no state between calls. The decrypt methods report bad input by return value
 * (null or the fallback) instead of throwing.
 */
package com.duowan.mobile.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored values (saved accounts and credentials) to Base64 text. The same value always
 * gives the same text, so encrypted values can be looked up. null stays null; text that does not
 * decrypt gives null, or the fallback for numbers.
 */
public class CipherHelper {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private final SecretKeySpec mKey;

    public CipherHelper() {
        try {
            // The key is the 16-byte MD5 of the class's name, so it is an AES-128 key, and
            // renaming the class changes the key so earlier stored text no longer decrypts.
            byte[] k = MessageDigest.getInstance("MD5").digest(
                    CipherHelper.class.getName().getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(k, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encryptString(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // A fresh Cipher per call means two threads using one helper never share cipher state.
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, mKey);
            // PKCS5 padding rounds the UTF-8 bytes up to whole 16-byte blocks, so "12345" (5
            // bytes) becomes 16 bytes, which is 24 Base64 characters.
            return Base64.encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decryptString(String text) {
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return "";
        }
        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, mKey);
            // Malformed Base64 makes the decoder throw IllegalArgumentException, and a wrong key
            // or length makes doFinal throw a GeneralSecurityException; both end in the null
            // below.
            return new String(c.doFinal(java.util.Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            YLog.warn("CipherHelper", "decrypt failed: %s", e);
            return null;
        }
    }

    public String encryptInt(int value) {
        return encryptString(String.valueOf(value));
    }

    public int decryptInt(String text, int fallback) {
        try {
            // decryptString gives null on failure, and parseInt throws NumberFormatException for
            // null, "" or non-digits, so every bad input lands on the fallback.
            return Integer.parseInt(decryptString(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public String encryptLong(long value) {
        return encryptString(String.valueOf(value));
    }

    public long decryptLong(String text, long fallback) {
        try {
            return Long.parseLong(decryptString(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
