package com.duowan.pad.Im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.callback.ImCallback;
import com.yy.androidlib.util.notification.NotificationCenter;

import org.junit.Test;

public class ImNoticesTest extends ImScreens {

    /**
     * Buddy requests wait among the notices; agreeing makes a buddy, ignoring drops the request. A
     * dissolved group leaves a notice.
     */
    @Test
    public void buddyRequestsAreAgreedOrIgnored() throws Exception {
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

        // a group dissolved: a notice tells its name
        NotificationCenter.INSTANCE.getObserver(ImCallback.GroupDelete.class).onGroupDelete(5001, 5001, "Group 5001");
        run(300);
        assertEquals(1, Properties.imInform.get().intValue());
        ((ListView) home.findViewById(R.id.inform_browser)).performItemClick(null, 0, 0);
        run(500);
        requests = (ListView) ImInform.getInstance().getDialog().findViewById(R.id.im_inform_helper_list);
        View notice = requests.getAdapter().getView(0, null, requests);
        assertEquals("The group Group 5001 was dissolved", ((TextView) notice.findViewById(R.id.im_inform_apply_type)).getText().toString());
    }
}
