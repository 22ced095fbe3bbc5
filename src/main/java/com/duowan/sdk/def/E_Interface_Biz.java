/*
 * Names every call the business layer can route by string: each constant pairs a method name with
 * a parameter-type array taken from E_Const_Biz, plus an optional path string, and the
 * E_Interface_I getters hand these back to whatever code resolves and invokes the call. The name
 * string is what gets matched, not the constant's own name, and the two can differ
 * (E_GetAccountList carries "accountsHistory"). Constants built without a path report an empty
 * string from ipath(). The four-argument constructor is the only one that sets mArgs, so any
 * constant built otherwise returns null from iArgs().
 */
package com.duowan.sdk.def;

import com.duowan.ark.module.E_Interface_I;

/**
 * Constants are singletons, so the values stored in them are shared by every caller in the
 * process.
 */
public enum E_Interface_Biz implements E_Interface_I {
	/**
	 * These first five use the two-argument constructor, so their path is the empty string rather
	 * than a dotted path like the entries below.
	 */
	E_addData("addData", E_Const_Biz.ModuleDataArgs),
	E_removeData("removeData", E_Const_Biz.ModuleDataArgs),
	E_containsData("containsData", E_Const_Biz.ModuleDataArgs),
	E_lookupData("lookupData", E_Const_Biz.StringArgs),
	E_sendEvent("sendEvent", E_Const_Biz.EventArgs),

	/**
	 * From here on each constant passes a dotted path string as its third argument, which ipath()
	 * returns unchanged.
	 */
	E_createYService("createYService", E_Const_Biz.NoArgs, "yy.service"),
	E_startYService("startYService", E_Const_Biz.NoArgs, "yy.service"),

	E_post("post", E_Const_Biz.RunnableArgs, "yy.service"),
	E_postDelayed("postDelayed", E_Const_Biz.RunnableDelayedArgs, "yy.service"),
	E_removeCallbacks("removeCallbacks", E_Const_Biz.RunnableArgs, "yy.service"),
	E_getMediaLooper("getMediaLooper", E_Const_Biz.NoArgs, "yy.service"),
	E_userLogin("userLogin", E_Const_Biz.StringPaireArgs, "yy.login"),
	E_reUserLogin("reUserLogin", E_Const_Biz.NoArgs, "yy.login"),
	E_forceReUserLogin("forceReUserLogin", E_Const_Biz.NoArgs, "yy.login"),
	E_logout("logout", E_Const_Biz.NoArgs, "yy.login"),
	E_isOnline("isOnline", E_Const_Biz.NoArgs, "yy.login"),
	E_isUserLogined("isUserLogined", E_Const_Biz.NoArgs, "yy.login"),
	E_triggerLoginIfNeeded("triggerLoginIfNeeded", E_Const_Biz.NoArgs, "yy.login"),
	E_sendImageCode("sendImageCode", E_Const_Biz.StringTripleArgs, "yy.login"),
	/**
	 * The string passed here, not the constant name, is the method name that iname() reports, so
	 * renaming the constant does not change which method is targeted.
	 */
	E_GetAccountList("accountsHistory", E_Const_Biz.NoArgs, "yy.login"),
	E_HistoryLogin("loginByAccountHistory", E_Const_Biz.StringArgs, "yy.login"),

