package com.duowan.pad;

import static com.duowan.pad.DialogScreensTest.await;
import static com.duowan.pad.DialogScreensTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.duowan.Ln;
import com.duowan.pad.homepage.EditInfos;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.PersonalInfos;
import com.duowan.sdk.def.E_Interface_Biz;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The fragments no job test opens: the older personal info page and its edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class FragmentScreensTest {
    private ActivityController<HomePage> shown;
    private HomePage home;
    private View infos;

    /** Signs gina in and puts the personal info page over the home page. */
    @Before
    public void openPersonalInfos() throws Exception {
        shown = Robolectric.buildActivity(HomePage.class).setup();
        home = shown.get();
        Ln.call(E_Interface_Biz.E_userLogin, "gina", "pw");
        run(500);
        PersonalInfos page = new PersonalInfos();
        home.getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        run(300);
        infos = page.getView();
    }

    @After
    public void close() {
        shown.pause().stop().destroy();
    }

    @Test
    public void personalInfosShowTheSignedInUser() throws Exception {
        assertNotNull(await(infos.findViewById(R.id.name), "gina"));
    }

    @Test
    public void editInfosOpensFromPersonalInfosWithTheUsersValues() throws Exception {
        infos.findViewById(R.id.edit).performClick();
        run(300);
        View edit = EditInfos.getInstance().getDialog().getWindow().getDecorView();
        assertEquals("gina", ((EditText) edit.findViewById(R.id.nickname)).getText().toString());
        assertEquals(5, ((Spinner) edit.findViewById(R.id.province)).getCount());
    }
}
