/*
 * Splits the user's own events into profile, favorites, guild and HD logo listeners. The Ready
 * methods carry no data; results give a success flag or code with the id concerned.
 */
package com.yy.sdk.callback;

/**
 * Events about the signed-in user's own information, delivered through NotificationCenter.
 */
public interface SelfInfoCallback {

    interface SelfInfo {
        void onSelfInfoReady();

        void onUpdateMyInfo(boolean success);
    }

    interface Favorite {
        void onFavoriteReady();

        void onAddFavorite(boolean success, long sid);

        void onRemoveFavorite(boolean success, long sid);
    }

    interface Guild {
        void onGuildReady();

        void onLeaveGuild(boolean success, long guildId);
    }

    interface HdLogo {
        void onUpdateHdLogo(long resCode, String msg);
    }
}
