/*
 * A single helper instance is created on the first `dao` call and owns the connection source.
 * Every entity class passes through `dao`, which ensures its table once per process and returns an
 * ORMLite DAO keyed by `Object`. The sync methods wrap one DAO call each and log any
 * `SQLException` through `L` under the tag "SqlHelper". The async methods queue those same sync
 * calls on one shared worker, so work submitted earlier finishes first. Query results reach the
 * main thread through a `Handler` bound to the main looper.
 */
package com.duowan.ark.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.duowan.ark.util.L;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's database (DB_NAME) through ORMLite. A table is created the first time its class is
 * used. The sync calls run on the caller's thread and give null (or nothing) on errors; the async
 * ones run one after another on a worker thread, and query results come to the listener on the
 * main thread, null when no row matches.
 */
public class SqlHelper extends OrmLiteSqliteOpenHelper {
    public static final String DB_NAME = "ark.db";
    private static final int DB_VERSION = 1;

    /**
     * Set lazily inside `dao` under the class lock. Later calls reuse it whatever `Context` they
     * pass, since the constructor keeps only the application context.
     */
    private static SqlHelper sHelper = null;
    /**
     * One thread runs one task at a time in submit order, so an `asyncCreateOrUpdate` followed by
     * an `asyncQueryForEq` sees the write.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /**
     * Classes whose table has been ensured in this process. `Set.add` is true only the first time,
     * so `createTableIfNotExists` runs once per class.
     */
    private final Set<Class<?>> mTables = new HashSet<Class<?>>();

    public interface OnQueryListener<T> {
        void onQueryResult(List<T> datas);
    }

    private SqlHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Tables are made on demand in `dao`, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized on the class, so helper creation and the table check are not raced by the
     * worker thread and callers.
     */
    public static synchronized <T> Dao<T, Object> dao(Context context, Class<T> clazz) throws SQLException {
        if (sHelper == null) {
            sHelper = new SqlHelper(context);
        }
        ConnectionSource cs = sHelper.getConnectionSource();
        if (sHelper.mTables.add(clazz)) {
            TableUtils.createTableIfNotExists(cs, clazz);
        }
        return DaoManager.createDao(cs, clazz);
    }

    @SuppressWarnings("unchecked")
    private static <T> Dao<T, Object> daoOf(Context context, T data) throws SQLException {
        // The cast is needed because `getClass` returns `Class<? extends T>`. The runtime class is
        // used, so an instance of a subclass maps to the subclass's table.
        return dao(context, (Class<T>) data.getClass());
    }

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the row was written.
     */
    public static <T> void syncCreateOrUpdate(Context context, T data) {
        try {
            daoOf(context, data).createOrUpdate(data);
        } catch (SQLException e) {
            L.error("SqlHelper", e);
        }
    }

    public static <T> void syncDelete(Context context, T data) {
        try {
            daoOf(context, data).delete(data);
        } catch (SQLException e) {
            L.error("SqlHelper", e);
        }
    }

    /**
     * Gives null both when no row has the id and when the query fails.
     */
    public static <T> T syncQueryForId(Context context, Class<T> clazz, Object id) {
        try {
            return dao(context, clazz).queryForId(id);
        } catch (SQLException e) {
            L.error("SqlHelper", e);
            return null;
        }
    }

    /**
     * Gives null only on failure; otherwise it returns the DAO's list unchanged.
     */
    public static <T> List<T> syncQueryForEq(Context context, Class<T> clazz, String field, Object value) {
        try {
            return dao(context, clazz).queryForEq(field, value);
        } catch (SQLException e) {
            L.error("SqlHelper", e);
            return null;
        }
    }

    public static <T> List<T> syncQueryForFieldValues(Context context, Class<T> clazz, Map<String, Object> values) {
        try {
            return dao(context, clazz).queryForFieldValues(values);
        } catch (SQLException e) {
            L.error("SqlHelper", e);
            return null;
        }
    }

    @SafeVarargs
    public static <T> void asyncCreateOrUpdate(final Context context, final T... datas) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                for (T data : datas) {
                    syncCreateOrUpdate(context, data);
                }
            }
        });
    }

    @SafeVarargs
    public static <T> void asyncDelete(final Context context, final T... datas) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                for (T data : datas) {
                    syncDelete(context, data);
                }
            }
        });
    }

    public static <T> void asyncQueryForEq(final Context context, final Class<T> clazz, final String field,
            final Object value, final OnQueryListener<T> listener) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                List<T> result = syncQueryForEq(context, clazz, field, value);
                // A failed query and zero matching rows both become null, so the listener cannot
                // tell them apart.
                final List<T> datas = result == null || result.isEmpty() ? null : result;
                sMain.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryResult(datas);
                    }
                });
            }
        });
    }
}
