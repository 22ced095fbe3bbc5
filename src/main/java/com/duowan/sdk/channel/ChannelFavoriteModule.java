/*
 * Bridges the favorite-channel and guild lists between SelfInfoModel and the shared Properties.
 * Public methods pass requests to SelfInfoModel, and results come back through the
 * SelfInfoCallback methods, for which the constructor registers the module with
 * NotificationCenter. Ready callbacks copy the model's lists into myFavorites and myGuildsInfo.
 * Add and remove callbacks emit UI events, patch myFavorites in place, and then query again so
 * that a later ready callback can replace the patched list. isMyFavorite checks the current
 * channel against the cached list.
 */
package com.duowan.sdk.channel;

import com.duowan.ark.module.Module;
import com.duowan.ark.util.L;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Properties;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.SelfInfoCallback;

import java.util.Iterator;
import java.util.List;

public class ChannelFavoriteModule extends Module implements SelfInfoCallback.Favorite, SelfInfoCallback.Guild {

    public ChannelFavoriteModule() {
        mName = E_Const_Biz.moduleName("yy.channel.favorite");
        NotificationCenter.INSTANCE.addObserver(this);
        L.debug(this,"ChannelFavoriteModule constructed");
    }

    /**
     * 拉取收藏列表
     */
    public void queryFavorite() {
        SelfInfoModel.queryFavorite();
    }

    /**
     * 添加收藏频道
     */
    public void addFavorite(Long sid, String url, String description) {
        // A sid of 0 is dropped with no request and no event, so the caller gets neither success
        // nor failure.
        if (sid != 0) {
            TypeInfo.FavoriteChannel fc = new TypeInfo.FavoriteChannel();
            fc.sid = sid;
            fc.url = url;
            fc.description = description;
            SelfInfoModel.addFavorite(fc);
        }
    }

    /**
     * 删除收藏频道
     */
    public void removeFavorite(Long sid) {
        SelfInfoModel.removeFavorite(sid);
    }

    /**
     * 拉取公会列表
     */
    public void queryGuild() {
        SelfInfoModel.queryGuild();
    }

    /**
     * 得到所有收藏列表
     */
    private void getFavoriteItems() {
        List<TypeInfo.FavoriteChannel> items = SelfInfoModel.favorites();
        // A null list from the model leaves the previous value of myFavorites unchanged.
        if (items == null) {
            return;
        }
        if (items.size() >= 0) {
            Properties.myFavorites.set(items);
        }
    }

    /**
     * 得到所有公会列表
     */
    private void getGuildItems() {
        List<TypeInfo.MyChannel> items = SelfInfoModel.guild();
        if (items == null) {
            return;
        }
        if (items.size() >= 0) {
            Properties.myGuildsInfo.set(items);
        }
    }

    @Override
    public void onFavoriteReady() {
        getFavoriteItems();
    }

    @Override
    public void onAddFavorite(boolean success, long sid) {
        if (success) {
            // 0. 通知UI, 添加成功
            sendEvent(E_Event_Biz.E_AddFavoriteSuccess, new Object[]{sid});
            // 1. 自己更新列表
            boolean isFind = false;
            // Needs myFavorites to already hold a list. If the sid is already present, nothing is
            // added and no query follows.
            for (TypeInfo.FavoriteChannel item : Properties.myFavorites.get()) {
                if (item.sid == sid) {
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                TypeInfo.FavoriteChannel channel = new TypeInfo.FavoriteChannel();
                channel.sid = sid;
                // Adds a stub holding only the sid straight into the list the property holds, so
                // readers see it before the new query returns.
                Properties.myFavorites.get().add(channel);
                // 2. 再从底层通知更新列表
                queryFavorite();
            }
        } else {
            // 1. 通知UI
            sendEvent(E_Event_Biz.E_AddFavoriteFail, new Object[]{sid});
        }
    }

    @Override
    public void onRemoveFavorite(boolean success, long sid) {
        if (success) {
            // 0. 通知UI, 删除成功
            sendEvent(E_Event_Biz.E_RemoveFavoriteSuccess, new Object[]{sid});
            // 1. 自己更新列表
            Iterator<TypeInfo.FavoriteChannel> iter = Properties.myFavorites.get().iterator();
            while (iter.hasNext()) {
                TypeInfo.FavoriteChannel item = iter.next();
                if (item.sid == sid) {
                    iter.remove();
                }
            }
            // 2. 再从底层通知更新列表
            queryFavorite();
        } else {
            // 1. 通知UI
            sendEvent(E_Event_Biz.E_RemoveFavoriteFail, new Object[]{sid});
        }
    }

    @Override
    public void onGuildReady() {
        getGuildItems();
    }

    @Override
    public void onLeaveGuild(boolean success, long guildId) {
    }

    /**
     * 判断此频道是否在用户自己的收藏夹中
     */
    public static boolean isMyFavorite() {

        // Returns false while no favorite list has arrived. Otherwise it compares each stored sid
        // with the channel currently open in ChannelModel.
        if (Properties.myFavorites.get() != null) {
            long currentSid = ChannelModel.sid();
            for (TypeInfo.FavoriteChannel item : Properties.myFavorites.get()) {
                if (item.sid == currentSid) {
                    return true;
                }
            }
        }

        return false;
    }
}
