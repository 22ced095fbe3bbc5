/*
 * Keeps the channel's apps in one lazily created registry, with at most one App object per
 * AppType. A caller adds a type, which builds the matching concrete object through create, then
 * fetches it with get and casts it to that class to read or write its public fields. remove drops
 * one entry and clear drops them all. setAppVersion acts only on a Card entry that has already
 * been added.
 */
package com.duowan.mobile.model.channel;

import com.duowan.mobile.parser.ChannelProtoParser.AppType;
import com.duowan.mobile.utils.FP;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Apps implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the same seven types that create can build, but nothing in this class checks a type
     * against this set.
     */
    public static final EnumSet<AppType> SUPPORT = EnumSet.of(
            AppType.APP_CARD,
            AppType.APP_FLOWER,
            AppType.APP_EDUCATION,
            AppType.APP_JOB,
            AppType.APP_COMBO_MINI,
            AppType.APP_GAME,
            AppType.APP_CUSTOM_SERVICE
    );

    /**
     * Built on the first inst() call and reused afterwards.
     */
    private static Apps sInst;


    /**
     * An EnumMap keeps one value per key, so adding a type that is already present replaces its
     * object.
     */
    private EnumMap<AppType, App> mApps = new EnumMap<AppType, App>(AppType.class);

    /**
     * Private so that inst() is the only way to get an instance.
     */
    private Apps() {

    }

    /**
     * 频道app增减.
     */
    public static enum Change {
        /**
         * 移除app.
         */
        REMOVE,
        /**
         * 麦上鲜花数变化.
         */
        MIC_FLOWER_COUNT_CHANGED,
        /**
         * 配置变化.
         */
        FLOWER_CONFIG_CHANGED,
        /**
         * 我的鲜花数变化.
         */
        MY_FLOWER_COUNT_CHANGED,
        /**
         * 增加app.
         */
        ADD,
        /**
         * 推送角色卡信息.
         */
        CARD_PUSH
    }

    /**
     * 频道app接口.
     *
     */
    public interface App {
        /**
         * 频道APP的类型.
         */
        public AppType type();
    }

    /**
     * 鲜花app.
     * 
     */
    public static class Flower implements App, Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 是否允许送鲜花.
         */
        public boolean mAllow;
        /**
         * 当前鲜花个数.
         */
        public int mFlowerCnt;
        
        /**
         * 鲜花自动增加时间戳.
         */
        public long mFlowerGrowTime;
        
        /**
         * 下一次鲜花增加时间戳.
         */
        public long mNextFlowerTime;
        
        public boolean mShowFlowerBtn = false;
        
        /**
         * 最大鲜花数.
         */
        public int mMaxCnt;

        @Override
        public AppType type() {
            return AppType.APP_FLOWER;
        }

    }

    /**
     * 角色卡app.
     * 
     */
    public static class Card implements App {
        /**
         * Maps each uid to its card details. ConcurrentHashMap rejects null keys and values, so
         * put with a null Detail throws NullPointerException.
         */
        private Map<Integer, Detail> mCards = new ConcurrentHashMap<Integer, Detail>();
        /**
         * App的uid.
         */
        public int mUid;
        
        public int mTotoalFlower;
        
        public int version;

        public static class Detail {
            /**
             * 月票数.
             */
            public int mMonthTicketCnt;

            /**
             * 头像URL列表.
             */
            public List<String> mPortraitURL;

            /**
             * 头衔.
             */
            public String mTitleDesp;
        }

        public boolean empty() {
            return FP.empty(mCards);
        }

        public Detail get(int uid) {
            return mCards.get(uid);
        }

        /**
         * Stores or replaces the details for uid and returns this Card so calls can be chained.
         */
        public Card put(int uid, Detail card) {
            mCards.put(uid, card);
            return this;
        }


        @Override
        public AppType type() {
            return AppType.APP_CARD;
        }
    }

    public static class Education implements App {

        @Override
        public AppType type() {
            return AppType.APP_EDUCATION;
        }
    }

    public static class AppJob implements App {

        @Override
        public AppType type() {
            return AppType.APP_JOB;
        }
    }
    
    public static class ComboMini implements App {

        @Override
        public AppType type() {
            return AppType.APP_COMBO_MINI;
        }
    }

    public static class AppGame implements App {
        @Override
        public AppType type() {
            return AppType.APP_GAME;
        }
    }

    public static class CustomService implements App {
        @Override
        public AppType type() {
            return AppType.APP_CUSTOM_SERVICE;
        }
    }

    /**
     * Any type outside the seven handled here yields null. add then stores that null, so get
     * returns null for it just as for a type never added.
     */
    private App create(AppType appType) {
        return appType == AppType.APP_FLOWER ? new Flower() :
                appType == AppType.APP_CARD ? new Card()
                        : appType == AppType.APP_EDUCATION ? new Education()
                                : appType == AppType.APP_JOB ? new AppJob()
                                : appType == AppType.APP_COMBO_MINI ? new ComboMini()
                                : appType == AppType.APP_GAME ? new AppGame()
                                : appType == AppType.APP_CUSTOM_SERVICE ? new CustomService() : null;
    }

    /**
     * Synchronized so that two threads making the first call at once still share one instance.
     */
    public static synchronized Apps inst() {
        if (sInst == null) {
            sInst = new Apps();
        }
        return sInst;
    }

    /**
     * Sets the version only when the type is APP_CARD, a Card is registered and version is
     * non-null. For example, setAppVersion(APP_CARD, 3) before add(APP_CARD) changes nothing. The
     * null check also avoids a NullPointerException from unboxing.
     */
    public void setAppVersion(AppType appType, Integer version) {
        if (AppType.APP_CARD.equals(appType)) {
            Card card = (Card) get(AppType.APP_CARD);
            if (card != null && version != null) {
                card.version = version;
            }
        }
    }

    public Apps clear() {
        mApps.clear();
        return this;
    }

    public App get(AppType type) {
        return mApps.get(type);
    }

    /**
     * Always builds a fresh object, so re-adding a type discards its earlier state, such as Card
     * details or Flower counts.
     */
    public Apps add(AppType type) {
        mApps.put(type, create(type));
        return this;
    }

    /**
     * Returns the removed app, or null when none was registered for that type.
     */
    public App remove(AppType type) {
        return mApps.remove(type);
    }

}
