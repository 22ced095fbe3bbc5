/*
 * Checks the store's buddy and folder comparators and its queue of messages whose contact is not
 * known yet. The sort test builds minimal buddies and folders with the two helpers and sorts them
 * with the static comparators. The queue tests clear the shared ImStore.instance, queue a message
 * through popImMsg while signed out, then sign in, drain the main looper and call reFreshMsgQueue.
 * The received method is registered by name as the E_ImChat_MsgReceived handler and collects each
 * announced message for the assertions.
 */
package com.duowan.sdk.im.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.im.ImModule;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImStoreTest {

    /**
     * Fills only the fields the comparator reads: nick, online status, and vipInfo, where null
     * means not a VIP.
     */
    static TypeInfo.BuddyInfo buddy(String nick, TypeInfo.OnLineStatus status, boolean vip) {
        TypeInfo.BuddyInfo b = new TypeInfo.BuddyInfo();
        b.userInfo = new TypeInfo.UserInfo();
        b.userInfo.baseInfo = new TypeInfo.UserBaseInfo();
        b.userInfo.baseInfo.nick = nick;
        b.status = new TypeInfo.UserStatus();
        b.status.status = status;
        b.vipInfo = vip ? new TypeInfo.VipInfo() : null;
        return b;
    }

    /**
     * Only the id is set; the sort test relies on id 0 going first.
     */
    static TypeInfo.BuddyGroup folder(long id) {
        TypeInfo.BuddyGroup g = new TypeInfo.BuddyGroup();
        g.groupId = id;
        return g;
    }

    /** Buddies: online (hidden counts as offline) first, then VIPs, then by nick; the blacklist folder leads. */
    @Test
    public void buddiesAndFoldersSort() {
        TypeInfo.BuddyInfo hidden = buddy("amy", TypeInfo.OnLineStatus.OnLineStatusHide, false);
        TypeInfo.BuddyInfo vip = buddy("zed", TypeInfo.OnLineStatus.OnLineStatusOffline, true);
        TypeInfo.BuddyInfo busy = buddy("yan", TypeInfo.OnLineStatus.OnLineStatusBusy, false);
        TypeInfo.BuddyInfo bob = buddy("bob", TypeInfo.OnLineStatus.OnLineStatusOffline, false);
        List<TypeInfo.BuddyInfo> buddies = new ArrayList<TypeInfo.BuddyInfo>(Arrays.asList(hidden, vip, busy, bob));
        Collections.sort(buddies, ImStore.buddyInfoComparator);
        // Trace: busy is the only buddy online, so it leads. Hidden ranks with offline, so of the
        // other three the VIP zed comes next, then amy before bob by nick.
        assertEquals(Arrays.asList(busy, vip, hidden, bob), buddies);

        List<TypeInfo.BuddyGroup> folders = new ArrayList<TypeInfo.BuddyGroup>(Arrays.asList(folder(3), folder(0), folder(5)));
        Collections.sort(folders, ImStore.buddyGroupInfoComparator);
        // Ids 3, 0, 5 must come out as 0, 5, 3: id 0 first, then the other two in the order the
        // comparator gives them.
        assertEquals(Arrays.asList(0L, 5L, 3L), Arrays.asList(folders.get(0).groupId, folders.get(1).groupId, folders.get(2).groupId));
    }

    /**
     * Filled by the received callback; JUnit makes a new test instance, and so a new empty list,
     * for each test.
     */
    final List<ImChatModule.ImMessage> received = new ArrayList<ImChatModule.ImMessage>();

    /**
     * ModuleCenter calls this by the name passed to addEventTo, so the name and parameters must
     * stay as they are; args[0] is cast to the message.
     */
    public void received(Integer event, Object[] args) {
        received.add((ImChatModule.ImMessage) args[0]);
    }

    /** A message from a contact not known yet waits, and is announced once the contact is known. */
    @Test
    public void messagesOfUnknownContactsWaitForTheirInfo() {
        // With the singleton cleared, getInstance builds a new store, so a queue left by another
        // test cannot leak in.
        ImStore.instance = null; // a store of this app only
        ImChatModule.ImMessage msg = new ImChatModule.ImMessage();
        msg.msgText = "early";
        msg.contact = new ImModule.ImContact(ImModule.ImContactType.Buddy, 100001, 0, 0);
        // True here means the message was held back rather than announced.
        assertTrue(ImStore.getInstance().popImMsg(msg)); // nobody is signed in: no one is known

        ModuleCenter.addEventTo(E_Event_Biz.E_ImChat_MsgReceived, this, "received");
        LoginModel.login("carol", "pw", new TypeInfo.LoginOption()); // the world's first user, 100001
        // Runs the login work posted to the main looper, so the contact is known before the queue
        // is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        // Re-examines the waiting queue; the held message is now announced through the event and
        // lands in received.
        ImStore.getInstance().reFreshMsgQueue();
        assertTrue(received.contains(msg));
        // Now that the contact is known, the same message is no longer held back.
        assertFalse(ImStore.getInstance().popImMsg(msg));
    }

    /** A message still waiting at logout is not announced to the account that signs in next. */
    @Test
    public void aWaitingMessageIsDroppedAtLogout() {
        ImStore.instance = null;
        ImChatModule.ImMessage msg = new ImChatModule.ImMessage();
        msg.msgText = "early";
        msg.contact = new ImModule.ImContact(ImModule.ImContactType.Buddy, 100001, 0, 0);
        assertTrue(ImStore.getInstance().popImMsg(msg));
        // The logout between queueing and the next sign-in is what must drop the held message.
        ModuleCenter.callInterface(E_Interface_Biz.E_logout);

        ModuleCenter.addEventTo(E_Event_Biz.E_ImChat_MsgReceived, this, "received");
        LoginModel.login("carol", "pw", new TypeInfo.LoginOption());
        shadowOf(Looper.getMainLooper()).idle();
        ImStore.getInstance().reFreshMsgQueue();
        // Even after the same contact becomes known again, the dropped message is never announced.
        assertFalse(received.contains(msg));
    }
}
