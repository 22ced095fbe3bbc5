/*
 * Maps numeric login result codes from the wire to enum constants, and maps those constants to
 * YYError codes. fromInt looks a number up in a table filled by the static block, and toErrorCode
 * uses a second table. For example, 528 becomes USER_AUTH_FAIL, which becomes
 * YYError.USER_AUTH_FAIL.
 */
package com.yy.sdk.proto;

import android.util.SparseArray;

import com.yy.sdk.outlet.YYError;

import java.util.HashMap;
import java.util.Map;

public enum LoginResCode {

	SUCCESS(200),
	INVALID_APPSECRET(526),
	INVALID_COOKIE(527),
	USER_AUTH_FAIL(528),
	APP_BLACKLIST(530),
	USER_BLACKLIST(531);
	
	private final int value;
	
	/**
	 * This runs while the constants are being built, before either static table exists, so it must
	 * not touch them.
	 */
	private LoginResCode(int value) {
		this.value = value;
	}
	
	public int intValue() {
		return value;
	}
	
	private static final SparseArray<LoginResCode> intToTypeMap = new SparseArray<LoginResCode>();
	private static final Map<LoginResCode,Integer> resCodeToErrorCodeMap = new HashMap<LoginResCode, Integer>();

	static {
		// Registers each constant under its numeric value so fromInt can find it.
		for (LoginResCode type : LoginResCode.values()) {
			intToTypeMap.put(type.value, type);
		}
		
		resCodeToErrorCodeMap.put(INVALID_APPSECRET, YYError.INVALID_APPSECRET);
		resCodeToErrorCodeMap.put(INVALID_COOKIE, YYError.INVALID_COOKIE);
		resCodeToErrorCodeMap.put(USER_AUTH_FAIL, YYError.USER_AUTH_FAIL);
		resCodeToErrorCodeMap.put(APP_BLACKLIST, YYError.APP_BLACKLIST);
		resCodeToErrorCodeMap.put(USER_BLACKLIST, YYError.USER_BLACKLIST);
	}

	/**
	 * Throws IllegalArgumentException for any number other than the six listed values.
	 */
	public static LoginResCode fromInt(int i) {
		LoginResCode type = intToTypeMap.get(i);
		if (type == null) {
			throw new IllegalArgumentException("unknown LoginResCode with value " + i);
		} else {
			return type;
		}
	}
	
	/**
	 * SUCCESS has no entry in the table, so passing it (or null) throws instead of returning a
	 * code.
	 */
	public static int toErrorCode(LoginResCode resCode) {
		Integer errorCode = resCodeToErrorCodeMap.get(resCode);
		if (errorCode == null) {
			throw new IllegalArgumentException("unknown LoginResCode with value " + resCode);
		}
		return errorCode;
	}
}
