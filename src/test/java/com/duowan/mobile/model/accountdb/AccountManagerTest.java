/*
 * Runs AccountManager against its accounts database. Save, update and delete run asynchronously
 * and report through an OnSqlOpListener, so each step waits on a latch that onDone counts down
 * before reading back. Reads return plain values, while a raw query on AccountEncryptInfo confirms
 * that the stored username and uid differ from the plain ones. The manager is started before use
 * and stopped at the end.
 */
package com.duowan.mobile.model.accountdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.framework.BasicConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * Waits up to 10 seconds. A false result means onDone never ran, and the test then fails with
     * a message instead of hanging.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("write task did not finish", latch.await(10, TimeUnit.SECONDS));
    }

    private static OnSqlOpListener countDown(final CountDownLatch latch) {
        return new OnSqlOpListener() {
            // The result code is ignored; only completion matters here.
            public void onDone(int code) {
                latch.countDown();
            }
        };
    }

    @Test
    public void savedAccountsAreStoredEncryptedAndReadBackPlain() throws Exception {
        BasicConfig.instance().setContext(RuntimeEnvironment.getApplication());
        AccountManager mgr = AccountManager.getInstance();
        mgr.start();

        AccountDBHelper.AccountInfo a = new AccountDBHelper.AccountInfo();
        a.username = "alice";
        a.passport = "alice";
        a.password = "secret";
        a.uid = 42;
        a.timeStamp = 1234567890123L;
        a.setGender(AccountDBHelper.Gender.MALE);
        CountDownLatch saved = new CountDownLatch(1);
        mgr.saveAccount(a, countDown(saved));
        await(saved);

        List<AccountDBHelper.AccountInfo> all = mgr.getAccounts();
        assertEquals(1, all.size());
        assertEquals("secret", all.get(0).password);
        // The long timestamp and the enum gender read back unchanged.
        assertEquals(1234567890123L, all.get(0).timeStamp);
        assertEquals(AccountDBHelper.Gender.MALE, all.get(0).gender);
        // found by uid through its encrypted form
        assertEquals("alice", mgr.getAccount(42).username);

        // nothing is stored in plain text
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("accounts", 0, null);
        // Opens the database named accounts directly, without the manager, to see the stored
        // columns.
        Cursor c = db.rawQuery("select username, uid from AccountEncryptInfo", null);
        assertTrue(c.moveToFirst());
        assertNotEquals("alice", c.getString(0));
        // The uid column is read as a string and compared with the decimal form of 42.
        assertNotEquals("42", c.getString(1));
        c.close();
        db.close();

        CountDownLatch updated = new CountDownLatch(1);
        // The password update goes by username, while the read-back goes by uid.
        mgr.updateAccountPassword("alice", "changed", countDown(updated));
        await(updated);
        assertEquals("changed", mgr.getAccount(42).password);

        CountDownLatch deleted = new CountDownLatch(1);
        // The third argument is passed as false. The account is gone afterwards, which leaves a
        // count of 0.
        mgr.deleteAccount("alice", countDown(deleted), false);
        await(deleted);
        assertEquals(0, mgr.getTotalCount());
        // a deleted user's uid finds no account
        assertNull(mgr.getAccount(42));
        mgr.stop();
    }
}
