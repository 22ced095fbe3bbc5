package com.duowan.pad.Im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.view.TabBar;
import com.duowan.pulltorefresh.PullToRefreshListView;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.im.ImChatModule;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import webservices.WebServices;

@RunWith(RobolectricTestRunner.class)
public class ImJobTest {

    static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try { line.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (Exception e) { line.append(" #").append(view.getId()); }
        }
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    @BeforeClass
    public static void web() throws Exception { WebServices.start(); }

    static void signIn(String name) throws Exception {
        Ln.call(E_Interface_Biz.E_userLogin, name, "pw");
        run(2500);
    }

    static void tab(Activity home, int index) throws Exception {
        ((TabBar) home.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        run(300);
    }

    @Test
    public void explore() throws Exception {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        run(1000);
        signIn("bob");
        long bobImid = SelfInfoModel.imid();
        long bob = SelfInfoModel.uid();
        Ln.call(E_Interface_Biz.E_logout);
        run(500);
        signIn("alice");

        // search bob by his number and ask him to be a buddy
        tab(home, 5);
        Dialog search = ImSearch.getInstance().getDialog();
        search.findViewById(R.id.im_search_buddy_text).performClick();
        ((EditText) search.findViewById(R.id.im_search_edit)).setText(String.valueOf(bobImid));
        search.findViewById(R.id.im_search_button).performClick();
        run(500);
        System.out.println("SEARCH RESULT " + ((TextView) search.findViewById(R.id.im_search_result_name)).getText());
        search.findViewById(R.id.im_search_result_button).performClick();
        run(500);
        search.findViewById(R.id.im_verify_post).performClick();
        run(2500);
        System.out.println("isBuddy " + ImModel.isBuddy(bob));
        search.dismiss();
        run(300);

        // the buddy list
        tab(home, 3);
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.im_browser);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        int g = -1, c = -1;
        for (int i = 0; i < a.getGroupCount(); i++) {
            System.out.println("GROUP " + i + " " + a.getGroup(i) + " n=" + a.getChildrenCount(i));
            for (int j = 0; j < a.getChildrenCount(i); j++) {
                Object child = a.getChild(i, j);
                System.out.println("  CHILD " + child);
                if (child instanceof TypeInfo.BuddyInfo && ((TypeInfo.BuddyInfo) child).userInfo != null && ((TypeInfo.BuddyInfo) child).userInfo.baseInfo.uid == bob) { g = i; c = j; }
            }
        }
        list.expandGroup(g);
        run(200);
        print(list, "L ");
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        list.performItemClick(null, flat, 0);
        run(500);
        Fragment chat = home.getFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("CHAT " + chat);
        print(chat.getView(), "C ");
        EditText input = (EditText) chat.getView().findViewById(R.id.chat_input);
        input.setText("hello bob");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(500);
        List<TypeInfo.ImMsg> sent = ImModel.getUserMsg(bob, 0, 10);
        System.out.println("SENT " + sent.size() + " " + (sent.isEmpty() ? "" : sent.get(0).msgText));
        print(chat.getView(), "C ");

        // an image from the picker
        chat.getView().findViewById(R.id.more_btn).performClick();
        run(200);
        android.widget.PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.local).performClick();
        run(200);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        System.out.println("PICK " + pick.intent.getComponent());
        java.io.File pic = new java.io.File(home.getFilesDir(), "pic.png");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(pic)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectPhoto", pic.getPath()));
        run(500);

