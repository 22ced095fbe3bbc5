package com.yy.sdk;

/**
 * Static front for the native entertainment service of a channel: the flowers a user owns, grows
 * over time and sends to a performer. Changes come as EntCallback.Flower events.
 */
public class EntModel {

    public native static void init();

    // 开启娱乐服务 (鲜花)
    public static void enableEntService() {
        Core.call(50001);
    }

    // 拉取鲜花信息, 结果为EntCallback.Flower.onFlowerInfoUpdate
    public static void requestFlowerInfo() {
        Core.call(50002);
    }

    public static long getOwnedCount() {
        UnPackHelper reply = Core.call(50003);
        return reply == null ? 0 : reply.popLong();
    }

    // 距离下一朵花长成的秒数
    public static long getNextFlowerRemainedSeconds() {
        UnPackHelper reply = Core.call(50004);
        return reply == null ? 0 : reply.popLong();
    }

    public static boolean sendFlower(long uid, long count) {
        UnPackHelper reply = Core.call(50005, uid, count);
        return reply != null && reply.popBool();
    }
}
