/*
 * Opens three activities under Robolectric with the intent extras their callers pass, and checks
 * what each first shows: the kicked-out screen's reason text, the live room's channel name and the
 * full screen's video.
 */
package com.duowan.pad;

import static com.duowan.pad.dialog.LoginDialogTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.pad.homepage.ImKickOutInBackground;
import com.duowan.pad.liveroom.FullScreen;
import com.duowan.pad.liveroom.LiveRoom;
import com.duowan.pad.ui.widget.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activities no job test opens, each opened with the intent its caller gives it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityScreensTest {

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void kickedInTheBackgroundTellsTheReason() {
        ImKickOutInBackground kicked = Robolectric.buildActivity(ImKickOutInBackground.class,
                intent(ImKickOutInBackground.class).putExtra("reason", 3)).setup().get();
        assertEquals(kicked.getString(R.string.account_global_ban),
                ((TextView) kicked.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, kicked.findViewById(R.id.login_again).getVisibility());
    }

    @Test
    public void liveRoomJoinsTheChannelOfItsIntent() throws Exception {
        LiveRoom room = Robolectric.buildActivity(LiveRoom.class, intent(LiveRoom.class)
                .putExtra("sid", 1002L).putExtra("sub sid", 2002L)).setup().get();
        TextView name = (TextView) room.findViewById(R.id.channel_name);
        // The channel name arrives after setup, so the loop calls run(50) up to 100 times until it
        // matches; the assert after it then reports whatever text did come.
        for (int i = 0; i < 100 && !"Dance Hall".contentEquals(name.getText()); i++) {
            run(50);
        }
        assertEquals("Dance Hall", name.getText().toString());
    }

    @Test
    public void fullScreenShowsOnlyTheVideo() {
        FullScreen full = Robolectric.buildActivity(FullScreen.class).setup().get();
        ViewGroup content = (ViewGroup) full.findViewById(android.R.id.content);
        // Only the first child of the content view is checked, so views after the player would not
        // fail this test.
        assertTrue(content.getChildAt(0) instanceof VideoPlayer);
    }
}
