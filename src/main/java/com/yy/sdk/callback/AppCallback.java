package com.yy.sdk.callback;

import com.yy.sdk.TypeInfo;

/**
 * Application-level events (feedback), delivered through NotificationCenter.
 */
public interface AppCallback {

    interface Feedback {
        void onFeedback(TypeInfo.YYFeedbackStatus status);
    }
}
