/*
 * Stores objects of one class as rows of one table by reflecting over its public fields that carry
 * DBColumn, building DBOp statements for insert, update, delete and query. Field values are
 * encoded before use (booleans as 1/0, Serializable objects through DaoHelper's encoder,
 * primitives unchanged), and cursor rows are turned back into new instances by mapRow. Fields
 * flagged primary become equality conditions for key operations, while the other annotated fields
 * become values or value filters. List inserts and updates run inside runInTrans and report how
 * many elements succeeded. Primary-key column names are scanned once and cached for the
 * sole-column key methods.
 */
package com.duowan.mobile.db.dao;

import android.database.Cursor;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DaoHelper;
import com.duowan.mobile.db.utils.RowMapper;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ReflectionUtils;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing RowMapper lets every query pass this DAO itself to op.query, so mapRow decides how
 * rows become objects.
 */
public class ObjectDao<T> extends BaseDao implements RowMapper<T> {

	/**
	 * Cached primary-key column names; getKeyCols replaces the whole list rather than filling it,
	 * and getSoleColKeyName reads it directly.
	 */
	private ArrayList<String> mKeyCols = new ArrayList<String>();
	/**
	 * Set only after a class with at least one public field has been scanned; with no public
	 * fields the scan repeats on each call and the list stays empty.
	 */
	private AtomicBoolean mIsKeyColsGot = new AtomicBoolean(false);
	private final Class<T> mClass;

	protected ObjectDao(Class<T> clazz) {
		mClass = clazz;
	}

	public String getTableName() {
		return DaoHelper.tableNameOf(mClass);
	}

	protected DBOp getDBOp(int operation) {
		return super.getDBOp(getTableName(), operation);
	}

	public int getTotalCount() {
		return getDBOp(DBOp.SELECT).addOpColumn("count(*)").queryForInt();
	}

	/**
	 * Returns false when reflection or value encoding fails; the error is logged, not rethrown.
	 */
	public boolean insert(T value) {
		boolean result = true;
		try {
			insertOrUpdateOrThrow(value, true);
		} catch (IllegalArgumentException e) {
			YLog.error(this, e);
			result = false;
		} catch (IllegalAccessException e) {
			YLog.error(this, e);
			result = false;
		}
		return result;
	}

	/**
	 * A null or empty list returns 0 without opening a transaction; elements are inserted one by
	 * one, so a failed element is not counted but does not stop the rest.
	 */
	public int insert(List<T> list) {
		int count = 0;
		if (!FP.empty(list)) {
			InsertListTransaction transaction = new InsertListTransaction(list);
			runInTrans(transaction);
			count = transaction.getSucceeded();
		}
		return count;
	}

	/**
	 * Primary fields become the WHERE conditions and every other annotated field is written as a
	 * new value.
	 */
	public boolean update(T value) {
		boolean result = false;
		try {
			insertOrUpdateOrThrow(value, false);
			result = true;
		} catch (IllegalArgumentException e) {
			YLog.error(this, e);
		} catch (IllegalAccessException e) {
			YLog.error(this, e);
		}
		return result;
	}

	/**
	 * Unlike the list insert, the transaction stops at the first failing element, so the count is
	 * the number of leading elements updated.
	 */
	public int update(List<T> values) {
		int count = 0;
		if (!FP.empty(values)) {
			UpdateTransaction trans = new UpdateTransaction(values);
			runInTrans(trans);
			count = trans.getSucceeded();
		}
		return count;
	}

	public boolean deleteByKey(T value) {
		boolean result = false;
		try {
			deleteByKeyOrThrow(value);
			result = true;
		} catch (IllegalArgumentException e) {
			YLog.error(this, e);
		} catch (IllegalAccessException e) {
			YLog.error(this, e);
		}
		return result;
	}

	/**
	 * Returns false when the class has zero or several primary columns, or when the value's class
	 * is not a supported type; the value is passed on as given, not encoded.
	 */
	public boolean deleteBySoleColKey(Object keyValue) {
		return !isSoleColKey() ? false : doDeleteOnSoleColKey(keyValue, true);
	}

	/**
	 * Reports true once the statement has run, whatever the number of rows it removed.
	 */
	private boolean doDeleteOnSoleColKey(Object keyValue, boolean checkValueCompatibility) {
		boolean result = false;
		if (checkValueCompatibility && !isSupportedValue(keyValue)) {
			result = false;
		} else {
			DBOp op = getDBOp(DBOp.DELETE);
			op.addWhereCondition(getSoleColKeyName(), "=", keyValue);
			op.execute();
			result = true;
		}
		return result;
	}

