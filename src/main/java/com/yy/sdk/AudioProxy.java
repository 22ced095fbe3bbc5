package com.yy.sdk;

/**
 * Voice notes through the native core: recording to a file and playing one back. Progress and
 * ends come as AudioProxyCallback events.
 */
public class AudioProxy {

    // 录音到path, 最长maxDuration毫秒
    public static boolean startRecorder(String path, int maxDuration) {
        UnPackHelper reply = Core.call(90001, path, maxDuration);
        return reply != null && reply.popBool();
    }

    public static void stopRecorder() {
        Core.call(90002);
    }

    public static void startPlayer(String path) {
        Core.call(90003, path);
    }
}
