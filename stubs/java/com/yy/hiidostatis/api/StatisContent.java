/*
 * Part of the plain stand-in for the Hiido statistics SDK: the key-value fields of one report,
 * written as "key=value&key=value".
 */
package com.yy.hiidostatis.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatisContent {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        fields.put(key, value);
    }

    public void put(String key, long value) {
        fields.put(key, String.valueOf(value));
    }

    public void put(String key, double value) {
        fields.put(key, String.valueOf(value));
    }

    public String getContent() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
