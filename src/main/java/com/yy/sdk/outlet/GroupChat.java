package com.yy.sdk.outlet;

import com.yy.sdk.groupchat.IGroupChatListener;
import com.yy.sdk.groupchat.State;

/** A voice group chat the app joined through YYMobileClient.joinGroupChat. */
public interface GroupChat {
    /** Told the user ids of the members now speaking. */
    interface IGroupSpeakerChangeListener {
        void onSpeakerChange(String[] speakers);
    }

    void leave();

    AudioController getAudioController();

    State getState();

    void addListener(IGroupChatListener listener);

    void removeListener(IGroupChatListener listener);

    void addSpeakerChangeListener(IGroupSpeakerChangeListener listener);

    void removeSpeakerChangeListener();

    void setVadConfig(int muteDetectInMs, int voiceDetectInMs);
}
