package com.duowan.pad.Im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.homepage.HomePage;
import com.duowan.sdk.def.E_Interface_Biz;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;

import org.junit.BeforeClass;
import org.junit.Test;
import webservices.WebServices;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImJobTest {

    static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void explore() throws Exception {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        run(1000);
        Ln.call(E_Interface_Biz.E_userLogin, "bob", "pw");
        run(500);
        long bob = SelfInfoModel.imid();
        System.out.println("bob imid " + bob + " logined " + Ln.isUserLogined());
        Ln.call(E_Interface_Biz.E_logout);
        run(500);
        Ln.call(E_Interface_Biz.E_userLogin, "alice", "pw");
        run(2500);
        System.out.println("alice uid " + SelfInfoModel.uid() + " logined " + Ln.isUserLogined());
        print(home.getWindow().getDecorView(), "");
    }
}
