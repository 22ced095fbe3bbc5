/*
 * Runs the forum message, forum and friend DAOs against real SQLite databases opened through their
 * helpers under Robolectric. The DAOs are singletons obtained by getInstance, so each test hands
 * in its database with setDatabase before use. setUp gives BasicConfig the application context
 * before each test.
 */
package com.duowan.mobile.im.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.im.db.helper.ForumDBHelper;
import com.duowan.mobile.im.db.helper.FriendInfoDBHelper;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.FriendInfo;
import com.duowan.mobile.utils.FP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAndFriendDaoTest {

    @Before
    public void setUp() {
        BasicConfig.instance().setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Every message goes to forum 9. uid, seqId and timeStamp vary so that ordering and lookups
     * can be checked.
     */
    private static ForumMessage msg(int uid, int seqId, long timeStamp, String text) {
        ForumMessage m = new ForumMessage();
        m.forumId = 9;
        m.uid = uid;
        m.seqId = seqId;
        m.timeStamp = timeStamp;
        m.msg = text;
        return m;
    }

    @Test
    public void forumMessagesRoundTripThroughTheirTable() {
        SQLiteDatabase db = new ForumDBHelper("forumDbTest").getWritableDatabase();
        ForumMessageDao dao = ForumMessageDao.getInstance();
        dao.setDatabase(db);
        // insert returns the number of rows written. The third text holds single quotes, to check
        // that they are stored intact.
        assertEquals(3, dao.insert(FP.toList(msg(1, 10, 300, "late"), msg(2, 11, 100, "early"), msg(1, 12, 200, "mid 'quoted'"))));

        // Latest is by timestamp: 300 beats 200 and 100 even though it was inserted first.
        assertEquals("late", dao.getLatestMsg(9).msg);
        // Limit 2 at offset 0 in ascending time gives timestamps 100 and then 200.
        List<ForumMessage> page = dao.getAscOrderedMsgsByLimit(9, 2, 0);
        assertEquals("early", page.get(0).msg);
        assertEquals("mid 'quoted'", page.get(1).msg);
        assertEquals(1, dao.getForumMsgCount(9, 200));

        // Two messages match before the state change and one after, since updateState moves the
        // message with forum 9, uid 1 and seq 10 to state 2.
        assertEquals(2, dao.getUnsendForumMessages(1).size());
        dao.updateState(9, 1, 10, 2);
        assertEquals(2, dao.getForumMsg(9, 1, 10).readState);
        assertEquals(1, dao.getUnsendForumMessages(1).size());

        dao.deleteForumMsg(9, 2, 11);
        assertNull(dao.getForumMsg(9, 2, 11));
        // Deleting forum 9, uid 2, seq 11 leaves the two uid-1 messages.
        assertEquals(2, dao.getMsgCountByForumId(9));

        ForumDao forums = ForumDao.getInstance();
        forums.setDatabase(db);
        ForumInfo f = new ForumInfo();
        f.forumId = 9;
        f.forumName = "team";
        forums.insert(f);
        // Sets the logo URL and forum number of forum 9 and leaves the name that was set at
        // insert.
        forums.updateForumLogoAndForumNum("http://logo", 777, 9);
        ForumInfo back = forums.queryBySoleColKey(9);
        assertEquals("team", back.forumName);
        assertEquals("http://logo", back.logoUrl);
        assertEquals(777, back.forumNum);
        // The list includes id 10, which has no row, and forum 9 is still removed.
        forums.deleteByIds(FP.toList(9, 10));
        assertEquals(0, forums.getTotalCount());
    }

    @Test
    public void friendsAreFoundByUidsAndRemovedInOneTransaction() {
        SQLiteDatabase db = new FriendInfoDBHelper("friendDbTest").getWritableDatabase();
        FriendInfoDao dao = FriendInfoDao.getInstance();
        dao.setDatabase(db);
        // Saves uids 5, 6 and 7, each with the second argument 3, which reads back as gid.
        dao.saveFriendList(FP.toList(5, 6, 7), 3);

        // Uid 8 has no row, so the result holds only 5 and 7, keyed by uid.
        SparseArray<FriendInfo> found = dao.getFriendInfoList(FP.toList(5, 7, 8));
        assertEquals(2, found.size());
        assertEquals(3, found.get(7).gid);
        assertTrue(dao.isFriend(6));

        dao.removeFriend(FP.toList(5, 6));
        assertFalse(dao.isFriend(6));
        // Removing 5 and 6 leaves only 7.
        assertEquals(1, dao.getFriendList().size());
    }
}
