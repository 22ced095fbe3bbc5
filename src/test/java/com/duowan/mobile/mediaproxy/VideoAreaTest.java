/*
 * Drives VideoPlayer under Robolectric, with the SDK core set up on the main looper. The first
 * test resumes a player, logs in and joins a channel. It checks that the loading bar and poster
 * give way to a video view in the major area, then stops the player and tears everything down. The
 * second test resumes two players built by different constructors and idles past their loading
 * timeout. SDK calls post work to the main looper, so the test idles it after each call before
 * checking views.
 */
package com.duowan.mobile.mediaproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.ui.widget.VideoPlayer;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.Core;
import com.yy.sdk.LoginModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;
import com.yy.sdk.callback.LoginCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The live room's video area opens on a channel's stream, shows its loading state and closes. */
@RunWith(RobolectricTestRunner.class)
public class VideoAreaTest {
    /**
     * Runs every task that is already due on the main looper; delayed tasks keep waiting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoAreaLoadsLinksTheChannelStreamAndCloses() {
        Core.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), TypeInfo.ProtocolType.ProxyBProtocol);
        // Registers the login and channel callback types with NotificationCenter before the calls
        // that use them.
        NotificationCenter.INSTANCE.addCallbacks(LoginCallback.class);
        NotificationCenter.INSTANCE.addCallbacks(ChannelCallback.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer player = new VideoPlayer(activity, null);
        activity.setContentView(player);
        View loading = player.findViewById(R.id.loading_progress_bar);
        // The container that receives the stream's view is looked up inside major_video.
        ViewGroup major = (ViewGroup) player.findViewById(R.id.major_video).findViewById(R.id.yvvl_view);

        player.resume();
        // Right after resume, before any stream, the loading bar, the poster and the loading text
        // are all shown.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, player.getPoster().getVisibility());
        assertEquals(activity.getString(R.string.video_loading),
                ((TextView) player.findViewById(R.id.loading_text)).getText().toString());

        LoginModel.login("viewer", "pw", new TypeInfo.LoginOption());
        idle();
        ChannelModel.joinChannel(5000, 0, true, "", null);
        idle();
        // Joining the channel adds exactly one YSpVideoView to the container and hides the loading
        // bar and the poster.
        assertEquals(1, major.getChildCount());
        assertTrue(major.getChildAt(0) instanceof YSpVideoView);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, player.getPoster().getVisibility());

        player.stop();
        // Stopping brings the poster back without showing the loading bar.
        assertEquals(View.VISIBLE, player.getPoster().getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        ((ViewGroup) player.getParent()).removeView(player);
        // Idles 11 seconds after detaching, so delayed tasks run with the player gone. The second
        // test shows that the loading timeout falls within this span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        activity.finish();
        ChannelModel.quitChannel();
        LoginModel.logout();
        idle();
    }

    /** The live room's player and the small one on the home page each time out their own loading. */
    @Test
    public void twoLoadingPlayersEachTimeOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer normal = new VideoPlayer(activity, null);
        // The one-argument constructor builds the small player and the two-argument one builds the
        // live room's player. Each starts its own timeout on resume.
        VideoPlayer small = new VideoPlayer(activity);
        normal.resume();
        small.resume();
        // Eleven seconds pass the loading timeout, so each player shows the no-start text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(activity.getString(R.string.video_no_start),
                ((TextView) normal.findViewById(R.id.loading_text)).getText().toString());
        assertEquals(activity.getString(R.string.video_no_start),
                ((TextView) small.findViewById(R.id.loading_text)).getText().toString());
    }
}
