package com.yy.sdk.proto;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Login result codes from the server. Each value must stay unique, because a duplicate would
 * overwrite the earlier entry in intToTypeMap.
 */
public enum LoginResCode {

	SUCCESS(200),
	INVALID_APPSECRET(526),
	INVALID_COOKIE(527),
	USER_AUTH_FAIL(528),
	APP_BLACKLIST(530),
	USER_BLACKLIST(531);
	
	private final int value;
	
	private LoginResCode(int value) {
		this.value = value;
	}
	
	public int intValue() {
		return value;
	}
	
	private static final SparseArray<LoginResCode> intToTypeMap = new SparseArray<LoginResCode>();
	private static final Map<LoginResCode,Integer> resCodeToErrorCodeMap = new HashMap<LoginResCode, Integer>();

	static {
		for (LoginResCode type : LoginResCode.values()) {
			intToTypeMap.put(type.value, type);
		}
		
		resCodeToErrorCodeMap.put(INVALID_APPSECRET, 21);
		resCodeToErrorCodeMap.put(INVALID_COOKIE, 22);
		resCodeToErrorCodeMap.put(USER_AUTH_FAIL, 23);
		resCodeToErrorCodeMap.put(APP_BLACKLIST, 24);
		resCodeToErrorCodeMap.put(USER_BLACKLIST, 25);
	}

	/**
	 * Throws IllegalArgumentException for any value not listed here, such as 529.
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
	 * SUCCESS has no entry, so passing it throws. For example, INVALID_COOKIE (527) maps to 22.
	 */
	public static int toErrorCode(LoginResCode resCode) {
		Integer errorCode = resCodeToErrorCodeMap.get(resCode);
		if (errorCode == null) {
			throw new IllegalArgumentException("unknown LoginResCode with value " + resCode);
		}
		return errorCode;
	}
}
