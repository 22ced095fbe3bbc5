/*
 * Builds the app's fixed, built-in tabs once, as static constants. Each constant comes from a
 * private factory that sets a name string resource, a type, an id and a level. Sub-tabs are hung
 * under ATTENT_TAB or one of the three record tabs with setParent, which also appends them to the
 * parent's child list. So the order of the fields below sets each parent's sub-tab order, and
 * child index 0 is the default selection. Static fields initialize in textual order, so every
 * parent must be declared above its children. The constants are single shared objects, so a
 * selection or live count set on one is seen by every user.
 */
package com.duowan.pad.homepage.tab;

import com.duowan.pad.R;

public class ChannelNativeTabs {
	/**
	 * Top-level tab: level 0 and no parent. needLogin keeps its default of false.
	 */
	private static ChannelTab initRecommendTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.recommend);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_RECOMMEND);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab RECOMMEND_TAB = initRecommendTab();
	private static ChannelTab initServerTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.server);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_SERVER);
		t.setLevel(0);
		return t;
	}
	
	public final static ChannelTab SERVER_TAB  = initServerTab();
	private static ChannelTab initProgramTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.program);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_PROGRAM);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab PROGRAM_TAB = initProgramTab();
	private static ChannelTab initAttentionTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.attention);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_ATTENTION);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab ATTENT_TAB  = initAttentionTab();
	
	/**
	 * Declared first among ATTENT_TAB's children, so it sits at index 0. ATTENT_TAB's
	 * getSelectedSubTab falls back to this tab while nothing has been chosen.
	 */
	private static ChannelTab initHistoryTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.recent_see);
		t.setId(ChannelTab.ID_HISTORY);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(1);
		// ATTENT_TAB is already initialized because it is declared above. This call appends this
		// tab to ATTENT_TAB's sub-tab list.
		t.setParent(ATTENT_TAB);
		// Like the other ATTENT_TAB children, it is flagged as needing a logged-in user. Only the
		// flag is stored here.
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab HISTORY_TAB  = initHistoryTab();
	
	private static ChannelTab initMyFacoritesTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.my_favorites);
		t.setId(ChannelTab.ID_MY_FAVORITE);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(1);
		t.setParent(ATTENT_TAB);
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab MY_FAVORITES_TAB  = initMyFacoritesTab();
	
	/**
	 * Third child of ATTENT_TAB (index 2), after history and favorites.
	 */
	private static ChannelTab initAttentLiveTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.attent_live);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_ATTENT_LIVE);
		t.setLevel(1);
		t.setParent(ATTENT_TAB);
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab ATTENT_LIVE_TAB  = initAttentLiveTab();
	
	private static ChannelTab initAttentProgramTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.attent_program);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_ATTENT_PROGRAM);
		t.setLevel(1);
		t.setParent(ATTENT_TAB);
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab ATTENT_PROGRAM_TAB  = initAttentProgramTab();
	
	/**
	 * Fifth child of ATTENT_TAB (index 4).
	 */
	private static ChannelTab initInformTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.notification);
		t.setId(ChannelTab.ID_INFORM);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(1);
		t.setParent(ATTENT_TAB);
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab INFORM_TAB  = initInformTab();
	
	
	
	/**
	 * Not attached to any parent, so this tab is in no sub-tab list and is not added to any list
	 * built by ChannelTabManage.
	 */
	private static ChannelTab initMyChannelsTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.my_channels);
		t.setId(ChannelTab.ID_MY_CHANNELS);
		t.setType(ChannelTab.VIDEO_TYPE);
		// VIDEO_TYPE equals 1, so the level stored here is 1.
		t.setLevel(ChannelTab.VIDEO_TYPE);
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab MY_CHANNELS_TAB  = initMyChannelsTab();
	
	
	/**
	 * Last child appended to ATTENT_TAB (index 5), giving that parent six sub-tabs in total.
	 */
	private static ChannelTab initRechargeTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.recharge);
		t.setId(ChannelTab.ID_RECHARGE);
		// The only built-in tab given OTHER_TYPE (4) instead of VIDEO_TYPE.
		t.setType(ChannelTab.OTHER_TYPE);
		t.setLevel(1);
		t.setParent(ATTENT_TAB);
		t.setNeedLogin(true);
		return t;
	}
	public final static ChannelTab RECHARGE_TAB  = initRechargeTab();
	
	
	private static ChannelTab initSearchTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.search);
		t.setId(ChannelTab.ID_SEARCH);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab SEARCH_TAB  = initSearchTab();
	
	
	
	
	/**
	 * Parent of the publish-time and play-times sub-tabs declared further down. It must stay above
	 * them.
	 */
	private static ChannelTab initHotRecordTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.hot_record);
		t.setId(ChannelTab.ID_HOTRECORD);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab HOTRECORD_TAB  = initHotRecordTab();
	
	
	private static ChannelTab initFunRecordTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.fun_record);
		t.setId(ChannelTab.ID_FUNRECORD);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab FUNRECORD_TAB  = initFunRecordTab();
	
	
	private static ChannelTab initGameRecordTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.game_record);
		t.setId(ChannelTab.ID_GAMERECORD);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab GAMERECORD_TAB  = initGameRecordTab();
	
	
	/**
	 * Level-0 tab that ChannelTabManage inserts right after any server tab whose id is ID_GAME.
	 */
	private static ChannelTab initTvLiveTab(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.tv_live);
		t.setId(ChannelTab.ID_TV);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setLevel(0);
		return t;
	}
	public final static ChannelTab TV_LIVE_TAB  = initTvLiveTab();
	
	/**
	 * First child of HOTRECORD_TAB, so it is that parent's default selection.
	 */
	private static ChannelTab initHotrecordPublishTime(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.publishTime);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setParent(HOTRECORD_TAB);
		// ID_PUBLISHTIME (8) is shared by the three publish-time tabs under different parents. The
		// id alone does not tell them apart; getParent does.
		t.setId(ChannelTab.ID_PUBLISHTIME);
		t.setLevel(1);
		return t;
	}
	public final static ChannelTab HOTRECORD_PUBLISHTIME_TAB = initHotrecordPublishTime();
	
	
	/**
	 * Second child of HOTRECORD_TAB (index 1). Its id ID_PLAYTIMES (9) is reused under the fun and
	 * game record tabs.
	 */
	private static ChannelTab initHotrecordPlayTimes(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.playTimes);
		t.setParent(HOTRECORD_TAB);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_PLAYTIMES);
		t.setLevel(1);
		return t;
	}

	public final static ChannelTab HOTRECORD_PLAYTIMES_TAB = initHotrecordPlayTimes();
	/**
	 * Same setup as the hot-record pair, but attached to FUNRECORD_TAB as its index 0 child.
	 */
	private static ChannelTab initFunrecordPublishTime(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.publishTime);
		t.setParent(FUNRECORD_TAB);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setId(ChannelTab.ID_PUBLISHTIME);
		t.setLevel(1);
		return t;
	}
	public final static ChannelTab FUNRECORD_PUBLISHTIME_TAB = initFunrecordPublishTime();
	
	
	
	private static ChannelTab initFunrecordPlayTimes(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.playTimes);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setParent(FUNRECORD_TAB);
		t.setId(ChannelTab.ID_PLAYTIMES);
		t.setLevel(1);
		return t;
	}
	public final static ChannelTab FUNRECORD_PLAYTIMES_TAB = initFunrecordPlayTimes();
	
	
	
	
	/**
	 * Same setup as the hot-record pair, but attached to GAMERECORD_TAB, which is declared above.
	 */
	private static ChannelTab initGamerecordPublishTime(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.publishTime);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setParent(GAMERECORD_TAB);
		t.setId(ChannelTab.ID_PUBLISHTIME);
		t.setLevel(1);
		return t;
	}
	public final static ChannelTab GAMERECORD_PUBLISHTIME_TAB = initGamerecordPublishTime();
	
	
	
	private static ChannelTab initGamerecordPlayTimes(){
		ChannelTab t = new ChannelTab();
		t.setNameResId(R.string.playTimes);
		t.setType(ChannelTab.VIDEO_TYPE);
		t.setParent(GAMERECORD_TAB);
		t.setId(ChannelTab.ID_PLAYTIMES);
		t.setLevel(1);
		return t;
	}
	public final static ChannelTab GAMERECORD_PLAYTIMES_TAB = initGamerecordPlayTimes();
	
}
