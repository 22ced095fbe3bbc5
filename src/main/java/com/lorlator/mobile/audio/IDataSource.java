package com.lorlator.mobile.audio;

import java.nio.ByteBuffer;

/**
 * The media connection that audio data goes out through.
 */
public interface IDataSource {
    interface IFrontEndSvrListener {
        void onFrontEndChanged();
    }

    boolean isConnected();

    /** Sends over the media links, never over p2p. */
    boolean send(ByteBuffer data);

    /** Sends voice data, over the p2p link if there is one. */
    boolean sendVoiceData(ByteBuffer data);
}
