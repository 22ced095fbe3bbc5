/*
 * A lazily made singleton over one database whose name is built from the logged-in uid on every
 * call, so after a uid change calls reach that user's database. Writes go through postWriteTask to
 * the database's single write thread; reads call the DAO directly. getDao points the shared
 * MessageDao at the current database before each use.
 */
package com.duowan.mobile.im.db;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.db.dao.MessageDao;
import com.duowan.mobile.im.db.helper.MessageDBHelper;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.model.LoginInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's chat messages, in a database named after the uid. Writes are posted and
 * report 0 to the listener when done; reads run on the caller's thread.
 */
public class MessageManager extends BaseManager {
    private static final String MESSAGE_DB_NAME = "messageDb_";
    private static MessageManager sManager = null;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized MessageManager getInstance() {
        if (sManager == null) {
            sManager = new MessageManager();
        }
        return sManager;
    }

    @Override
    protected DBHelper createDb(String dbName) {
        // Only the current user's database name yields a helper. Any other name gets null, which
        // getDatabase logs and turns into a null database.
        return getDbName().equals(dbName) ? new MessageDBHelper(dbName) : null;
    }

    @Override
    protected List<DBInfo> getDBInfoList() {
        List<DBInfo> ret = new ArrayList<DBInfo>();
        // Marked not global, so stop() closes it, for example when the user changes.
        ret.add(new DBInfo(getDbName(), false));
        return ret;
    }

    private String getDbName() {
        // Example: uid 12345 gives "messageDb_12345".
        return MESSAGE_DB_NAME + LoginInfo.getInstance().getMyUid();
    }

    private MessageDao getDao() {
        MessageDao dao = MessageDao.getInstance();
        // Must run before every DAO call, because the DAO instance is shared and the database name
        // may have changed since the last call.
        dao.setDatabase(getDatabase(getDbName()));
        return dao;
    }

    /**
     * The listener is optional; a null one is skipped.
     */
    private static void done(OnSqlOpListener l) {
        if (l != null) {
            l.onDone(OnSqlOpListener.CODE_SUCCESS);
        }
    }

    public void saveMessage(final MessageInfo msg, final OnSqlOpListener l) {
        // The write queue is chosen by the uid at posting time, but getDao inside run looks up the
        // database again when the task runs.
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                getDao().saveMessageInfo(msg);
                // Reached only when the DAO call returns normally. If it throws, postWriteTask
                // logs the error and the listener is never called.
                done(l);
            }
        });
    }

    public void saveMessages(final List<MessageInfo> msgs, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                getDao().saveMessages(msgs);
                done(l);
            }
        });
    }

    public void updateMsgState(final int fromUid, final int toUid, final int msgId, final int state,
                               final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                getDao().updateMsgState(fromUid, toUid, msgId, state);
                done(l);
            }
        });
    }

    public void updateMsgState(final List<MessageInfo> msgs, final int state, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                getDao().updateMsgState(msgs, state);
                done(l);
            }
        });
    }

    /**
     * Runs on the calling thread without waiting for the write queue, so writes still queued are
     * not yet visible.
     */
    public List<MessageInfo> getUnsendMessage() {
        return getDao().getUnsendMessage();
    }

    public List<MessageInfo> getUnreadMessage(int friendUid) {
        return getDao().getUnreadMessage(friendUid);
    }
}
