package com.duowan.pad.Im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePageJobTest;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.callback.ImCallback;
import com.yy.androidlib.util.notification.NotificationCenter;

import org.junit.Test;

public class ImNoticesTest extends ImScreens {

    /**
     * Buddy requests wait among the notices; agreeing makes a buddy, ignoring drops the request, and
     * a new request from a buddy hides no other. A dissolved group leaves a notice. Agreeing to a
     * group invitation or to a join request carries it out. A request that comes after the home page
     * is made anew comes once.
     */
    @Test
    public void requestsAreAgreedOrIgnored() throws Exception {
        signIn("carol");
        long carol = SelfInfoModel.uid();
        signIn("dave");
        long dave = SelfInfoModel.uid();
        signIn("alice");
        ImCallback.AddBuddy core = NotificationCenter.INSTANCE.getObserver(ImCallback.AddBuddy.class);
        core.onAddBuddyResponseReq(carol, "from carol", "carol", "c1", "");
        run(100);
        core.onAddBuddyResponseReq(dave, "from dave", "dave", "d1", "");
        run(300);
        tab(MESSAGES_TAB);
        assertEquals(2, Properties.imInform.get().intValue());
        ((ListView) home.findViewById(R.id.inform_browser)).performItemClick(null, 0, 0);
        run(500);
        assertEquals(0, Properties.imInform.get().intValue());
        ListView requests = (ListView) ImInform.getInstance().getDialog().findViewById(R.id.im_inform_helper_list);
        assertEquals(2, requests.getAdapter().getCount());
        View newest = requests.getAdapter().getView(0, null, requests);
        assertEquals("dave", ((TextView) newest.findViewById(R.id.im_inform_apply_nick)).getText().toString());
        newest.findViewById(R.id.im_inform_apply_reject).performClick();
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.im_inform_apply_agree).performClick();
        run(2500);
        assertTrue(ImModel.isBuddy(carol));
        assertTrue(!ImModel.isBuddy(dave));
        assertEquals(0, ImSqLite.queryApplyData(home).size());

        // a new request from carol, a buddy already, hides no other request
        core.onAddBuddyResponseReq(dave, "again from dave", "dave", "d2", "");
        run(100);
        core.onAddBuddyResponseReq(carol, "again from carol", "carol", "c2", "");
        run(300);
        requests = notices();
        assertEquals(2, requests.getAdapter().getCount());
        View older = requests.getAdapter().getView(1, null, requests);
        assertEquals("dave", ((TextView) older.findViewById(R.id.im_inform_apply_nick)).getText().toString());
        ImSqLite.deleteApplyData(home);
        ImInform.getInstance().dismiss();

        // a group dissolved: a notice tells its name
        NotificationCenter.INSTANCE.getObserver(ImCallback.GroupDelete.class).onGroupDelete(5001, 5001, "Group 5001");
        run(300);
        assertEquals(1, Properties.imInform.get().intValue());
        ((ListView) home.findViewById(R.id.inform_browser)).performItemClick(null, 0, 0);
        run(500);
        requests = (ListView) ImInform.getInstance().getDialog().findViewById(R.id.im_inform_helper_list);
        View notice = requests.getAdapter().getView(0, null, requests);
        assertEquals("The group Group 5001 was dissolved", ((TextView) notice.findViewById(R.id.im_inform_apply_type)).getText().toString());
        ImInform.getInstance().dismiss();

        // an invitation to a group and another user's request to join it are carried out when agreed
        signIn("bob");
        long bob = SelfInfoModel.uid();
        ImModel.searchGroup(5001);
        ImModel.joinGroup(5001, 5001, "");
        signIn("alice");
        NotificationCenter.INSTANCE.getObserver(ImCallback.GroupInvite.class)
                .onInviteUserToGroupRequest(5001, 5001, bob, SelfInfoModel.uid(), 77, "join us", "");
        run(300);
        ListView rows = notices();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.im_inform_apply_agree).performClick();
        run(1000);
        assertTrue(ImModel.isMyGroup(5001, 5001));
        ImInform.getInstance().dismiss();
        rows = notices();
        assertNotNull(HomePageJobTest.findText(rows.getAdapter().getView(0, null, rows), "You joined the group Group 5001"));
        ImInform.getInstance().dismiss();

        NotificationCenter.INSTANCE.getObserver(ImCallback.JoinGroup.class).onJoinGroupRequest(5001, 5001, carol, "let me in");
        run(300);
        rows = notices();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.im_inform_apply_agree).performClick();
        run(1000);
        signIn("carol");
        assertTrue(ImModel.isMyGroup(5001, 5001));

        // the home page made anew, as when the tablet turns, counts and keeps a request once
        homePage.recreate();
        home = homePage.get();
        run(500);
        int unread = Properties.imInform.get();
        int kept = ImSqLite.queryApplyData(home).size();
        core.onAddBuddyResponseReq(dave, "from dave", "dave", "d3", "");
        run(300);
        assertEquals(unread + 1, Properties.imInform.get().intValue());
        assertEquals(kept + 1, ImSqLite.queryApplyData(home).size());
    }

    private ListView notices() throws Exception {
        tab(MESSAGES_TAB);
        ((ListView) home.findViewById(R.id.inform_browser)).performItemClick(null, 0, 0);
        run(500);
        return (ListView) ImInform.getInstance().getDialog().findViewById(R.id.im_inform_helper_list);
    }
}
