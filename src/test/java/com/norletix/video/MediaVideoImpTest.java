package com.norletix.video;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratevik.protomgr.ProtoMgrImpl;
import com.duowan.mobile.mediaproxy.YVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The media engine opens its channel session, takes a video view and closes again. The native
 * media libraries are not here: in instrumented code Robolectric makes System.loadLibrary a no-op,
 * and the session's native calls answer 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norletix"})
public class MediaVideoImpTest {
    @Test
    public void initOpensTheSessionAndDeInitClosesIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ProtoMgrImpl mgr = new ProtoMgrImpl();
        // The signalling library is missing too, so the protocol layer stays down; the context stays.
        mgr.init(ctx, "pad".getBytes(), "1.0".getBytes(), 1, null, 0, null);
        MediaVideoImp media = (MediaVideoImp) mgr.getMedia();

        media.init(ctx);
        assertTrue(MediaVideoImp.isLibraryLoaded());
        for (int i = 0; i < 300 && media.getChannelSession() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(media.getChannelSession());

        YVideoView view = new YVideoView(ctx);
        media.addSpVideoView(view);
        media.startVideo(5000, 1);
        media.stopVideo(5000, 1);
        media.removeSpVideoView(view);

        media.deInit();
        // The worker ran the teardown before its terminate task.
        assertTrue(media.getTerminateFlag());
        assertNull(media.getChannelSession());
    }
}
