package com.duowan.pad.liveroom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.sdk.def.E_Interface_Biz;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

@RunWith(RobolectricTestRunner.class)
public class LiveRoomJobTest {

    static { System.setProperty("javax.net.debug", "ssl:handshake"); }

    @BeforeClass
    public static void web() throws Exception {
        WebServices.start();
    }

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

    static void toast(String what) {
        System.out.println("TOAST after " + what + ": " + ShadowToast.getTextOfLatestToast());
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        run(1500);
        Ln.call(E_Interface_Biz.E_userLogin, "carol", "pw");
        run(1000);
        System.out.println("logined " + Ln.isUserLogined());
        StartActivity.channel(home, 1001, 0, "", "Night Songs");
        run(6000);
        View room = home.findViewById(R.id.liveroom_flayout);
        print(room, "");
        TextView input = (TextView) home.findViewById(R.id.input_edit);
        input.setText("hello there");
        home.findViewById(R.id.send_button).performClick();
        run(500);
        toast("send");
        home.findViewById(R.id.smile_button).performClick();
        run(300);
        System.out.println("==== SUBCHANNELS");
        home.findViewById(R.id.btn_sub_channel_list).performClick();
        run(1500);
        print(home.findViewById(R.id.liveroom_list), "");
        View room3 = findText(home.findViewById(R.id.liveroom_list), "Room 3");
        ((View) room3.getParent()).performClick();
        run(1000);
        ChannelPasswordDialog dlg = ChannelPasswordDialog.getInstance();
        System.out.println("pwd dialog " + dlg.isVisible());
        print(dlg.getDialog().getWindow().getDecorView(), "");
        ((TextView) dlg.getDialog().findViewById(R.id.password_edit)).setText("wrong");
        dlg.getDialog().findViewById(R.id.confirm_btn).performClick();
        run(1000);
        toast("wrong pwd");
        System.out.println("pwd dialog " + dlg.isVisible());
        ((TextView) dlg.getDialog().findViewById(R.id.password_edit)).setText("pass900000003");
        dlg.getDialog().findViewById(R.id.confirm_btn).performClick();
        run(1000);
        toast("right pwd");
        System.out.println("pwd dialog " + dlg.isVisible() + " sub " + com.duowan.sdk.def.Properties.channelSubSid.get());
        print(home.findViewById(R.id.liveroom_list), "");
        System.out.println("==== MEMBERS");
        home.findViewById(R.id.btn_channel_member_list).performClick();
        run(1500);
        print(home.findViewById(R.id.liveroom_list), "");
        System.out.println("==== MIC");
        home.findViewById(R.id.btn_mic_list).performClick();
        run(1500);
        print(home.findViewById(R.id.liveroom_list), "");
        home.findViewById(R.id.send_flower).performClick();
        run(1000);
        toast("flower");
        home.findViewById(R.id.favor).performClick();
        run(1000);
        toast("favor");
        print(room, "");
    }
}
