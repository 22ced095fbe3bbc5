/*
 * Stores forum records and forum messages for the logged-in user in one database named after that
 * uid. Reads call the forum or message DAO directly and return its result. Every write is wrapped
 * in a Runnable and handed to postWriteTask with the database name; inside that Runnable the DAO
 * work runs first, and then the optional OnSqlOpListener receives onDone(0). Both DAOs are shared
 * instances that are rebound to the current user's database each time they are fetched, so calls
 * made after a different user logs in reach that user's database.
 */
package com.duowan.mobile.im.db;

import android.util.SparseArray;

import com.duowan.mobile.db.BaseManager;
import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.db.utils.DBHelper;
import com.duowan.mobile.im.custombubble.CustomBubbleInfoRetriever;
import com.duowan.mobile.im.db.dao.ForumDao;
import com.duowan.mobile.im.db.dao.ForumMessageDao;
import com.duowan.mobile.im.db.helper.ForumDBHelper;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.FP;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ForumManager extends BaseManager {
    private static final String FORUM_DB_NAME = "forumDb";
    private static ForumManager sManager = null;

    public static synchronized ForumManager getInstance() {

        if (sManager == null) {
            sManager = new ForumManager();
        }

        return sManager;
    }

    @Override
    protected DBHelper createDb(String dbName) {
        // Any database name other than the current user's gets no helper and yields null.
        return getDbName().equals(dbName) ? new ForumDBHelper(dbName) : null;
    }

    @Override
    protected List<DBInfo> getDBInfoList() {
        List<DBInfo> ret = new ArrayList<DBInfo>();
        ret.add(new DBInfo(getDbName(), false));
        return ret;
    }

    private String getDbName() {
        // No separator is added, so uid 123 becomes "forumDb123".
        return FORUM_DB_NAME + LoginInfo.getInstance().getMyUid();
    }


    private ForumDao getForumDao() {
        // Rebinding on every fetch keeps the shared DAO on the current uid's database; the message
        // DAO below works the same way.
        ForumDao dao = ForumDao.getInstance();
        dao.setDatabase(getDatabase(getDbName()));
        return dao;
    }

    private ForumMessageDao getMsgDao() {
        ForumMessageDao dao = ForumMessageDao.getInstance();
        dao.setDatabase(getDatabase(getDbName()));
        return dao;
    }

    public ForumInfo getForumInfo(final int forumId) {
        return getForumDao().queryBySoleColKey(forumId);
    }

    public List<ForumInfo> getForumInfos() {
        return getForumDao().queryAll();
    }

    public void removeForum(final int forumId, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                // The listener gets 0 without any check of whether a row was actually deleted.
                getForumDao().deleteBySoleColKey(forumId);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void updateForumProperty(final List<ImProtoParser.ImForumProperty> properties, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                // Each property updates only the logo URL and forum number of the forum whose id
                // matches it.
                for (ImProtoParser.ImForumProperty i : properties) {
                    getForumDao().updateForumLogoAndForumNum(i.logo_url, i.forum_num, i.forum_id);
                }
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void updateForumUnreadMsgCount(final int forumId, final int unreadCount, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                // The read and the write happen in the same write task, so the count is set on the
                // freshly read row. If the forum is not stored, nothing is written, but the
                // listener still gets 0.
                ForumInfo info = getForumDao().queryBySoleColKey(forumId);
                if (info != null) {
                    info.unreadMessageCount = unreadCount;
                    getForumDao().update(info);
                }
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void updateForumDisplayMode(final List<Integer> idList, final List<Integer> displayList, final OnSqlOpListener l) {
        // The two lists are parallel by index. If FP.empty reports idList empty or the sizes
        // differ, the method returns without posting anything and the listener is never called.
        if (FP.empty(idList) || idList.size() != displayList.size()) {
            return;
        }

        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                // All stored forums are indexed by forumId so each requested id is found without a
                // query per id.
                SparseArray<ForumInfo> map = new SparseArray<ForumInfo>();
                List<ForumInfo> forums = getForumInfos();
                for (ForumInfo info : forums) {
                    map.put(info.forumId, info);
                }

                ForumInfo info;
                for (int i = 0; i < idList.size(); i++) {
                    // Example: idList [5, 9] with displayList [1, 0] sets forum 5 to 1 and forum 9
                    // to 0; ids with no stored forum are skipped.
                    info = map.get(idList.get(i));
                    if (info != null) {
                        info.isForumDisplay = displayList.get(i);
                    }
                }

                // Every stored forum is written back, including those whose display value did not
                // change.
                getForumDao().update(forums);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void syncForumIdList(final List<Integer> ids, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                // A null or empty id list clears the forum table entirely.
                if (ids == null || ids.size() == 0) {
                    getForumDao().deleteAll();
                    if (l != null) {
                        l.onDone(0);
                    }
                    return;
                }
                // The set drops duplicate ids. Ids found among the stored forums are removed from
                // it, so what remains are the ids to insert.
                HashSet<Integer> newIds = new HashSet<Integer>(ids);
                List<ForumInfo> forums = getForumDao().queryAll();
                List<Integer> delList = new ArrayList<Integer>();
                // Example: stored forums 1, 2, 3 and ids [2, 3, 4] give delList [1] and leave {4}
                // in newIds.
                for (ForumInfo info : forums) {
                    if (!newIds.contains(info.forumId)) {
                        delList.add(info.forumId);
                    } else {
                        newIds.remove(info.forumId);
                    }
                }

                if (!FP.empty(delList)) {
                    getForumDao().deleteByIds(delList);
                }

                if (!FP.empty(newIds)) {
                    List<ForumInfo> insertList = new ArrayList<ForumInfo>();
                    for (Integer id : newIds) {
                        // New rows carry only the forum id; other fields keep ForumInfo's defaults
                        // until later updates fill them.
                        ForumInfo info = new ForumInfo();
                        info.forumId = id;
                        insertList.add(info);
                    }
                    getForumDao().insert(insertList);
                }
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void saveForumInfo(final List<ForumInfo> infos, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                // The whole list goes to insert unfiltered, so ForumDao decides how rows that
                // already exist are handled.
                getForumDao().insert(infos);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public ForumMessage getLatestMessage(int forumId) {
        return getMsgDao().getLatestMsg(forumId);
    }

    public boolean existForumMessage(int forumId, long timestamp) {
        // Returns true when the count returned for this forum and timestamp is non-zero.
        return getMsgDao().getForumMsgCount(forumId, timestamp) != 0;
    }

    public void updateMsgState(final int forumId, final int uid, final int seqId, final int state,
                               final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                // A message is identified by forum, sender uid and sequence id, the same three
                // values used by the lookup, delete and server-time calls.
                getMsgDao().updateState(forumId, uid, seqId, state);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void updateServerTime(final int forumId, final int uid, final int seqId, final int sendTime, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                getMsgDao().updateServerTime(forumId, uid, seqId, sendTime);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });

    }

    public void saveForumMsg(final List<ForumMessage> msgList, final OnSqlOpListener l) {
        // Saves without filling in custom bubbles.
        saveForumMsg(msgList, false, l);
    }

    public void saveForumMsg(final List<ForumMessage> msgList, final boolean fillBubble, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            public void run() {
                if (fillBubble) {
                    // Distinct sender uids are gathered so the retriever gets each uid once, in a
                    // single batch.
                    HashSet<Integer> uids = new HashSet<Integer>();
                    for (ForumMessage e : msgList) {
                        uids.add(e.uid);
                    }

                    CustomBubbleInfoRetriever bubbleInfoRetriever = CustomBubbleInfoRetriever.instance();
                    bubbleInfoRetriever.retrieveIfNeed(new ArrayList<Integer>(uids));

                    for (ForumMessage e : msgList) {
                        // Bubble filling runs before the uid filter below, so messages with uid 0
                        // are also looked up.
                        e.customBubble = bubbleInfoRetriever.getBubble(e.uid, true, false);
                    }
                }
                List<ForumMessage> validMsgList = new ArrayList<ForumMessage>();

                for (ForumMessage e : msgList) {
                    if (e.uid != 0) {//不保存数据异常的value
                        validMsgList.add(e);
                    }
                }
                // The insert runs even when every message was filtered out, and the listener still
                // gets 0.
                getMsgDao().insert(validMsgList);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public List<ForumMessage> getAscOrderedMsgsByLimit(int forumId, int limit, int offset) {
        // Limit and offset are passed straight through, so the DAO's query does the paging in
        // ascending order.
        return getMsgDao().getAscOrderedMsgsByLimit(forumId, limit, offset);
    }

    public int getMsgCountByForumId(int forumId) {
        return getMsgDao().getMsgCountByForumId(forumId);
    }

    public List<ForumMessage> getUnsendForumMessage() {
        // Only messages of the logged-in user are requested, using getMyUid.
        return getMsgDao().getUnsendForumMessages(LoginInfo.getInstance().getMyUid());
    }

    public ForumMessage getForumMsg(final int forumId, final int uid, final int seqId) {
        return getMsgDao().getForumMsg(forumId, uid, seqId);
    }

    public void deleteMsgs(final int forumId, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                // This touches only the message DAO, so the forum record stays; removeForum in
                // turn leaves the messages in place.
                getMsgDao().deleteMsgs(forumId);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void deleteForumMsg(final int forumId, final int uid, final int seqId, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                getMsgDao().deleteForumMsg(forumId, uid, seqId);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void updateForumMsg(final ForumMessage msg, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                getMsgDao().update(msg);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

    public void updateAllForumMsgState(final int forumId, final int state, final OnSqlOpListener l) {
        postWriteTask(getDbName(), new Runnable() {
            @Override
            public void run() {
                // The same state is set on every message of this forum in one DAO call.
                getMsgDao().updateAllState(state, forumId);
                if (l != null) {
                    l.onDone(0);
                }
            }
        });
    }

}
