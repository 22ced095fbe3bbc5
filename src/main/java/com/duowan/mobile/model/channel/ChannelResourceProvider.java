/*
 * Declares what channel components need from their host: current State, media, proto and role
 * helpers, the mic-queue counter, event dispatch, UI and background scheduling, and media restart
 * and stop actions.
 */
package com.duowan.mobile.model.channel;

import com.duowan.mobile.channel.utils.Counter;

public interface ChannelResourceProvider {
	State current();
	MediaController getMediaController();
	ProtoAccessor getProtoAccessor();
	RoleChecker getRoleChecker();
    Counter getMicQueCounter();

    void notifyResult(int msg, Object... args);
	void runOnUI(Runnable runnable);
	void runInThread(Runnable runnable);
	void runDelayedOnUI(Runnable runnable, long delayMillis);
	void removeInUI(Runnable runnable);

    void queryFirstMicPhoto();
    void resumeMediaService();
    void restartVideo(boolean resetRtt);
    void stopVideo();
}
