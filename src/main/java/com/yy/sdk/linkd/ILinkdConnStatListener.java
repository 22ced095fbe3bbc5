package com.yy.sdk.linkd;

/** Hears each change of the linkd state (LinkdManager.LINKD_STATE_*). */
public interface ILinkdConnStatListener {
    void onLinkdConnStat(int stat);
}