	public boolean isSupportedValue(Object value) {
		return DaoHelper.isSupportedType(value.getClass());
	}

	/**
	 * Needs at least one public field and at least one primary DBColumn field, otherwise throws;
	 * each primary field adds one equality condition on its encoded value.
	 */
	public void deleteByKeyOrThrow(T value) throws IllegalArgumentException, IllegalAccessException {
		final Class<?> clazz = mClass;
		Field[] fields = clazz.getFields();
		if (fields.length == 0) {
			throw new IllegalArgumentException("No fields of " + clazz + " are DBColumn decorated.");
		}
		final DBOp op = getDBOp(DBOp.DELETE);
		int keysCount = 0;
		for (Field field : fields) {
			DBColumn colAnno = field.getAnnotation(DBColumn.class);
			if (colAnno != null && colAnno.isPrimary()) {
				op.addWhereCondition(DaoHelper.columnNameOf(field), "=", getFieldValueOrThrow(value, field), false);
				++keysCount;
			}
		}
		if (keysCount == 0) {
			throw new IllegalArgumentException("No fields of " + clazz + " are decorated as primary.");
		}
		op.execute();
	}

	/**
	 * Returns the first matching row, or null when nothing matches, no key fields exist, or a
	 * field cannot be read.
	 */
	public T queryByKey(T value) {
		List<T> set = queryByKeyOrValue(value, true);
		return FP.empty(set) ? null : set.get(0);
	}

	/**
	 * Filters on every non-primary annotated field; returns null rather than an empty list when
	 * there is nothing to filter on.
	 */
	public List<T> queryByValue(T value) {
		return queryByKeyOrValue(value, false);
	}

	private List<T> queryByKeyOrValue(T value, boolean byKey) {
		List<T> set;
		final Class<T> clazz = mClass;
		Field[] fields = clazz.getFields();
		if (fields.length == 0) {
			set = null;
		} else {
			DBOp op = getDBOp(DBOp.SELECT);
			int relatedFieldsCount;
			try {
				relatedFieldsCount = 0;
				for (final Field field : fields) {
					final DBColumn colAnno = field.getAnnotation(DBColumn.class);
					if (colAnno != null) {
						// Comparing byKey with isPrimary picks the primary fields for key lookups
						// and the non-primary ones for value lookups.
						if (byKey == colAnno.isPrimary()) {
							op.addWhereCondition(DaoHelper.columnNameOf(field), "=",
									getFieldValueOrThrow(value, field), false);
							++relatedFieldsCount;
						}
					}
				}
			} catch (IllegalAccessException e) {
				YLog.error(this, e);
				return null;
			}
			// With no matching fields no query is run, so the whole table is never returned by
			// mistake.
			set = relatedFieldsCount == 0 ? null : op.query(this);
		}
		return set;
	}

	/**
	 * The key goes through the same encoding as field values, so a Boolean true key is matched as
	 * 1.
	 */
	public T queryBySoleColKey(Object keyValue) {
		T result = null;
		if (keyValue == null || !isSoleColKey()) {
			YLog.error(this, "DB Error : cannot queryBySoleColKey : %s.", keyValue);
		} else {
			DBOp op = getDBOp(DBOp.SELECT);
			op.addWhereCondition(getSoleColKeyName(), "=", getEncodedValueOrThrow(keyValue));
			List<T> list = op.query(this);
			return FP.empty(list) ? null : list.get(0);
		}
		return result;
	}

	public List<T> queryByLimit(int offset, int limit) {
		return getDBOp(DBOp.SELECT).setOffsetAndLimit(offset, limit).query(this);
	}

	public List<T> queryAll() {
		DBOp op = getDBOp(DBOp.SELECT);
		return op.query(this);
	}

	public void deleteAll() {
		DBOp op = getDBOp(DBOp.DELETE);
		op.execute();
	}