	E_getServerTime("getServerTime", E_Const_Biz.NoArgs, "yy.login.register"),
    E_getVerifyCode("getVerifyCode", E_Const_Biz.NoArgs, "yy.login.register"),
    E_checkUserName("checkUserName", E_Const_Biz.StringArgs, "yy.login.register"),
    E_checkPassword("checkPassword", E_Const_Biz.StringPaireArgs, "yy.login.register"),
    E_checkVerifyCode("checkVerifyCode", E_Const_Biz.StringArgs, "yy.login.register"),
    E_doRegister("doRegister", E_Const_Biz.StringTripleArgs, "yy.login.register"),
    E_generateRegisterUrl("generateRegisterUrl", E_Const_Biz.NoArgs, "yy.login.register"),    
	E_joinChannel("joinChannel", E_Const_Biz.JoinChannelArgs, "yy.channel"),
	E_quitChannel("quitChannel", E_Const_Biz.NoArgs, "yy.channel"),
	E_cancelKickOtherClient("cancelKickOtherClient", E_Const_Biz.IntegerArgs, "yy.channel"),
	E_isTextDisabledGuest("isTextDisabledGuest", E_Const_Biz.NoArgs, "yy.channel"),
	E_isTextDisabledAll("isTextDisabledAll", E_Const_Biz.NoArgs, "yy.channel"),
	E_changeSubChannel("changeSubChannel", E_Const_Biz.ChangeSubChannelArgs, "yy.channel"),
	/**
	 * Another case where the constant name and the reported method name differ: lookups by name
	 * must use "infoOfUid".
	 */
	E_infoOfLiveUid("infoOfUid", E_Const_Biz.LongArgs, "yy.channel"),
	E_openVideo("openVideo", E_Const_Biz.VideoStreamArgs, "yy.channel"),

	E_attentProgram("attentProgram", E_Const_Biz.AttentProgramArgs, "yy.channel.attention"),
	E_cancelAttentProgram("cancelAttentProgram", E_Const_Biz.AttentProgramArgs, "yy.channel.attention"),
	E_attentLive("attentLive", E_Const_Biz.LongArgs, "yy.channel.attention"),
	E_cancelAttentLive("cancelAttentLive", E_Const_Biz.LongArgs, "yy.channel.attention"),
	E_queryAttentState("queryAttentState", E_Const_Biz.LongArgs, "yy.channel.attention"),
	E_sendFlowerGift("sendFlowerGift", E_Const_Biz.LongArgs, "yy.channel.flower"),
	E_sendPubText("sendPubText", E_Const_Biz.StringIntegerArgs, "yy.channel.pubtext"),
	E_requeryMicUserInfo("requeryMicUserInfo", E_Const_Biz.LongArgs, "yy.channel.micqueue"),
	E_getCurrentInfoms("getCurrentInfoms", E_Const_Biz.NoArgs, "yy.channel.inform"),
	E_clearInformsCount("clearInformsCount", E_Const_Biz.NoArgs, "yy.channel.inform"),
	E_clearInforms("clearInforms", E_Const_Biz.NoArgs, "yy.channel.inform"),	
	
	/**
	 * Reports "queryFavorite" although the constant reads getFavorites; E_getGuilds below does the
	 * same with "queryGuild".
	 */
	E_getFavorites("queryFavorite", E_Const_Biz.NoArgs, "yy.channel.favorite"),
	E_addFavorite("addFavorite", E_Const_Biz.AddFavoriteArgs, "yy.channel.favorite"),
	E_removeFavorite("removeFavorite", E_Const_Biz.LongArgs, "yy.channel.favorite"),
	E_getGuilds("queryGuild", E_Const_Biz.NoArgs, "yy.channel.favorite"),
	
	E_isNetworkAvailable("isNetworkAvailable", E_Const_Biz.NoArgs, "yy.net"),
	E_checkUpdate("checkUpdate", E_Const_Biz.CheckUpdateArgs, "yy.net.update"),
	E_updateIgnore("updateIgnore", E_Const_Biz.NoArgs, "yy.net.update"),
	E_downloadUpdate("downloadUpdate", E_Const_Biz.DownloadUpdateArgs, "yy.net.update"),

	E_pay_queryProductList("queryProductList", E_Const_Biz.ObjectArgs, "yy.pay"),
	E_pay_queryBalance("queryBalance", E_Const_Biz.IntegerObjectArgs, "yy.pay"),
	E_pay_recharge("recharge", E_Const_Biz.PayRechargeArgs, "yy.pay"),
	E_pay_rechargeProduct("rechargeProduct", E_Const_Biz.PayRechargeProductArgs, "yy.pay"),
	E_pay_verifyOrder("verifyOrder", E_Const_Biz.StringObjectArgs, "yy.pay"),
    E_pay_checkSign("checkSign", E_Const_Biz.YBPayCheckSignArgs, "yy.pay"),
	
