package com.yy.sdk.sleep;

import java.util.List;

/** Takes the messages the server pushes in answer to a sleep-mode keep-alive ping. */
public interface ISleepDataListener {
    void onPushMessages(List<String> messages, String extra);
}
