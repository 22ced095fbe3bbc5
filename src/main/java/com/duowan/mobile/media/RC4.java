package com.duowan.mobile.media;

/**
 * RC4 stream cipher. Each doFinal call continues the key stream of the calls before it.
 */
public class RC4 {
	private final int[] s = new int[256];
	private int i = 0;
	private int j = 0;

	public RC4(byte[] key) {
		for (int k = 0; k < 256; k++) {
			s[k] = k;
		}
		for (int k = 0, l = 0; k < 256; k++) {
			l = (l + s[k] + (key[k % key.length] & 0xff)) & 0xff;
			int t = s[k];
			s[k] = s[l];
			s[l] = t;
		}
	}

	/**
	 * Encrypts or decrypts data in place.
	 */
	public synchronized void doFinal(byte[] data) {
		for (int k = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[k] ^= (byte) s[(s[i] + s[j]) & 0xff];
		}
	}
}
