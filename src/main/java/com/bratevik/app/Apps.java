/*
 * Keeps one process-wide registry, reached through inst(), from AppType to an App holding that
 * app's state. add() replaces any existing entry with a fresh object from create(), which builds
 * only Flower and AppJob, so other types are stored with a null value and get() returns null for
 * them too.
 */
package com.bratevik.app;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * 频道应用管理
 */
public class Apps {
    public static enum AppType {
        APP_INVALID(0),
        APP_FLOWER(1),
        APP_CARD(2),
        APP_COMBO(3),
        APP_EDUCATION(4),
        APP_VIDEO(6),//连麦应用
        APP_JOB(50014),//竞聘应用
        ;

        AppType(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants; a number with no constant, such as 5, gives APP_INVALID
         * rather than null.
         */
        public static AppType valueOf(int value) {
            for (AppType type : AppType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return APP_INVALID;
        }

        /**
         * A null type maps to APP_INVALID's number, 0.
         */
        public static int getNumber(AppType type) {
            return type==null?APP_INVALID.value:type.value;
        }

        public int value;
    }

    /**
     * 可能应用状态
     */
    public static enum Change {
        REMOVE, // 删除
        MIC_FLOWER_COUNT_CHANGED, // 麦位上鲜花数量变更
        FLOWER_CONFIG_CHANGED, // 鲜花配置变更
        MY_FLOWER_COUNT_CHANGED, // 自己鲜花数量
        ADD, // 新加应用
        CARD_PUSH, // 卡片推送
    }
    public static interface App {
        AppType type();
    }

    public static class AppJob implements App {
        @Override
        public AppType type() {
            return AppType.APP_JOB;
        }
    }

    public static class Flower implements App {
        /*********  鲜花 *************/
        public boolean mAllow; // 当前鲜花可用
        public int mMaxCnt; // 自己鲜花上限
        public int mFlowerCnt; // 自己鲜花数量
        public long mNextFlowerTime; // 下次增加鲜花时间
        public long mFlowerGrowTime; // 增加鲜花间隔

        @Override
        public AppType type() {
            return AppType.APP_FLOWER;
        }
    }

    public Apps clear() {
        mApps.clear();
        return this;
    }

    public App get(AppType appType) {
        return mApps.get(appType);
    }

    /**
     * Re-adding a type discards the old object, so a Flower's counts start over from their default
     * values.
     */
    public Apps add(AppType appType) {
        mApps.put(appType, create(appType));
        return this;
    }

    /**
     * Returns the removed object, or null when the type had none.
     */
    public App remove(AppType appType) {
        return mApps.remove(appType);
    }

    private EnumMap<AppType, App> mApps = new EnumMap<AppType, App>(AppType.class);

    private Apps() {
    }

    private App create(AppType appType) {
        if (appType == AppType.APP_FLOWER) {
            return new Flower();
        } else if (appType == AppType.APP_JOB){
            return new AppJob();
        } else {
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized Apps inst() {
        if (sInst == null) {
            sInst = new Apps();
        }
        return sInst;
    }

    private static Apps sInst;

    /**
     * Exactly the two types that create() builds a real object for.
     */
    public static EnumSet<AppType> SUPPORT = EnumSet.of(AppType.APP_FLOWER, AppType.APP_JOB);
}