	E_updateMyInfo("updateMyInfo", E_Const_Biz.NoArgs, "yy.user"),
    E_updateMyPortrait("updateMyPortrait", E_Const_Biz.StringArgs, "yy.user"),
    
    E_ybPaymentConfirm("doPaymentConfirm", E_Const_Biz.YBPayArgs, "yy.ybpay"),

    E_im_queryUidFromImid("queryUidFromImid", E_Const_Biz.QueryUidArgs, "yy.im"),
    E_im_queryGroupByID("queryGroupByID", E_Const_Biz.LongArgs, "yy.im.group"),
    E_im_joinGroup("joinGroup", E_Const_Biz.JoinGroupArgs, "yy.im.group"),
    E_im_queryBuddyVerify("queryBuddyVerify", E_Const_Biz.LongArgs, "yy.im"),
    
    E_im_queryUserProtrait("queryUserProtrait", E_Const_Biz.LongListArgs, "yy.im"),
    E_im_queryUserFullInfo("queryUserFullInfo", E_Const_Biz.LongArgs, "yy.im"),
    
    E_im_addBuddyResponse("addBuddyResponse", E_Const_Biz.AddBuddyResponseArgs, "yy.im"),
    E_im_addGroupAck("addGroupAck", E_Const_Biz.AddGroupAckArgs, "yy.im.group"),
    
    E_im_removeRecent("removeRecent", E_Const_Biz.removeRecentArgs, "yy.im"),
    E_im_getContactList("getContactList", E_Const_Biz.NoArgs, "yy.im"),   
    /**
     * The reported name is "notifyRecentList", not getRecentList.
     */
    E_im_getRecentList("notifyRecentList", E_Const_Biz.NoArgs, "yy.im"),      
    E_im_searchFriend("searchFriends", E_Const_Biz.StringArgs, "yy.im"),  
    E_im_searchForum("searchForums", E_Const_Biz.StringArgs, "yy.im.group"),  
	//只能放在最后
	E_Interface_End("end", E_Const_Biz.NoArgs)
	;
	
	/**
	 * All four fields are public and non-final, so any code can overwrite them on a shared
	 * constant, and the change is seen by every later caller.
	 */
	public String mName = null;
	/**
	 * Several constants hold the very same array object from E_Const_Biz (ModuleDataArgs is used
	 * by three), and iparamTypes() returns it without copying, so writing into it changes the
	 * signature of all of them.
	 */
	public Class<?>[] mParamTypes = null;
	public String mPath = null;
	public Object[] mArgs = null;
	
	/**
	 * Sets the path to "" rather than null, so ipath() callers on these constants get an empty
	 * string they can compare without a null check.
	 */
	private E_Interface_Biz(String name, Class<?>[] paramTypes){
		mName = name;
		mParamTypes = paramTypes;
		mPath = "";
		mArgs = null;
	}
	
	/**
	 * Used by nearly every constant; leaves mArgs null.
	 */
	private E_Interface_Biz(String name, Class<?>[] paramTypes, String path){
		mName = name;
		mParamTypes = paramTypes;
		mPath = path;
		mArgs = null;
	}
	
	/**
	 * Only constructor that stores a preset argument array for iArgs().
	 */
	private E_Interface_Biz(String name, Class<?>[] paramTypes, String path, Object[] args){
		mName = name;
		mParamTypes = paramTypes;
		mPath = path;
		mArgs = args;
	}

	/**
	 * Returns the stored method name; this is the string used for matching, independent of the
	 * constant's name().
	 */
	@Override
	public String iname() {
		return mName;
	}

	@Override
	public String ipath() {
		return mPath;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	@Override
	public Class<?>[] iparamTypes() {
		return mParamTypes;
	}

	@Override
	public Object[] iArgs() {
		return mArgs;
	}
}
