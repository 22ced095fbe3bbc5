package com.norletix.video;

/**
 * The default session callback: each media event goes on to the message handlers of the media
 * video, with the event type as the message id and the event bytes as its object.
 */
public class ChannelSessionCallbackImp implements IChannelSessionCallback {
    private final MediaVideoImp mMediaVideo;

    public ChannelSessionCallbackImp(MediaVideoImp mediaVideo) {
        mMediaVideo = mediaVideo;
    }

    @Override
    public void onMediaEvent(int evtType, byte[] evtData) {
        mMediaVideo.sendMessage(evtType, evtData);
    }
}
