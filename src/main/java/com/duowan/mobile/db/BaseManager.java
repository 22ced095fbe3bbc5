package com.duowan.mobile.db;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Opens the databases that a subclass names and hands them to its DAOs. Reads run on the calling
 * thread; writes are posted to one thread per database, so they run in order. Databases that are
 * not global (those named after the logged-in user) are closed by stop().
 */
public abstract class BaseManager {

    public static class DBInfo {
        public final String name;
        public final boolean isGlobal;

        public DBInfo(String name, boolean isGlobal) {
            this.name = name;
            this.isGlobal = isGlobal;
        }
    }

    private final Map<String, DBHelper> mHelpers = new HashMap<String, DBHelper>();
    private final Map<String, Boolean> mGlobal = new HashMap<String, Boolean>();
    private final Map<String, ExecutorService> mWriters = new HashMap<String, ExecutorService>();

    /** The helper of the named database, or null for a name this manager doesn't keep. */
    protected abstract DBHelper createDb(String dbName);

    protected abstract List<DBInfo> getDBInfoList();

    /** Opens the databases of getDBInfoList. */
    public void start() {
        for (DBInfo info : getDBInfoList()) {
            synchronized (this) {
                mGlobal.put(info.name, info.isGlobal);
            }
            getDatabase(info.name);
        }
    }

    /** Closes the databases that are not global. */
    public synchronized void stop() {
        for (Iterator<Map.Entry<String, DBHelper>> it = mHelpers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DBHelper> e = it.next();
            if (!Boolean.TRUE.equals(mGlobal.get(e.getKey()))) {
                e.getValue().close();
                it.remove();
            }
        }
    }

    /** The open database of that name, opened on first use; null when it can't be had. */
    protected synchronized SQLiteDatabase getDatabase(String dbName) {
        DBHelper helper = mHelpers.get(dbName);
        if (helper == null) {
            helper = createDb(dbName);
            if (helper == null) {
                YLog.error(this, "no database named %s", dbName);
                return null;
            }
            mHelpers.put(dbName, helper);
        }
        return helper.getWritableDatabase();
    }

    /** Runs the task on the database's write thread, after the tasks posted before it. */
    protected void postWriteTask(String dbName, final Runnable task) {
        ExecutorService writer;
        synchronized (this) {
            writer = mWriters.get(dbName);
            if (writer == null) {
                writer = ThreadPoolFactory.getSingleThreadPool();
                mWriters.put(dbName, writer);
            }
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    YLog.error(BaseManager.this, "write task failed: %s", YLog.stackTraceOf(e));
                }
            }
        });
    }
}
