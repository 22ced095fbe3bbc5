package com.yy.sdk.config;

import android.content.Context;

import com.yy.sdk.util.DeviceId;
import com.yy.sdk.util.Log;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored user data with AES (CBC, PKCS5 padding) under a key made from the package
 * name and this install's device id. The output is the 16-byte IV followed by the cipher text.
 * Both directions answer null when they fail.
 */
public class SDKCipher {
    private static final int IV_LEN = 16;

    private static SecretKeySpec key(Context ctx) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(ctx.getPackageName().getBytes());
        md.update(DeviceId.get(ctx).getBytes());
        return new SecretKeySpec(Arrays.copyOf(md.digest(), 16), "AES");
    }

    public static byte[] encrypt(Context ctx, byte[] data) {
        try {
            byte[] iv = new byte[IV_LEN];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key(ctx), new IvParameterSpec(iv));
            byte[] body = c.doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LEN + body.length);
            System.arraycopy(body, 0, out, IV_LEN, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            Log.e("lorlator-svc", "user data encrypt", e);
            return null;
        }
    }

    public static byte[] decrypt(Context ctx, byte[] data) {
        if (data == null || data.length <= IV_LEN) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key(ctx), new IvParameterSpec(data, 0, IV_LEN));
            return c.doFinal(data, IV_LEN, data.length - IV_LEN);
        } catch (GeneralSecurityException e) {
            Log.e("lorlator-svc", "user data decrypt", e);
            return null;
        }
    }
}
