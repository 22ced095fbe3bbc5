/*
 * Declares a group call handle with a nested details holder and a two-value state, plus audio
 * control, listener registration, join, leave, member invitation and data broadcast.
 */
package com.yy.sdk.outlet;

import java.nio.ByteBuffer;
import java.util.List;

public interface GroupCall {
    static class GroupCallDetails {
        int groupId;
        String groupName;
        List<String> activeMembers;
    }

    static enum GroupCallState {
        ESTABLISHED, DISCONNECTED,
    }

    GroupCallState getState();

    GroupCallDetails getDetails();

    AudioController getAudioController();

    void addGroupCallListener(GroupCallListener listener);
    void removeGroupCallListener(GroupCallListener listener);

    void join();
    void leave();
    void invite(List<String> memberIdList);
    void broadcastMessage(ByteBuffer data);
}
