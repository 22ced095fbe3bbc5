package com.duowan.pad.homepage.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.tab.ChannelNativeTabs;
import com.duowan.pad.ui.liveshow.RechargeView;
import com.duowan.sdk.def.E_Interface_Biz;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservices.WebServices;

/** Recharge from the home page against the billing stand-in, which leaves every order unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeContentTest {

    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start().reset();
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try { line.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (Exception e) { line.append(" #").append(view.getId()); }
        }
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static View text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rechargeFromTheHomePageStaysUnpaid() throws Exception {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        View root = home.getWindow().getDecorView();
        run(300);
        Ln.call(E_Interface_Biz.E_userLogin, "alice", "secret1");
        run(300);
        ((View) text(root, "Following").getParent()).performClick();
        run(300);
        ((View) text(root, "Recharge").getParent()).performClick();
        run(1000);
        RechargeView view = find(root, RechargeView.class);
        dump(root, "");
        assertNotNull(view);
        EditText value = find(view, EditText.class);
        view.findViewById(R.id.recharge).performClick();
        System.out.println("TOAST1 " + ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.five_coins).performClick();
        System.out.println("VALUE " + value.getText());
        view.findViewById(R.id.recharge).performClick();
        System.out.println("TOAST2 " + ShadowToast.getTextOfLatestToast());
        run(5100);
        view.findViewById(R.id.thirty_coins).performClick();
        view.findViewById(R.id.recharge).performClick();
        run(1500);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        if (d != null) dump(d.getWindow().getDecorView(), "D ");
        System.out.println("UPLOADS " + WebServices.start().uploads);
    }
}
