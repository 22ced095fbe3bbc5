/*
 * Runs the messages job end to end through the home page, switching users with signIn so each side
 * sees what the other sent. Alice adds bob and sends him text, a picked image and a voice note;
 * bob reads them through the notices and answers; alice downloads his picture and opens it, then
 * joins a group, searches her contacts, chats in the group and shields it. The private helpers
 * find a message row in the chat list and its first image span, and tap or press at a point by
 * sending down and up touch events.
 */
package com.duowan.pad.Im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.base.smile.ImageClickSpan;
import com.duowan.pad.base.smile.PhotoViewerActivity;
import com.duowan.pad.dialog.LoginDialog;
import com.duowan.pad.dialog.view.ChooseGroupMsgMode;
import com.duowan.pad.liveroom.GroupInfoDialog;
import com.duowan.pad.ui.utils.NotificationUtil;
import com.duowan.sdk.def.Properties;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import webservices.WebServices;

/** The messages job as a user runs it on the home page, against the native-core stand-in. */
public class ImJobTest extends ImScreens {

    @Test
    public void buddyChatSearchNoticesAndGroups() throws Exception {
        signIn("bob");
        // Bob's uid and number are read while he is signed in, since the model answers for the
        // current user.
        long bob = SelfInfoModel.uid(), bobNumber = SelfInfoModel.imid();
        signIn("alice");

        // search bob by his number and add him
        Dialog search = search(R.id.im_search_buddy_text, bobNumber);
        assertEquals("bob", ((TextView) search.findViewById(R.id.im_search_result_name)).getText().toString());
        search.findViewById(R.id.im_search_result_button).performClick();
        run(300);
        // The add button opens a verify form; posting it sends the request, and run(2500) lets the
        // core make bob a buddy.
        search.findViewById(R.id.im_verify_post).performClick();
        run(2500);
        search.dismiss();
        assertTrue(ImModel.isBuddy(bob));

        // the buddy list shows him (groups, then friends); a chat opens with him
        tab(CONTACTS_TAB);
        clickContact(1, 0);
        assertEquals("bob", ((TextView) chat().findViewById(R.id.title)).getText().toString());
        send("hello bob");
        chat().findViewById(R.id.user_info_btn).performClick();
        run(200);
        // The user-info button opens a popup whose info entry opens the buddy information dialog.
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.info).performClick();
        run(500);
        Dialog buddyInfo = BuddyInfoDialog.getInstance().getDialog();
        assertEquals("bob", ((TextView) buddyInfo.findViewById(R.id.nickname)).getText().toString());
        assertEquals("1990-01-01", ((TextView) buddyInfo.findViewById(R.id.birthday)).getText().toString());
        buddyInfo.dismiss();

