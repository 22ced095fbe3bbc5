/*
 * Drives the messages screens as alice and checks that failing searches and bad voice notes only
 * raise tips or stop recording, with nothing sent; bob signs in first so he exists as a buddy to
 * add.
 */
package com.duowan.pad.Im;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.pad.R;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ImErrorsTest extends ImScreens {

    /**
     * A number no one has, letters, no group, a voice note under a second: a tip, nothing sent. A
     * voice note whose touch is cancelled stops.
     */
    @Test
    public void searchAndVoiceErrorsLeaveNothingSent() throws Exception {
        signIn("bob");
        long bob = SelfInfoModel.uid();
        signIn("alice");
        // No user has number 999 and no group has number 0, so each search ends in a not-found
        // toast.
        search(R.id.im_search_buddy_text, 999);
        assertEquals(home.getString(R.string.im_buddy_no_exist), ShadowToast.getTextOfLatestToast());
        Dialog search = search(R.id.im_search_group_text, 0);
        assertEquals(home.getString(R.string.im_group_no_exist), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.im_search_edit)).setText("bob");
        // Letters typed into the number field give the search tip instead of a search.
        search.findViewById(R.id.im_search_button).performClick();
        assertEquals(home.getString(R.string.im_search_tip), ShadowToast.getTextOfLatestToast());
        search.dismiss();

        // Bob is added straight through the model; run(2500) lets the core's answer come in before
        // the contacts list is read.
        ImModel.addBuddyByScore(bob, "", "");
        run(2500);
        tab(CONTACTS_TAB);
        clickContact(1, 0);
        chat().findViewById(R.id.input_type_btn).performClick();
        View talk = chat().findViewById(R.id.voice_input_btn);
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Up comes 100 ms after down, under a second, so the note is dropped as too short.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
        run(300);
        assertEquals(home.getString(R.string.voice_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ImModel.getUserMsg(bob, 0, 10).size());
        assertEquals(0, messages().getCount());

        // a held note whose touch is cancelled stops recording
        t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A cancel instead of an up must reset the button text and hide the record layout.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        run(300);
        assertEquals(home.getString(R.string.im_press_to_speak), ((TextView) talk).getText().toString());
        assertEquals(View.GONE, chat().findViewById(R.id.record_layout).getVisibility());
        assertEquals(0, messages().getCount());
    }
}
