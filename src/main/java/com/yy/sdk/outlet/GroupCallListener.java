/*
 * Declares group call callbacks; broadcast messages arrive with the sender's user id and raw
 * bytes.
 */
package com.yy.sdk.outlet;

import java.nio.ByteBuffer;

public interface GroupCallListener {
    void onGroupCallEstablished(GroupCall groupCall);
    void onMemberJoin(GroupCall groupCall);
    void onMemberLeave(GroupCall groupCall);
    void onBroadcastMessage(GroupCall groupCall, String userId, ByteBuffer data);
    void onGroupCallEnd(GroupCall groupCall);
}
