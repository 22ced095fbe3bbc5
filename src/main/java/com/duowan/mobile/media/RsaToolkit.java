/*
 * A process-wide holder for one RSA key pair from ProtoRSA and a table of RC4 ciphers keyed by
 * generated ints. init must succeed before the other members are used, since it creates both the
 * key and the table. After that, helpers are created per key, used to transform copies of data,
 * and removed by their handle.
 */
package com.duowan.mobile.media;

import com.duowan.mobile.protocol.ProtoRSA;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RsaToolkit {
	/**
	 * volatile makes the double-checked locking in getInst publish a fully built instance to other
	 * threads.
	 */
	private static volatile RsaToolkit mInst = null;

	public static RsaToolkit getInst() {
		if (mInst == null) {
			synchronized (RsaToolkit.class) {
				if (mInst == null) {
					mInst = new RsaToolkit();
				}
			}
		}
		return mInst;
	}

	private ProtoRSA rsa = null;
	private Map<Integer, RC4> mRC4Helpers = null;
	private AtomicInteger mCount = new AtomicInteger();

	private RsaToolkit() {
	}

	public boolean init() {
		YLog.debug(this, "Init RsaToolkit");
		// try up to 5 times to get a valid key
		for (int idx = 0; idx < 5; ++idx) {

			try {
				rsa = ProtoRSA.generate();
			} catch (Exception e) {
				YLog.error(this, e);
			}

			// A key that throws, comes back null or fails keyIsValid is discarded, and the loop
			// stops at the first valid one.
			if (rsa != null && rsa.keyIsValid()) {
				break;
			} else {
				rsa = null;
			}
		}

		if (rsa != null) {
			// A successful init replaces the table, dropping any helpers from an earlier init.
			mRC4Helpers = new HashMap<Integer, RC4>();
			return true;
		} else {
			return false;
		}
	}

	private int getLengthOfN() {
		if (rsa != null) {
			return rsa.getLengthOfN();
		} else {
			return -1;
		}
	}

	private int getLengthOfE() {
		if (rsa != null) {
			return rsa.getLengthOfE();
		} else {
			return -1;
		}
	}

	private byte[] getE() {
		return rsa.getE();
	}

	private byte[] getN() {
		return rsa.getN();
	}

	private byte[] decrypt(byte[] encrypted) {
		return rsa.decryptData(encrypted);
	}

	private synchronized int createRc4Helper(byte[] key) {
		RC4 rc4 = new RC4(key);
		// The handle is the low 32 bits of the current time plus a running counter, so two calls
		// in the same millisecond still get different handles.
		int rc4Key = ((int) System.currentTimeMillis())
				+ mCount.getAndIncrement();
		mRC4Helpers.put(rc4Key, rc4);

		return rc4Key;
	}

	private void release(int rc4HelperKey) {
		if (mRC4Helpers.containsKey(rc4HelperKey)) {
			mRC4Helpers.remove(rc4HelperKey);
		}
	}

	private byte[] process(int rc4HelperKey, byte[] data) {
		// Works on a copy, so the caller's array is left unchanged; an unknown handle yields null
		// instead of data.
		byte[] result = new byte[data.length];
		System.arraycopy(data, 0, result, 0, data.length);

		if (mRC4Helpers.containsKey(rc4HelperKey)) {
			RC4 rc4 = mRC4Helpers.get(rc4HelperKey);
			rc4.doFinal(result);
		} else {
			YLog.debug(this, "rc4 helper not found %d", rc4HelperKey);
			return null;
		}

		return result;
	}
}
