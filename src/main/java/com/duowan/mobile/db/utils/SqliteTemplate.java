/*
 * Wraps an SQLiteDatabase so callers run queries and statements without handling exceptions. Reads
 * go through the private query, which opens a cursor, hands it to a CursorExtractor and closes it,
 * returning null on any failure. The public query methods turn that null into an empty list, null
 * or zero. Writes retry up to five times, 100 ms apart, but only on SQLiteDiskIOException; other
 * failures are logged or dropped. runInTrans commits only if the runnable finishes without an
 * exception, and it swallows that exception.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.SystemClock;
import android.util.Log;

import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 封装了SQLiteDatabase, 处理了异常, 兼容了接口, 提供了一些方便的方法.
 */
public class SqliteTemplate {

	private SQLiteDatabase	db;
	/**
	 * Counts extra attempts after the first, so a write runs at most six times.
	 */
	private static final int MAX_RETRY_TIMES = 5;

	public SqliteTemplate(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Errors from the runnable are logged and swallowed, so setTransactionSuccessful is skipped
	 * and endTransaction rolls back. The caller never learns of the failure.
	 */
	public void runInTrans(Runnable r) {
		try {
			try {
				db.beginTransaction();

				r.run();

				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				YLog.error(this, "runInTrans, e = " + e);
                YLog.printStackTraces(e.getStackTrace(), "dbdev");
			}
		}
		finally {
			// endTransaction failures are only logged at debug level, so the finally block never
			// throws.
			try {
				db.endTransaction();
			}
			catch (Exception e) {
				Log.d(getClass().getName(), "endTransaction, e = " + e);
			}
		}
	}

	public <T> List<T> query(String sql, String[] selectionArgs, RowMapper<T> mapper) throws DataAccessException {
		List<T> ret = query(sql, selectionArgs, new CursorExtractor<T>(mapper));

		// A null result from a failed query becomes an empty list, so callers see failure and no
		// rows alike.
		if (ret == null || ret.size() == 0) {
			ret = new ArrayList<T>();
		}
        return ret;
	}

	public <T> T queryForObject(String sql, String[] selectionArgs, RowMapper<T> mapper) throws DataAccessException {
		// Expecting one row pads an empty result to [null], so ret.get(0) returns null when no
		// rows come back. With several rows, the first is returned.
		List<T> ret = query(sql, selectionArgs, new CursorExtractor<T>(mapper, 1));
		if (ret == null || ret.size() == 0) {
			return null;
		}
		return ret.get(0);
	}

	public Integer queryForInt(String sql, String[] selectionArgs) {
        // With rowsExpected 1, at most one row gives a one-element list, so requiredSingleResult
        // returns the value or null. Two or more rows, or a failed query (null list), throw, and
        // the method falls back to 0.
        List<Integer> ret = query(sql, selectionArgs, new CursorExtractor<Integer>(new SingleIntegerColumnRowMapper(), 1));
        Integer result = 0;
        try {
            result = requiredSingleResult(ret);
            if (result == null) {
                result = 0;
            }
        } catch (Exception e) {
            result = 0;
        }
		return result;
	}

    public Integer queryForInt(String sql) {
        return queryForInt(sql, new String[]{});
    }

    public Integer queryForInt(String sql, String selectionArg) {
        return queryForInt(sql, new String[]{selectionArg});
    }

	public String queryForString(String sql, String[] selectionArgs) {
		// No rows gives [null] and so null; several rows yield the first.
		List<String> ret = query(sql, selectionArgs, new CursorExtractor<String>(new SingleStringColumnRowMapper(), 1));
		if (ret == null || ret.size() == 0) {
			return null;
		}
		return ret.get(0);
	}

	public Long queryForLong(String sql) {
		// Passes an empty argument array; as in queryForString, no rows or a failed query give
		// null.
		List<Long> ret = query(sql, new String[] {}, new CursorExtractor<Long>(new SingleLongColumnRowMapper(), 1));
		if (ret == null || ret.size() == 0) {
			return null;
		}
		return ret.get(0);
	}

	public void execute(String sql, String[] selectionArgs) {
        // Null arguments become an empty array so the logging loops and execSQL always receive an
        // array.
        if(selectionArgs == null) {
            selectionArgs = new String[]{};
        }

        int retryTimes = 0;
        while (true) {
            try {
                YLog.verbose("dbtrace", "%s", sql);

                // The list is built only for the verbose trace of the arguments.
                ArrayList<String> args = new ArrayList<String>();
                for(int i = 0; i < selectionArgs.length; ++i) {
                    args.add(selectionArgs[i]);
                }
                YLog.verbose("dbtrace", "%s", args.toString());

		        db.execSQL(sql, selectionArgs);
		        return;
            } catch (Exception e) {
                YLog.verbose("dbdev", "DB Error : execute fail, exeception = %s, sql = %s.", e, sql);
                // retry only on disk I/O errors
                if (retryTimes < MAX_RETRY_TIMES && e instanceof SQLiteDiskIOException) {
                    retryTimes ++;
                    SystemClock.sleep(100);
                } else {
                    // The full statement with its arguments is logged at error level only when the
                    // first attempt fails, or when an attempt fails after all five retries. A
                    // non-disk error after some retries is not logged this way.
                    if (retryTimes == 0 || retryTimes == MAX_RETRY_TIMES) {
                        StringBuilder sb = new StringBuilder(sql);
                        sb.append(", [");
                        for (int i = 0; i < selectionArgs.length; i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(selectionArgs[i]);
                        }
                        sb.append("]");
                        YLog.error("dbdev", "DB Error : execute fail, exeception = %s, sql = %s.", e, sb.toString());
                    }
                    // Gives up without telling the caller: execute returns normally even when the
                    // statement never ran.
                    break;
                }
            }
        }
	}

	public void execute(String sql) {
        // Same retry rule as execute(sql, args) but with no logging; any other failure is dropped.
        int retryTimes = 0;
        while (true) {
            try {
		        db.execSQL(sql);
		        return;
            } catch (Exception e) {
                if (retryTimes < MAX_RETRY_TIMES && e instanceof SQLiteDiskIOException) {
                    retryTimes ++;
                    SystemClock.sleep(100);
                } else {
                    break;
                }
            }
        }
	}

	// ///////////////////////////////////////////////// private method

	private <T> List<T> query(String sql, String[] selectionArgs, CursorExtractor<T> ce) {
		// Normalizes null arguments to an empty array before rawQuery.
		if(selectionArgs == null) {
			selectionArgs = new String[] {};
		}

		Cursor cs = null;

		List<T> ret = null;
		try {
			cs = db.rawQuery(sql, selectionArgs);
			ret = ce.extractData(cs);
		}
		catch (Exception e) {
            // Any failure, including one thrown by the row mapper, returns null; the finally block
            // still closes the cursor.
            return null;
		}
		finally {
			if (cs != null) {
				cs.close();
			}
		}

		return ret;
	}

	/**
	 * A null or empty collection throws EmptyResultDataAccessException, and more than one element
	 * throws IncorrectResultSizeDataAccessException, both with expected size 1. A single null
	 * element is returned as null.
	 */
	public static <T> T requiredSingleResult(Collection<T> results) throws DataAccessException {
		int size = (results != null ? results.size() : 0);
		if (size == 0) {
			throw new EmptyResultDataAccessException(1);
		}

		if (results.size() > 1) {
			throw new IncorrectResultSizeDataAccessException(1, size);
		}
		return results.iterator().next();
	}

	/**
	 * Reads the first column as a long; within this class only queryForLong uses it.
	 */
	private static class SingleLongColumnRowMapper implements RowMapper<Long> {

		@Override
		public Long mapRow(Cursor cursor, int rowNum) {
			return cursor.getLong(0);
		}
	}
}