	/**
	 * On insert every annotated field, primary ones included, becomes a value pair; on update
	 * primary fields move to the WHERE clause instead. Both kinds are counted, so an update of a
	 * class whose only annotated fields are primary still executes.
	 */
	private void insertOrUpdateOrThrow(T value, boolean insert) throws IllegalArgumentException,
			IllegalAccessException {
		final Class<?> clazz = mClass;
		Field[] fields = clazz.getFields();
		if (fields.length == 0) {
			throw new IllegalArgumentException("No fields of " + clazz + " are DBColumn decorated.");
		}
		DBOp op = getDBOp(insert ? DBOp.INSERT : DBOp.UPDATE);
		int addedValueCount = 0;
		boolean logSql = false;
		for (final Field field : fields) {
			final DBColumn colAnno = field.getAnnotation(DBColumn.class);
			if (colAnno != null) {
				final Object fieldValue = getFieldValueOrThrow(value, field);
				if (insert || !colAnno.isPrimary()) {
					op.addValuePair(DaoHelper.columnNameOf(field), fieldValue);
				} else {
					op.addWhereCondition(DaoHelper.columnNameOf(field), "=", fieldValue);
				}
				++addedValueCount;
			}
		}
		if (addedValueCount == 0) {
			throw new IllegalArgumentException("Failed to get value of " + value
					+ ", either because there are no field of class " + value.getClass()
					+ " is decorated by DBColumn, or you don't implements Serializable or Parcelable properly.");
		}
		if (logSql) {
			DaoHelper.printSql(op);
		}
		op.execute();
	}

	private Object getFieldValueOrThrow(Object value, Field field) throws IllegalArgumentException,
			IllegalAccessException {
		Object object = field.get(value);
		return getEncodedValueOrThrow(object);
	}

	/**
	 * Example: Boolean.TRUE encodes to 1 and null stays null. An IOException from serialization is
	 * wrapped so callers only deal with IllegalArgumentException.
	 */
	private Object getEncodedValueOrThrow(Object value) throws IllegalArgumentException {
		Object result = null;
		if (value == null) {
			result = null;
		} else {
			int type = DaoHelper.getInterpretationTypeOf(value.getClass());
			// TYPE_UNSUPPORTED leaves the result null.
			switch (type) {
			case DaoHelper.TYPE_BOOLEAN:
				// booleans are stored as 1 / 0
				result = (Boolean) value ? 1 : 0;
				break;
			case DaoHelper.TYPE_SERIALIZABLE:
				// serializable objects are stored encoded
				try {
					result = DaoHelper.encodeSerializableOrThrow((Serializable) value);
				} catch (IOException e) {
					YLog.error(this, e);
					throw new IllegalArgumentException(e);
				}
				break;
			case DaoHelper.TYPE_PRIMITIVE:
				result = value;
				break;
			}
		}
		return result;
	}

