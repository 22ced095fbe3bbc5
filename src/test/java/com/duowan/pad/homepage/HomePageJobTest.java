package com.duowan.pad.homepage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservices.WebServices;

@RunWith(RobolectricTestRunner.class)
public class HomePageJobTest {

    @BeforeClass
    public static void web() throws Exception {
        WebServices.start();
    }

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

    @Test
    public void explore() throws Exception {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        run(2500);
        System.out.println("online " + Ln.isOnline() + " logined " + Ln.isUserLogined());
        ViewGroup items = (ViewGroup) home.findViewById(R.id.items_layout);
        for (int i = 1; i < 2; i++) {
            System.out.println("==== TAB " + i);
            items.getChildAt(i).performClick();
            run(1500);
            print(home.findViewById(R.id.content_frame), "");
        }
        ViewGroup bar = (ViewGroup) home.findViewById(R.id.tab_bar);
        System.out.println("==== RECORDS");
        bar.getChildAt(1).performClick();
        run(1500);
        print(home.findViewById(R.id.navigation_bar), "");
        print(home.findViewById(R.id.content_frame), "");
        System.out.println("==== SEARCH");
        ViewGroup box = (ViewGroup) home.findViewById(R.id.search_box);
        ((TextView) box.getChildAt(0)).setText("night");
        ((TextView) box.getChildAt(0)).onEditorAction(3);
        run(2000);
        print(home.findViewById(R.id.content_frame), "");
        View item = findText(home.findViewById(R.id.content_frame), "Night Songs");
        System.out.println("==== CLICK " + item);
        while (item != null && !item.hasOnClickListeners() && item.getParent() instanceof View) item = (View) item.getParent();
        if (item != null) item.performClick();
        run(3000);
        print(home.getWindow().getDecorView(), "");
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
