/*
 * Static helpers that map Java classes and fields to SQLite storage. Table and column names come
 * from simple class names and field names, and the cursor getters read a value by column name. The
 * type checks sort a field type into primitive, boolean, serializable or unsupported. Serializable
 * values are stored as Base64 text of Java object serialization and read back by the decode
 * methods, which log and return null rather than throw. printSql logs an operation's SQL and its
 * bound arguments.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.utils.AssertUtil;
import com.duowan.mobile.utils.ReflectionUtils;
import com.duowan.mobile.utils.YLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;

public class DaoHelper {

    /**
     * Codes returned by getInterpretationTypeOf; the order of checks there decides which code a
     * type gets.
     */
    public static final int TYPE_UNSUPPORTED = 0;
    public static final int TYPE_PRIMITIVE = 1;
    public static final int TYPE_SERIALIZABLE = 2;
    public static final int TYPE_BOOLEAN = 3;

    public static String tableNameOf(Class<?> clz) {
        return clz.getSimpleName();
    }

    public static String columnNameOf(Field f) {
        return f.getName();
    }

    /**
     * Each getter resolves the column index by name on every call. For a column missing from the
     * cursor, getColumnIndex yields -1 and that index is passed on unchecked.
     */
    public static int getInt(String column, Cursor cursor) {
        int index = cursor.getColumnIndex(column);
        return cursor.getInt(index);
    }

    public static long getLong(String column, Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static boolean getBool(String column, Cursor cursor) {
    	// Any nonzero stored integer reads as true, so 1 and -1 both give true and only 0 gives
    	// false.
    	return cursor.getInt(cursor.getColumnIndex(column)) == 0 ? false : true;
    }

    public static String getString(String columnName, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static float getFloat(String columnName, Cursor cursor) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    public static double getDouble(String columnName, Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static byte[] getBytes(String column, Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(column));
    }

    public static int getInterpretationTypeOf(Class<?> type) {
        // Checks run in order: basic types, then boolean, then Serializable. String is
        // Serializable but is classified TYPE_PRIMITIVE, and Boolean is Serializable but hits
        // TYPE_BOOLEAN first.
        return isBasicType(type) ? TYPE_PRIMITIVE
        		: isBooleanType(type) ? TYPE_BOOLEAN
        				: ReflectionUtils.implementsSerializable(type) ? TYPE_SERIALIZABLE
        						: TYPE_UNSUPPORTED;

    }


    /**
     * Determines whether the type is supported: a basic type, or a type implementing
     * serializable or parcelable.
     */
    public static boolean isSupportedType(Class<?> type) {
        return isBasicType(type) || ReflectionUtils.implementsSerializable(type) || ReflectionUtils.implementsParcelable(type);
    }

    public static boolean isBooleanType(Class<?> type) {
        return type.equals(boolean.class) || type.equals(Boolean.class);
    }

    public static boolean isBasicType(Class<?> type) {
        // char and Character count as basic, and so does String although it is an object type.
        return type.equals(byte.class) || type.equals(Byte.class) || type.equals(short.class) || type.equals(Short.class)
                || type.equals(char.class) || type.equals(Character.class) || type.equals(int.class) || type.equals(Integer.class)
                || type.equals(long.class) || type.equals(Long.class) || type.equals(float.class) || type.equals(Float.class)
                || type.equals(double.class) || type.equals(Double.class) || type.equals(String.class);
    }

    public static String encodeSerializable(Serializable o) {
    	// Wraps the throwing variant: any exception raised inside is logged and turned into a null
    	// return.
    	String ret = null;
		try {
			ret = encodeSerializableOrThrow(o);
		} catch (Exception e) {
			YLog.error(DaoHelper.class, "encodedSerializable fail, %s", e);
		}    	
    	return ret;
    }
    
    public static String encodeSerializableOrThrow(Serializable o) throws IOException {
    	AssertUtil.assertNotNull(o);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		// Base64.DEFAULT wraps long output with line breaks; decodeSerializable(String) decodes
		// with the same flag.
		String ret = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		YLog.debug("DaoHelper", "dev encoded Serializable string is %s.", ret);
    	return ret;
    }
    
    public static Object decodeSerializable(String s) {
    	// A null string means no stored value and yields null; an empty string reaches the length
    	// assertion instead.
    	if (s == null) {
    		YLog.debug("DaoHelper", "dev encodeStr is null.");
    		return null;
    	}
    	AssertUtil.assertNotZero(s.length());
    	byte[] bytes = Base64.decode(s, Base64.DEFAULT);
    	return decodeSerializable(bytes);
    }
    
    public static Object decodeSerializable(byte[] b) {
    	// Null and empty byte arrays both return null without opening a stream.
    	if (b == null || b.length == 0) {
    		return null;
    	}
    	
    	AssertUtil.assertNotNull(b);
    	ByteArrayInputStream bais = new ByteArrayInputStream(b);
    	Object o = null;
		try {
			// Construction reads and checks the serialization header, so bytes not written by an
			// ObjectOutputStream fail here with StreamCorruptedException, which is logged with the
			// raw bytes. Every other failure, such as an unknown class, is logged too, and o stays
			// null.
			ObjectInputStream s = new ObjectInputStream(bais);
			o = s.readObject();
		} catch (StreamCorruptedException e) {
			YLog.error(DaoHelper.class, "dev StreamCorruptedException source length: %d, %s, %s.", b.length, new String(b), Base64.encode(b, Base64.DEFAULT));
			YLog.error(DaoHelper.class, e);
		} catch (Exception e) {
			YLog.error(DaoHelper.class, "Exception when decodeSerializable %s, bytes len %d", e, b.length);
		}
		return o;
    }

	/**
	 * Builds "sql = <statement>, [a, b]" from op.getSql() and logs it under the dbdev tag. When
	 * getSql returns null only "sql = " is logged. When the pair is present, its second element
	 * must be non-null.
	 */
	public static void printSql(BaseDao.DBOp op) {
		Pair<String, String[]> strs = op.getSql();
		StringBuilder slog = new StringBuilder("sql = ");
		if (strs != null) {
			slog.append(strs.first);
			slog.append(", [");
			for (int i = 0; i < strs.second.length; i++) {
				if (i > 0) {
					slog.append(", ");
				}
				slog.append(strs.second[i]);
			}
			slog.append("]");
		}
		Log.i("dbdev", slog.toString());
	}

}
