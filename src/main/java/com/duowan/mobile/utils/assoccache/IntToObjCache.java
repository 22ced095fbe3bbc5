/*
 * Stores CachableObject instances of one class per int key. Selected public fields are written as
 * a flat JSON object of strings into an int-key record. They are read back by building a new
 * instance through the no-argument constructor and parsing each string by field type. putValue and
 * putValueAsync also keep the object in memory, which getValue and peekValue check first; remove
 * and removeAsync clear both layers, and the async variants do the database work in a YService
 * background task.
 */
package com.duowan.mobile.utils.assoccache;

import com.duowan.mobile.contents.db.CacheInfoManager;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.CacheDataTypes;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public final class IntToObjCache<T extends CachableObject> extends AssocCacheTemplate<Integer, T> {
    private static final String TAG = "IntToObjCache";

    private Class<T> mClass;
    /**
     * Set by CacheHelpers.extractSeriaFields; null when clazz is null or has no supported field,
     * and then nothing is written to or rebuilt from the database.
     */
    private Field[] mFields;

    IntToObjCache(Class<T> clazz, String cacheName) {
        super(cacheName + AssocCacheCreator.INT_TO_OBJ_ASSOC_CACHE_SUFFIX);
        mClass = clazz;
        if (clazz == null) {
            YLog.error(this, "lcy input argument cannot be null : clazz.");
        } else {
            // getInterfaces lists only interfaces declared on clazz itself; when CachableObject is
            // not among them, an error is logged and construction continues.
            if (!CacheHelpers.containsRef(clazz.getInterfaces(), CachableObject.class)) {
                YLog.error(this, "lcy input class must implement CachableObject.");
            }
            mFields = CacheHelpers.extractSeriaFields(clazz);
        }
    }

    public T getValue(int key) {
        T val = null;
        // A key held in memory is answered from there. A database result is parsed into a new
        // instance on every call and is not put in memory, so peekValue does not see it.
        if (mObjects.containsKey(key)) {
            val = mObjects.get(key);
        } else {
            CacheDataTypes.IntKeyCacheRecord raw = CacheInfoManager.instance().get(key, mCacheName);
            if (raw != null && !StringUtils.isNullOrEmpty(raw.value)) {
                val = fromStr(raw.value, mClass);
            }
        }
        return val;
    }
    /**
     * pop up value which loaded or put in mem by putValue. 
     * @param key query key
     * @return a non-null value loaded or put in mem before. null otherwise.
     */
    public T peekValue(int key) {
        return mObjects.get(key);
    }

    public void putValue(int key, T obj) {
        saveValue(key, obj, true);
    }

    public void putValueAsync(int key, T obj) {
        saveValue(key, obj, false);
    }

    public void remove(int key) {
        removeCache(key, true);
    }

    public void removeAsync(int key) {
        removeCache(key, false);
    }

    private void removeCache(final int key, boolean sync) {
        // Memory is cleared first, so memory lookups miss at once; with the async variant,
        // getValue may still read the row until the background delete runs.
        super.removeMemCache(key);
        if (sync) {
            CacheInfoManager.instance().removeByKey(new CacheDataTypes.IntKeyCacheRecord(key, mCacheName));
        } else {
            YService.asyncRun(new Runnable() {
                @Override
                public void run() {
                    CacheInfoManager.instance().removeByKey(new CacheDataTypes.IntKeyCacheRecord(key, mCacheName));
                }
            });
        }
    }

    private void saveValue(final int key, final T obj, boolean sync) {
        // The class must equal mClass exactly; an instance of a subclass is rejected.
        if (obj == null || !(obj.getClass() == mClass)) {
            YLog.error(this, "lcy value is null or save class type inconsistent, %s, %s", obj, mClass);
            return;
        }
        // Memory is updated before serializing, so the object stays readable from memory even when
        // toJson fails and nothing is saved.
        mObjects.put(key, obj);
        JSONObject jsonObj = toJson(obj);
        if (jsonObj != null) {
            // The JSON string is built on the calling thread, so field changes made after this
            // call do not reach the background save.
            final String string = jsonObj.toString();
            if (sync) {
                CacheInfoManager.instance().save(new CacheDataTypes.IntKeyCacheRecord(key, mCacheName, string));
            } else {
                YService.asyncRun(new Runnable() {
                    @Override
                    public void run() {
                        CacheInfoManager.instance().save(new CacheDataTypes.IntKeyCacheRecord(key, mCacheName, string));
                    }
                });
            }
        }
    }

    private JSONObject toJson(T obj) {
        if (mFields != null) {
            JSONObject jsnObj = new JSONObject();
            for (Field f : mFields) {
                try {
                    final String key = f.getName();
                    Object o = f.get(obj);
                    if (o == null) {
                        jsnObj.put(key, JSONObject.NULL);
                    } else {
                        // Every value is stored as a string: an int 5 becomes "5", a byte[] is
                        // decoded with the platform default charset, and a null field becomes JSON
                        // null. Any reflection or JSON error drops the whole object.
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

    private T fromStr(String str, Class<T> clazz) {
        JSONObject obj;
        T t = null;
        try {
            obj = new JSONObject(str);
            t = fromJson(obj, clazz);
        } catch (JSONException e) {
            YLog.error(this, e);
        }
        return t;
    }

    private T fromJson(JSONObject json, Class<T> clazz) {
        T t = null;
        if (json == null) {
            YLog.error(TAG, "lcy json should not be null! ");
        } else if (mFields != null) {
            // A count mismatch only logs; fields that are absent or null in json keep the values
            // set by the constructor.
            if (json.length() != mFields.length) {
                YLog.warn(TAG, "fields length not equals.");
            }
            t = createModelInstance(clazz);
            if (t != null) {
                for (Field f : mFields) {
                    final String key = f.getName();
                    String value = json.isNull(key) ? null : json.optString(key, null);
                    if (key == null || value == null) {
                        YLog.verbose(this, "lcy field (%s, %s) not processed.", key, value);
                        continue;
                    }
                    Class<?> ftype = f.getType();
                    try {
                        // NumberFormatException is an IllegalArgumentException, so a value like
                        // "abc" for an int field is logged and only that field is skipped.
                        // parseBoolean gives false for anything but "true" in any letter case.
                        if (ftype.equals(int.class)) {
                            f.setInt(t, Integer.parseInt(value));
                        } else if (ftype.equals(long.class)) {
                            f.setLong(t, Long.parseLong(value));
                        } else if (ftype.equals(String.class)) {
                            f.set(t, value);
                        } else if (ftype.equals(byte[].class)) {
                            f.set(t, value.getBytes());
                        } else if (ftype.equals(float.class)) {
                            f.setFloat(t, Float.parseFloat(value));
                        } else if (ftype.equals(boolean.class)) {
                            f.setBoolean(t, Boolean.parseBoolean(value));
                        } else {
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
            // Class.newInstance needs an accessible no-argument constructor; on failure this
            // returns null and getValue yields null.
            t = clazz.newInstance();
        } catch (IllegalAccessException e) {
            YLog.error(TAG, "lcy %s", e);
        } catch (InstantiationException e) {
            YLog.error(TAG, "lcy %s", e);
        }
        return t;
    }
}