        // a voice note
        chat.getView().findViewById(R.id.input_type_btn).performClick();
        View voice = chat.getView().findViewById(R.id.voice_input_btn);
        long t = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(1100);
        voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 1, 1, 0));
        run(500);
        for (TypeInfo.ImMsg m : ImModel.getUserMsg(bob, 0, 10)) System.out.println("STORED " + m.msgText);
        print(chat.getView(), "C2 ");

        // bob answers
        Ln.call(E_Interface_Biz.E_logout);
        run(500);
        signIn("bob");
        tab(home, 2);
        print(home.findViewById(R.id.inform_browser), "I ");
        ListView inform = (ListView) home.findViewById(R.id.inform_browser);
        for (int i = 0; i < inform.getAdapter().getCount(); i++) System.out.println("IITEM " + i + " " + inform.getAdapter().getItem(i));
        inform.performItemClick(null, inform.getAdapter().getCount() - 1, 0);
        run(500);
        chat = home.getFragmentManager().findFragmentById(R.id.content_frame);
        print(chat.getView(), "B ");
        input = (EditText) chat.getView().findViewById(R.id.chat_input);
        input.setText("hi alice");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(500);
        Ln.call(E_Interface_Biz.E_logout);
        run(500);
        signIn("alice");
        System.out.println("UNREAD " + com.duowan.sdk.def.Properties.imInform.get());
        tab(home, 2);
        print(home.findViewById(R.id.inform_browser), "I2 ");
        inform = (ListView) home.findViewById(R.id.inform_browser);
        inform.performItemClick(null, inform.getAdapter().getCount() - 1, 0);
        run(500);
        chat = home.getFragmentManager().findFragmentById(R.id.content_frame);
        print(chat.getView().findViewById(R.id.chat_list), "A ");
        System.out.println("UNREAD2 " + com.duowan.sdk.def.Properties.imInform.get());

        // search a group and join it
        tab(home, 5);
        search = ImSearch.getInstance().getDialog();
        search.findViewById(R.id.im_search_group_text).performClick();
        ((EditText) search.findViewById(R.id.im_search_edit)).setText("5001");
        search.findViewById(R.id.im_search_button).performClick();
        run(500);
        System.out.println("GSEARCH " + ((TextView) search.findViewById(R.id.im_search_result_name)).getText() + " vis " + search.findViewById(R.id.im_search_result_layout).getVisibility());
        search.findViewById(R.id.im_search_result_button).performClick();
        run(2500);
        System.out.println("myGroup " + ImModel.isMyGroup(5001, 5001));
        search.dismiss();
        run(300);
        tab(home, 3);
        list = (ExpandableListView) home.findViewById(R.id.im_browser);
        a = list.getExpandableListAdapter();
        for (int i = 0; i < a.getGroupCount(); i++) System.out.println("GGROUP " + i + " n=" + a.getChildrenCount(i));
        list.expandGroup(0);
        run(300);
        print(list, "G ");
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        run(300);
        print(list, "G2 ");
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        run(500);
        chat = home.getFragmentManager().findFragmentById(R.id.content_frame);
        print(chat.getView(), "GC ");
        input = (EditText) chat.getView().findViewById(R.id.chat_input);
        input.setText("hello group");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(500);
        for (TypeInfo.GroupMsg m : ImModel.getGroupMsg(5001, 5001, 0, 10)) System.out.println("GSTORED " + m.msgText);
        chat.getView().findViewById(R.id.user_info_btn).performClick();
        run(200);
        android.widget.PopupWindow pw = shadowOf(home.getApplication()).getLatestPopupWindow();
        print(pw.getContentView(), "PW ");
        System.out.println("PWclick " + pw.getContentView().findViewById(R.id.info).performClick());
        run(500);
        Fragment info = com.duowan.pad.liveroom.GroupInfoDialog.getInstance();
        System.out.println("GINFO " + info + " " + home.getFragmentManager().getFragments());
        print(((android.app.DialogFragment) info).getDialog().getWindow().getDecorView(), "GI ");
        ((android.app.DialogFragment) info).dismiss();
        run(300);
        tab(home, 2);
        print(home.findViewById(R.id.inform_browser), "I3 ");

        // group settings: the settings dialog, message notification, group list, a mode
        tab(home, 6);
        com.duowan.pad.dialog.LoginDialog ld = com.duowan.pad.dialog.LoginDialog.getInstance(home);
        View root = ld.getWindow().getDecorView();
        root.findViewById(R.id.msg_notify).performClick();
        run(300);
        root.findViewById(R.id.group_voice_setting).performClick();
        run(300);
        ListView groups = (ListView) root.findViewById(R.id.group_remind);
        print(groups, "GS ");
        groups.performItemClick(null, 1, 0);
        run(300);
        root.findViewById(R.id.rl_mode_shield).performClick();
        run(500);
        System.out.println("MODE " + com.duowan.pad.ui.utils.NotificationUtil.getGroupMsgMode(home, 5001));
        print(root.findViewById(R.id.choose_group_msg_mode), "CM ");
    }
}
