/*
 * Keeps one process-wide 2048-bit RSA key pair with public exponent F4 (65537), built lazily by
 * generate. It exposes the public modulus and exponent as byte arrays and decrypts data with the
 * private key. Until generation succeeds the accessors return null or 0. decryptData reuses a
 * single Cipher, so it is synchronized.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.YLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ProtoRSA {

    /**
     * Assigned only after every generation step succeeds, so a failed attempt leaves it null and
     * the next generate call tries again.
     */
    private static ProtoRSA theKey = null;

    private AtomicBoolean mKeyIsValid = new AtomicBoolean(false);

    private RSAPublicKey mRSAPublickey = null;
    private RSAPrivateKey mRSAPrivatekey = null;

    private Cipher mDecryptCipher = null;
    
    
    public static ProtoRSA generate() {
        YLog.debug("ProtoRSA", "generate RSA");
        // The class lock makes the null check and the construction atomic, so concurrent callers
        // share one key pair.
        synchronized(ProtoRSA.class) {
            if(theKey == null) {
                ProtoRSA key = new ProtoRSA();
                
                key.mKeyIsValid.set(false);
                try {
                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                    RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
                    keyGen.initialize(spec);                                            
                
                	KeyPair pair = keyGen.generateKeyPair();
                    key.mRSAPublickey = (RSAPublicKey)pair.getPublic();
                    key.mRSAPrivatekey = (RSAPrivateKey)pair.getPrivate();                
                
                    key.mDecryptCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                    key.mDecryptCipher.init(Cipher.DECRYPT_MODE, key.mRSAPrivatekey);                
                    // Validity is raised only after the cipher is initialized, so the accessors
                    // never expose a half-built key.
                    key.mKeyIsValid.set(true);
                    theKey = key;
                } catch (NoSuchAlgorithmException e) {
                    YLog.error(ProtoRSA.class, e);
                } catch (InvalidAlgorithmParameterException e) {
                    YLog.error(ProtoRSA.class, e);
                } catch (NoSuchPaddingException e) {
                    YLog.error(ProtoRSA.class, e);
                } catch (InvalidKeyException e) {
                    YLog.error(ProtoRSA.class, e);
                }
            }
        }
        return theKey;
    }

    public boolean keyIsValid()
    {
        return mKeyIsValid.get();
    }
    
    public RSAPublicKey getPublicKey()
    {
        return mKeyIsValid.get() ? mRSAPublickey : null;
    }
    
    public byte[] getN() {
        // BigInteger.toByteArray is big-endian two's complement, so a 2048-bit modulus with its
        // top bit set yields 257 bytes, starting with a zero sign byte.
        return mKeyIsValid.get() ? mRSAPublickey.getModulus().toByteArray() : null;
    }
    
    public byte[] getE() {
        return mKeyIsValid.get() ? mRSAPublickey.getPublicExponent().toByteArray() : null; 
    }                                                      
    
    public int getLengthOfN() {
        return mKeyIsValid.get() ? mRSAPublickey.getModulus().toByteArray().length : 0;
    }
    
    public int getLengthOfE() {
        // With F4 the exponent bytes are 01 00 01, so this returns 3 once the key is valid.
        return mKeyIsValid.get() ? mRSAPublickey.getPublicExponent().toByteArray().length : 0;
    }    
    
    /**
     * Returns null when the key is invalid or when the input has the wrong size or padding;
     * doFinal resets the cipher, so it can be used again on the next call.
     */
    public synchronized byte[] decryptData(byte[] data) {
        byte[] ret = null; 
        if(mKeyIsValid.get()) {
            try {
                ret = mDecryptCipher.doFinal(data);
            } catch (IllegalBlockSizeException e) {
                YLog.error(this, e);
            } catch (BadPaddingException e) {
                YLog.error(this, e);
            }
        }
        return ret;
    }
}