	/**
	 * Builds a fresh instance through createInstance and fills each annotated field with the
	 * getter matching its declared type, looked up by column name. Byte, char and short are
	 * narrowed from an int, so a stored 300 read into a byte field becomes 44. Serializable fields
	 * are decoded only when the stored string is non-empty, otherwise they keep their default;
	 * fields of any other type are left untouched. Any reflection failure yields null for this
	 * row.
	 */
	public T mapRow(Cursor cursor, int rowNum) {
		T obj = null;
		final Class<T> clazz = mClass;
		try {
			obj = createInstance(clazz);
			final Field[] fields = clazz.getFields();
			for (Field field : fields) {
				final DBColumn colAnno = field.getAnnotation(DBColumn.class);
				if (colAnno != null) {
					final Class<?> fieldType = field.getType();
					final String fieldName = DaoHelper.columnNameOf(field);
					if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
						field.set(obj, DaoHelper.getInt(fieldName, cursor));
					} else if (fieldType.equals(byte.class) || fieldType.equals(Byte.class)) {
						field.set(obj, (byte) DaoHelper.getInt(fieldName, cursor));
					} else if (fieldType.equals(char.class) || fieldType.equals(Character.class)) {
						field.set(obj, (char) DaoHelper.getInt(fieldName, cursor));
					} else if (fieldType.equals(short.class) || fieldType.equals(Short.class)) {
						field.set(obj, (short) DaoHelper.getInt(fieldName, cursor));
					} else if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
						field.set(obj, DaoHelper.getLong(fieldName, cursor));
					} else if (fieldType.equals(String.class)) {
						field.set(obj, DaoHelper.getString(fieldName, cursor));
					} else if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {
						field.set(obj, DaoHelper.getBool(fieldName, cursor));
					} else if (fieldType.equals(float.class) || fieldType.equals(Float.class)) {
						field.set(obj, DaoHelper.getFloat(fieldName, cursor));
					} else if (fieldType.equals(double.class) || fieldType.equals(Double.class)) {
						field.set(obj, DaoHelper.getDouble(fieldName, cursor));
					} else {
						// Types not matched above are filled only when they implement
						// Serializable.
						if (ReflectionUtils.implementsSerializable(fieldType)) {
							final String val = DaoHelper.getString(fieldName, cursor);
							if (!StringUtils.isNullOrEmpty(val)) {
								Object value = DaoHelper.decodeSerializable(val);
								field.set(obj, value);
							}
						}
					}
				}
			}
		} catch (SecurityException e) {
			YLog.error(this, e);
			obj = null;
		} catch (IllegalArgumentException e) {
			YLog.error(this, e);
			obj = null;
		} catch (IllegalAccessException e) {
			YLog.error(this, e);
			obj = null;
		}
		return obj;
	}

	/**
	 * Requires a public no-argument constructor; the null arrays select that constructor and call
	 * it with no arguments. Any reflective failure is logged and yields null.
	 */
	private T createInstance(final Class<T> clazz) {
		Object result = null;
		try {
			Constructor<T> constr = clazz.getConstructor((Class<?>[]) null);
			result = constr.newInstance((Object[]) null);
		} catch (SecurityException e) {
			YLog.error(this, e);
		} catch (NoSuchMethodException e) {
			YLog.error(this, e);
		} catch (IllegalArgumentException e) {
			YLog.error(this, e);
		} catch (InstantiationException e) {
			YLog.error(this, e);
		} catch (IllegalAccessException e) {
			YLog.error(this, e);
		} catch (InvocationTargetException e) {
			YLog.error(this, e);
		}
		return (T) result;
	}

	/**
	 * True only when exactly one field is flagged primary.
	 */
	public boolean isSoleColKey() {
		return FP.size(getKeyCols()) == 1;
	}

	/**
	 * Reads the cache without filling it, so call isSoleColKey first; both public callers do.
	 */
	private String getSoleColKeyName() {
		return mKeyCols.get(0);
	}

	/**
	 * The list is built in a local variable and assigned before the flag is set, so a reader that
	 * sees the flag also sees the finished list.
	 */
	private List<String> getKeyCols() {
		ArrayList<String> cols;
		if (mIsKeyColsGot.get()) {
			cols = mKeyCols;
		} else {
			final Class<?> clazz = mClass;
			final Field[] fields = clazz.getFields();
			if (fields.length == 0) {
				cols = mKeyCols;
			} else {
				ArrayList<String> keyCols = new ArrayList<String>();
				for (final Field field : fields) {
					final DBColumn colAnno = field.getAnnotation(DBColumn.class);
					if (colAnno != null && colAnno.isPrimary()) {
						keyCols.add(DaoHelper.columnNameOf(field));
					}
				}
				mKeyCols = keyCols;
				mIsKeyColsGot.set(true);
				cols = mKeyCols;
			}
		}
		return cols;
	}

	/**
	 * 插入一组数据
	 */
	private class InsertListTransaction implements Runnable {
		private List<T> mList;
		private int mSucceeded;

		public InsertListTransaction(List<T> list) {
			mList = list;
		}

		@Override
		public void run() {
			// Reset so a repeated run counts afresh; insert catches its own errors, so one bad
			// element never ends the loop.
			mSucceeded = 0;
			if (mList != null) {
				for (T e : mList) {
					if (insert(e)) {
						++mSucceeded;
					}
				}
			}
		}

		public int getSucceeded() {
			return mSucceeded;
		}
	}
	/**
	 * 更新一组数据
	 */
	private class UpdateTransaction implements Runnable {
		/**
		 * The collection passed in by update, read once per run.
		 */
		private Collection<T> mValues;
		private int mSucceeded;

		public UpdateTransaction(Collection<T> values) {
			mValues = values;
		}

		@Override
		public void run() {
			mSucceeded = 0;
			try {
				Collection<T> list = mValues;
				if (!FP.empty(list)) {
					for (T e : list) {
						// A failure here leaves the loop, so remaining elements are skipped and
						// the count stops at the elements already updated.
						insertOrUpdateOrThrow(e, false);
						++mSucceeded;
					}
				}
			} catch (IllegalArgumentException e) {
				YLog.error(this, e);
			} catch (IllegalAccessException e) {
				YLog.error(this, e);
			}
		}

		public int getSucceeded() {
			return mSucceeded;
		}
	}
}
