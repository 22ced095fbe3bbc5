/*
 * Holds back video encoding after a connection until the path is probed. When the listener sees a
 * connect or server change with congestion control on, it starts SoundTask on the Daemon looper.
 * SoundTask sends a ping packet every 200 ms until isOtherConnected is set or 50 have gone out,
 * then sets enableEncode and forces an I-frame. With congestion control off, encoding is enabled
 * at once, and a disconnect stops the loop.
 */
package com.lorlator.mobile.video;

import android.os.Handler;

import com.lorlator.mobile.conn.ConnMgr;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.env.Daemon;
import com.lorlator.mobile.video.env.Env;

import java.nio.ByteBuffer;

public class VideoSoundControl {

	private static final int SOUND_TASK_INTERVAL = 200;
	
	/**
	 * SoundTask reads this on the Daemon looper; volatile makes a write from another thread
	 * visible there.
	 */
	public static volatile boolean isOtherConnected = false;
	public static boolean enableEncode = false;
	
	/**
	 * Static, so every instance shares it; it is reset to 0 on disconnect and when probing ends.
	 */
	private static int soundCount = 0;

	private Handler soundHandler = null;
	private SoundTask mSoundTask = null;
	private boolean running;

    private ConnMgr.OnConnChangeListener mConnChangeListener = new ConnMgr.OnConnChangeListener() {
        @Override
        public void onVSConnected() {
            Log.d("yy-biz", "[VideoSoundControl.java]:onVSConnected");
            if (Env.sEnableCongestionControl) {
                running = true;
                isOtherConnected = false;
                enableEncode = false;
                // Removing first keeps a repeated connect from running two task chains at once.
                soundHandler.removeCallbacks(mSoundTask);
                soundHandler.post(mSoundTask);
            } else {
                enableEncode = true;
            }
        }

        @Override
        public void onVSReconnecting() {
        }

        @Override
        public void onVSDisconnected() {
            Log.d("yy-biz", "[VideoSoundControl.java]:onVSDisconnected");
            // The pending task stays queued, but its next run sees running false and does not
            // repost.
            running = false;
            enableEncode = false;
            soundCount = 0;
        }

        @Override
        public void onServerChange() {
            Log.d("yy-biz", "[VideoSoundControl.java]:onServerChange");
            if (Env.sEnableCongestionControl) {
                running = true;
                isOtherConnected = false;
                enableEncode = false;
                soundHandler.removeCallbacks(mSoundTask);
                soundHandler.post(mSoundTask);
            } else {
                enableEncode = true;
            }
        }

        @Override
        public void onRequestRegetVS() {
        }
    };
	
    public VideoSoundControl() {
        Env.videoClient().connMgr().addListener(mConnChangeListener);
        mSoundTask = new SoundTask();
        soundHandler = new Handler(Daemon.looper());
    }
	
	private class SoundTask implements Runnable {
		@Override
		public void run() {
		    if (running) {
		        VideoId vId = Env.videoId();
                long[] hopIds = { 0 };
                int[] values = { 0 };
                byte[] src = MediaProto.toP2pPing3(vId.sid, vId.uid, soundCount, 1, hopIds, values);
                if (src != null) {
                    Env.videoClient().getVideoSender().sendData(ByteBuffer.wrap(src));
                }
                Log.d("yy-biz", "[VideoSoundControl.java]:sendSoundPacket,count=" + soundCount);
                soundCount++;
                // The first run sends at once and each later one 200 ms after the last, so with no
                // ack the 50th packet, at 9.8 s, ends probing.
                if (isOtherConnected || soundCount >= 50) {
                    enableEncode = true;

                    Env.videoEncoder().forceSendIFrame(true);
                    Log.d("yy-biz", "receive sound ack,enable encoderThread & forceSendIFreame");
                    running = false;
                    soundCount = 0;
                }
                soundHandler.postDelayed(mSoundTask, SOUND_TASK_INTERVAL);
            }
		}
	}
}
