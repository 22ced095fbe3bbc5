package com.yy.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Links the channel's media session to the app: the context it plays in, the video views that
 * show its streams, and the mic and speaker switches the media side asks for.
 */
public class ChannelSessionProxy {

    private static final ChannelSessionProxy INSTANCE = new ChannelSessionProxy();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object> videoViews = new CopyOnWriteArrayList<Object>();
    private Context context;

    public static ChannelSessionProxy getInstance() {
        return INSTANCE;
    }

    public void setChannelSessionContext(Context context) {
        this.context = context;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void addChannelSessionVideoView(Object view) {
        if (view != null && !videoViews.contains(view)) {
            videoViews.add(view);
        }
    }

    public void removeChannelSessionVideoView(Object view) {
        videoViews.remove(view);
    }

    public void onOpenMicProxy() {
        ChannelModel.openMic();
    }

    public void onCloseMicProxy() {
        ChannelModel.closeMic();
    }

    // 免提 (扬声器)
    public void onSetAudioModeProxy(boolean handsFree) {
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setSpeakerphoneOn(handsFree);
        }
    }
}
