package com.duowan.pad.Im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.HomePage;
import com.duowan.pad.homepage.view.TabBar;
import com.duowan.sdk.def.E_Interface_Biz;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The home page with its message screens, run as a user runs them against the native-core stand-in:
 * the waits, sign-in, tabs, search and chat steps the messages tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImScreens {
    static final int MESSAGES_TAB = 2, CONTACTS_TAB = 3, SEARCH_TAB = 5, SETTINGS_TAB = 6;

    ActivityController<HomePage> homePage;
    HomePage home;

    @Before
    public void openHomePage() throws Exception {
        homePage = Robolectric.buildActivity(HomePage.class).setup();
        home = homePage.get();
        run(500);
    }

    /** Runs the main looper and its clock, so the module timers and the core's events come in. */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void signIn(String name) throws Exception {
        Ln.call(E_Interface_Biz.E_logout);
        run(300);
        Ln.call(E_Interface_Biz.E_userLogin, name, "pw");
        run(2500);
    }

    void tab(int index) throws Exception {
        ((TabBar) home.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        run(300);
    }

    View chat() {
        return home.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    ListView chatList() {
        return (ListView) chat().findViewById(android.R.id.list);
    }

    /** The chat's messages, which the chat list shows under its header row. */
    ImMessageAdapter messages() {
        return (ImMessageAdapter) ((HeaderViewListAdapter) chatList().getAdapter()).getWrappedAdapter();
    }

    /** Types the text and presses the keyboard's enter key: its action where the field has one. */
    void send(String text) throws Exception {
        EditText input = (EditText) chat().findViewById(R.id.chat_input);
        input.setText(text);
        EditorInfo editor = new EditorInfo();
        InputConnection keyboard = input.onCreateInputConnection(editor);
        if ((editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            keyboard.commitText("\n", 1);
        } else {
            keyboard.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
        run(300);
    }

    /** Searches a buddy (by number) or a group in the search dialog; returns the dialog, which shows the result. */
    Dialog search(int kind, long number) throws Exception {
        tab(SEARCH_TAB);
        Dialog search = ImSearch.getInstance().getDialog();
        search.findViewById(kind).performClick();
        ((EditText) search.findViewById(R.id.im_search_edit)).setText(String.valueOf(number));
        search.findViewById(R.id.im_search_button).performClick();
        run(500);
        return search;
    }

    void clickContact(int group, int child) throws Exception {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.im_browser);
        list.expandGroup(group);
        run(100);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        run(500);
    }
}
