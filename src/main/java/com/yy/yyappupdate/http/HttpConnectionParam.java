/*
 * Collects string request fields in a map; adding or removing returns the value previously held
 * for that key, or null.
 */
package com.yy.yyappupdate.http;

import java.util.HashMap;
import java.util.Map;

public class HttpConnectionParam {
	
	private Map<String, String> mParams = new HashMap<String, String>();
	
	public String addParam(String field, String value) {
		return mParams.put(field, value);
	}
	
	public String removeParam(String filed) {
		return mParams.remove(filed);
	}

    Map<String, String> params() {
		return mParams;
	}
}
