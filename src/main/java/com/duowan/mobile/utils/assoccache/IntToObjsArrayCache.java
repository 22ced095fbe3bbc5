/*
 * Stores a list of objects of one class per int key, as a JSON array of flat JSON objects in an
 * int-key record. Unlike IntToObjCache, it keeps nothing in memory and checks no interface.
 * getValue always reads and parses the database record, and putValue serializes and saves on the
 * calling thread. Field selection and the string encoding of each field follow the same rules as
 * IntToObjCache.
 */
package com.duowan.mobile.utils.assoccache;

import com.duowan.mobile.contents.db.CacheInfoManager;
import com.duowan.mobile.utils.CacheDataTypes;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IntToObjsArrayCache<T extends CachableObject> 
                           extends AssocCacheTemplate<Integer, String> {
    private static final String TAG = "IntToObjsArrayCache";

    private Class<T> mClass;
    /**
     * Null when clazz is null or has no supported field; then each element serializes to null and
     * nothing can be rebuilt.
     */
    private Field []mFields;

    IntToObjsArrayCache(Class<T> clazz, String cacheName) {
        super(cacheName + AssocCacheCreator.INT_TO_OBJ_ARRAY_ASSOC_CACHE_SUFFIX);
        mClass = clazz;
         if(clazz == null) {
            YLog.error(this, "lcy input argument cannot be null : clazz.");
        } else {
            mFields = CacheHelpers.extractSeriaFields(clazz);
        }
    }
    
    public ArrayList<T> getValue(int key) {
        ArrayList<T> val = null;
        // No memory layer is consulted; each call reads and parses the record again and returns
        // new instances.
        CacheDataTypes.IntKeyCacheRecord raw = CacheInfoManager.instance().get(key, mCacheName);
        if(raw != null && !StringUtils.isNullOrEmpty(raw.value)) {
            val = fromStr(raw.value, mClass);
        }
        return val;
    }
    
    /**
     * An empty list is saved as "[]" and read back as an empty list, while a key with no record
     * reads as null.
     */
    public void putValue(int key, List<T> obj) {
        if(obj == null) {
            YLog.error(this, "lcy cannot save null");
            return;
        }
        // toJsonArray never returns null, so this check always passes and the save runs on the
        // calling thread.
        JSONArray jsonObj = toJsonArray(obj);
        if(jsonObj != null) {
            CacheInfoManager.instance().save(new CacheDataTypes.IntKeyCacheRecord(key, mCacheName, jsonObj.toString()));
        }
    }
    
    private JSONArray toJsonArray(List<T> obj) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0, n = obj.size(); i < n; ++i) {
            try {
                // A JSONException for one element is printed, and the loop moves on to the next
                // index.
                jsonArray.put(i, toJson(obj.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
    
    private JSONObject toJson(T obj) {
        if(mFields != null){
            JSONObject jsnObj = new JSONObject();
            for(Field f: mFields) {
                try {
                    final String key = f.getName();
                    Object o = f.get(obj);
                    if(o == null) {
                        jsnObj.put(key, JSONObject.NULL);
                    } else {
                        // Every field becomes a string: true becomes "true", and a byte[] is
                        // decoded with the platform default charset. A reflection or JSON error
                        // makes this element null.
                        String value = (o instanceof byte[]) ? new String((byte[]) o) : o.toString();
                        jsnObj.put(key, value);
                    }
                } catch (IllegalArgumentException e) {
                    YLog.error(TAG, "lcy %s", e);
                    return null;
                } catch (IllegalAccessException e) {
                    YLog.error(TAG, "lcy %s", e);
                    return null;
                } catch (JSONException e) {
                    YLog.error(TAG, "lcy %s", e);
                    return null;
                }
            }
            return jsnObj;
        } else {
            return null;
        }
    }
    
    private ArrayList<T> fromStr(String str, Class<T> clazz) {
        JSONArray jArray;
        ArrayList<T> list = null;
        try {
            jArray = new JSONArray(str);
            // The list is sized to the array. Elements that cannot be built are logged and left
            // out, so the result can be shorter: with 3 stored and 1 failing, it holds 2. An
            // element that is not a JSON object throws and makes the whole result null.
            int n = jArray.length();
            list = new ArrayList<T>(n);
            for(int i = 0; i < n ; ++i) {
                T obj = fromJson(jArray.getJSONObject(i), clazz);
                if(obj != null) {
                    list.add(obj);
                } else {
                    YLog.error(this, "lcy %d failed to parse json object", i);
                }
            }
        } catch (JSONException e) {
            YLog.error(this, e);
            list = null;
        }
        return list;
    }
    
    private T fromJson(JSONObject json, Class<T> clazz) {
        T t = null;
        if (json == null) {
            YLog.error(TAG, "lcy json should not be null! ");
        } else if(mFields != null){
            if (json.length() != mFields.length) {
                YLog.warn(TAG, "fields length not equals.");
            }
            t = createModelInstance(clazz);
            if(t != null) {
                for(Field f: mFields) {
                    final String key = f.getName();
                    String value = json.isNull(key) ? null : json.optString(key, null);
                    // Fields that are missing or null in json keep the constructor's values and
                    // are skipped here without logging.
                    if(key == null || value == null) continue;
                    Class<?> ftype = f.getType();
                    try{
                        if(ftype.equals(int.class)) {
                            // NumberFormatException is an IllegalArgumentException, so a bad
                            // number skips only that field.
                            f.setInt(t, Integer.parseInt(value));
                        } else if(ftype.equals(long.class)) {
                            f.setLong(t, Long.parseLong(value));
                        } else if(ftype.equals(String.class)) {
                            f.set(t, value);
                        } else if(ftype.equals(byte[].class)) {
                            f.set(t, value.getBytes());
                        } else if(ftype.equals(float.class)) {
                            f.setFloat(t, Float.parseFloat(value));
                        } else if(ftype.equals(boolean.class)) {
                            f.setBoolean(t, Boolean.parseBoolean(value));
                        }
                        else {
                            YLog.error(TAG, "lcy not implemented : set type %s", ftype);
                        }
                    } catch (IllegalArgumentException e) {
                        YLog.error(TAG, "lcy %s", e);
                    } catch (IllegalAccessException e) {
                        YLog.error(TAG, "lcy %s", e);
                    }
                }
            }
        }
        return t;
    }
    
    private static <T> T createModelInstance(Class<T> clazz) {
        T t = null;
        try {
            // Needs an accessible no-argument constructor; a null here makes fromStr leave the
            // element out.
            t = clazz.newInstance();
        } catch (IllegalAccessException e) {
            YLog.error(TAG, "lcy %s", e);
        } catch (InstantiationException e) {
            YLog.error(TAG, "lcy %s", e);
        }
        return t;
    }
}