        // an image from the picker
        chat().findViewById(R.id.more_btn).performClick();
        run(200);
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.local).performClick();
        // The local entry starts the picker for a result; the test answers that request itself
        // with a 40 by 30 pixel PNG under the key selectPhoto.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        File picture = new File(home.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectPhoto", picture.getPath()));
        run(300);

        // a voice note held for over a second
        chat().findViewById(R.id.input_type_btn).performClick();
        View talk = chat().findViewById(R.id.voice_input_btn);
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The sleep holds the button for over a second of real time, matching the 1100 ms between
        // the event times, so the note is long enough to keep.
        Thread.sleep(1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 1, 1, 0));
        run(500);
        // Three messages in the order sent: text, image and voice; the image is kept as a file URL
        // between dyimg markers and the voice note starts with its length 00:01.
        assertEquals(3, messages().getCount());
        List<TypeInfo.ImMsg> kept = ImModel.getUserMsg(bob, 0, 10);
        assertEquals("hello bob", kept.get(0).msgText);
        assertTrue(kept.get(1).msgText.startsWith("[dyimg]file://") && kept.get(1).msgText.endsWith("picture.png[/dyimg]"));
        assertTrue(kept.get(2).msgText.startsWith("00:01[dyimg][dysnd]"));
        // the voice note plays to its end and then shows as played
        tapImage(2);
        assertEquals(R.drawable.played_voice_right, shadowOf(image(2).getDrawable()).getCreatedFromResId());
        // a long press on the first line offers Copy and Delete; Copy takes its text
        TextView first = message(0);
        // Holding 200 ms past the long-press timeout makes a long press rather than a tap.
        touch(first, first.getWidth() / 2f, first.getHeight() / 2f, ViewConfiguration.getLongPressTimeout() + 200);
        ListView menu = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, menu.getAdapter().getCount());
        // Item 0 of the two-item menu is Copy.
        menu.performItemClick(null, 0, 0);
        assertEquals("hello bob", home.getSystemService(ClipboardManager.class).getText().toString());

        // bob finds three unread messages from alice and answers
        signIn("bob");
        tab(MESSAGES_TAB);
        ListView inform = (ListView) home.findViewById(R.id.inform_browser);
        assertEquals(1, inform.getAdapter().getCount());
        // Alice's three messages show as one notices row, an unread count of 3 and a notification
        // titled with that count.
        assertEquals(3, Properties.imInform.get().intValue());
        NotificationManager notices = home.getSystemService(NotificationManager.class);
        assertEquals("alice (3 new messages)", shadowOf(notices).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        inform.performItemClick(null, 0, 0);
        run(500);
        // Opening the row resets the unread count and clears the notifications.
        assertEquals(0, Properties.imInform.get().intValue());
        assertEquals(0, shadowOf(notices).size());
        assertEquals(3, messages().getCount());
        send("hi alice");
        String photo = "http://img.media-host.example/thumb/chat1.png";
        // Two markers of the same picture, split by a space, go in one message.
        send("[dyimg]" + photo + "[/dyimg] [dyimg]" + photo + "[/dyimg]");

        // alice sees the answer and the notice that bob is her buddy now
        signIn("alice");
        tab(MESSAGES_TAB);
        inform = (ListView) home.findViewById(R.id.inform_browser);
        // Alice now has two rows; row 1 opens bob's chat, holding her three messages and his two,
        // with his text at index 3.
        assertEquals(2, inform.getAdapter().getCount());
        assertEquals(3, Properties.imInform.get().intValue());
        inform.performItemClick(null, 1, 0);
        run(500);
        assertEquals(5, messages().getCount());
        assertEquals("hi alice", messages().getItem(3).msgText);
        // his picture downloads at a tap and opens in the photo viewer at the next
        WebServices.start();
        // Earlier started activities are cleared so the next one found is the viewer.
        shadowOf(home.getApplication()).clearNextStartedActivities();
        Intent viewer = null;
        // The first tap fetches the picture and a later one opens the viewer, so the loop taps up
        // to 20 times, each with 300 ms of looper time, until an activity starts.
        for (int i = 0; i < 20 && viewer == null; i++) {
            tapImage(4);
            viewer = shadowOf(home.getApplication()).getNextStartedActivity();
        }
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo, viewer.getStringExtra(PhotoViewerActivity.KEY_IMAGES));
        // both markers of the same picture show it
        Spanned twice = (Spanned) message(4).getText();
        // Each marker gets its own image span.
        assertEquals(2, twice.getSpans(0, twice.length(), ImageClickSpan.class).length);

        // search a group, join it, chat in it and see its information
        search = search(R.id.im_search_group_text, 5001);
        assertEquals("Group 5001", ((TextView) search.findViewById(R.id.im_search_result_name)).getText().toString());
        search.findViewById(R.id.im_search_result_button).performClick();
        run(2500);
        search.dismiss();
        assertTrue(ImModel.isMyGroup(5001, 5001));
        tab(CONTACTS_TAB);
        // The search box's first child is its text field.
        EditText find = (EditText) ((ViewGroup) home.findViewById(R.id.search_box)).getChildAt(0);
        ListView found = (ListView) home.findViewById(R.id.search_browser);
        // typing searches buddies and groups among one's own
        for (String key : new String[]{"bob", "group", "xyz"}) {
            find.setText(key);
            run(100);
            // Bob matches one buddy, group matches Group 5001 regardless of case, and xyz matches
            // nothing.
            assertEquals(key.equals("xyz") ? 0 : 1, found.getAdapter().getCount());
        }
        find.setText("");
        run(100);
        clickContact(0, 0); // the group opens to its folders
        clickContact(0, 1);
        assertEquals("Group 5001", ((TextView) chat().findViewById(R.id.title)).getText().toString());
        send("hello group");
        assertEquals("hello group", ImModel.getGroupMsg(5001, 5001, 0, 10).get(0).msgText);
        chat().findViewById(R.id.user_info_btn).performClick();
        run(200);
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.info).performClick();
        run(500);
        Dialog info = GroupInfoDialog.getInstance().getDialog();
        assertEquals("Group number: 5001", ((TextView) info.findViewById(R.id.group_number)).getText().toString());
        info.dismiss();

        // group settings: shield the group's messages
        tab(SETTINGS_TAB);
        // The settings open in the login dialog's window, so their views are found through its
        // decor view.
        View settings = LoginDialog.getInstance(home).getWindow().getDecorView();
        settings.findViewById(R.id.msg_notify).performClick();
        settings.findViewById(R.id.group_voice_setting).performClick();
        run(300);
        ((ListView) settings.findViewById(R.id.group_remind)).performItemClick(null, 1, 0);
        settings.findViewById(R.id.rl_mode_shield).performClick();
        run(500);
        // The chosen mode is stored per group and read back for 5001.
        assertEquals(ChooseGroupMsgMode.MODE_SHIELD, NotificationUtil.getGroupMsgMode(home, 5001));
    }

    /** The text of message i in the chat; row 0 of the chat list is its loading header. */
    private TextView message(int i) {
        ListView list = chatList();
        // getChildAt counts only visible rows, so the header adds 1 and the first visible position
        // is subtracted: message 2 with row 0 on top is child 3, with row 1 on top child 2.
        return (TextView) list.getChildAt(i + 1 - list.getFirstVisiblePosition()).findViewById(R.id.tv_text);
    }

    private ImageClickSpan image(int i) {
        Spanned text = (Spanned) message(i).getText();
        // Only the first image span of the message is used.
        return text.getSpans(0, text.length(), ImageClickSpan.class)[0];
    }

    /** A finger on view v at (x, y), held for millis (a tap if 0). */
    private static void touch(View v, float x, float y, long millis) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up share down time t, and the up's event time is read after the hold, so the
        // view sees the whole press; run(300) after the up lets click handlers and what they post
        // finish.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (millis > 0) {
            run(millis);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        run(300);
    }

    /** Taps the picture or voice note of message i. */
    private void tapImage(int i) throws Exception {
        TextView text = message(i);
        // The touch point is the start of the image span: x is the padding plus the span's
        // horizontal offset plus 2 pixels to land inside it, y is the middle of its line; with
        // padding 10 and offset 30, x is 42.
        int at = ((Spanned) text.getText()).getSpanStart(image(i));
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(at);
        touch(text, text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 2,
                text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f, 0);
    }
}
