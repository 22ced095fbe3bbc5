/*
 * Lists the business events, each tagged with the module path it belongs to and, optionally, the
 * argument types it carries, both taken from E_Const_Biz. The path is returned by epath(), while
 * the parameter types sit in the public mParamTypes field. The constructor a constant uses decides
 * its defaults: with no arguments the path is empty and the types are null, and with a path alone
 * the types are null.
 */
package com.duowan.sdk.def;

import com.duowan.ark.module.E_Event_I;

public enum E_Event_Biz implements E_Event_I {
	//server
	E_App_ServiceCreated(E_Const_Biz.ModuleService),
	E_App_ServiceStarted(E_Const_Biz.ModuleService),
	
	//session
	E_JoinChannel(E_Const_Biz.ModuleChannel),
	E_QuitChannel(E_Const_Biz.ModuleChannel),
	
	E_JoinChannelNonExist(E_Const_Biz.ModuleChannel),
	
	E_JoinChannelStart(E_Const_Biz.ModuleChannel, E_Const_Biz.IntegerArgs),

	/**
	 * IntegerPairArgs declares two Integer arguments for this failure, while E_JoinChannelStart
	 * declares one.
	 */
	E_JoinChannelFailed(E_Const_Biz.ModuleChannel, E_Const_Biz.IntegerPairArgs),
	E_JoinChannelNeedKickOtherClient(E_Const_Biz.ModuleChannel),
	E_SessionEvent(E_Const_Biz.ModuleChannel, E_Const_Biz.IntegerArgs),
	E_JoinChannelBannedId(E_Const_Biz.ModuleChannel),
	E_JoinChannelBannedIp(E_Const_Biz.ModuleChannel),
	E_JoinChannelBannedPc(E_Const_Biz.ModuleChannel),
	E_ChannelKickOut(E_Const_Biz.ModuleChannel),
	E_CurrentSessionStyleInit(E_Const_Biz.ModuleChannel, E_Const_Biz.IntegerArgs),	
	//session.sub
	E_Channel_SubSessionStartChange(E_Const_Biz.ModuleChannel),
	E_Channel_SubSessionChanged(E_Const_Biz.ModuleChannel),
	E_Channel_SubSessionChangedFail(E_Const_Biz.ModuleChannel),
	/**
	 * SubChannelListArgs and ChannelMemberListArgs both reduce to ArrayList.class, so the declared
	 * types do not tell a list of ids from a list of members.
	 */
	E_Channel_SubChannelListUpdate(E_Const_Biz.ModuleChannel, E_Const_Biz.SubChannelListArgs),
	E_Channel_MemberListChanged(E_Const_Biz.ModuleChannel, E_Const_Biz.ChannelMemberListArgs),
	E_Channel_AdminList(E_Const_Biz.ModuleChannel, E_Const_Biz.ChannelMemberListArgs),
	E_Channel_OnlineCount(E_Const_Biz.ModuleChannel),

	//get channel swicthable subchannel info
	E_Channel_SubsessionDetail(E_Const_Biz.ModuleChannel),
	E_Channel_InfoOfLiveUid(E_Const_Biz.ModuleChannel),
	
	//channel.attention	
	E_ShowLoginDialog(E_Const_Biz.ModuleChannelAttention),
	
	E_AttentProgramSuccess(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
	E_AttentProgramFail(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
	E_CancelAttentProgramSuccess(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
	E_CancelAttentProgramFail(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),

	E_AttentLiveSuccess(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
	E_AttentLiveFail(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
	E_CancelAttentLiveSuccess(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
	E_CancelAttentLiveFail(E_Const_Biz.ModuleChannelAttention, E_Const_Biz.LongArgs),
		
	E_AttentState(E_Const_Biz.ModuleChannelAttention),
	
	//channel.micqueue
	E_CurrentSpeakerChanged(E_Const_Biz.ModuleChannelMicQueue, E_Const_Biz.NoArgs),
	E_MicQueueUserInfo(E_Const_Biz.ModuleChannelMicQueue),
	E_MicQueuePortraits(E_Const_Biz.ModuleChannelMicQueue),
	E_MicQueueAudioStart(E_Const_Biz.ModuleChannelMicQueue),
	E_MicQueueAudioStop(E_Const_Biz.ModuleChannelMicQueue),
	/**
	 * Filed under the mic queue path, whereas E_CurrentSessionStyleInit uses the channel path;
	 * both declare one Integer.
	 */
	E_CurrentSessionStyleChanged(E_Const_Biz.ModuleChannelMicQueue, E_Const_Biz.IntegerArgs),
	E_MicQueueChanged(E_Const_Biz.ModuleChannelMicQueue),
	E_UserRoleChanged(E_Const_Biz.ModuleChannelMicQueue),
	E_MicQueueTime(E_Const_Biz.ModuleChannelMicQueue),
	E_SessionChorusListChanged(E_Const_Biz.ModuleChannelMicQueue),
	E_UpdateUserInfo(E_Const_Biz.ModuleChannelMicQueue),
	
	//user.input
	E_PubText(E_Const_Biz.ModuleChannelPubText, E_Const_Biz.PubTextArgs),
	E_TextAboutToSend(E_Const_Biz.ModuleChannelPubText, E_Const_Biz.StringArgs),
	E_TextChatServiceResult(E_Const_Biz.ModuleChannelPubText),
	
	//channel.favorite
	E_AddFavoriteSuccess(E_Const_Biz.ModuleChannelFavorite),
	E_AddFavoriteFail(E_Const_Biz.ModuleChannelFavorite),
	E_RemoveFavoriteSuccess(E_Const_Biz.ModuleChannelFavorite),
	E_RemoveFavoriteFail(E_Const_Biz.ModuleChannelFavorite),
	
	//login
	E_LoginSuccessful(E_Const_Biz.ModuleLogin),
	/**
	 * Among the login events, only E_LoginFailed and E_KickOut (one Integer each) and E_LoginEvent
	 * (one String) declare argument types.
	 */
	E_LoginFailed(E_Const_Biz.ModuleLogin,E_Const_Biz.IntegerArgs),
	E_LoginEvent(E_Const_Biz.ModuleLogin, E_Const_Biz.StringArgs),
	E_KickOut(E_Const_Biz.ModuleLogin,E_Const_Biz.IntegerArgs),	
	E_ImageCodeReq(E_Const_Biz.ModuleLogin),
	E_DKeyReq(E_Const_Biz.ModuleLogin),
	E_Logout(E_Const_Biz.ModuleLogin),
	E_ImOffline(E_Const_Biz.ModuleLogin),

	//UserRegister
	E_LoginRegister_GetServerTime_Fail(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_GetServerTime_Sucess(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_GetVerifyCode_Success(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_GetVerifyCode_Fail(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_CheckUserName_Success(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.IntegerArgs),
	E_LoginRegister_CheckUserName_Fail(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_CheckPassword_Success(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.IntegerArgs),
	E_LoginRegister_CheckPassword_Fail(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_CheckVerifyCode_Success(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.IntegerArgs),
	E_LoginRegister_CheckVerifyCode_Fail(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_Register_Fail(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),
	E_LoginRegister_Register_Success(E_Const_Biz.ModuleLoginRegister, E_Const_Biz.NoArgs),

	//update
	E_UpdateResult_Arrived(E_Const_Biz.ModuleUpdate,E_Const_Biz.UpdateResultArgs),
	
	/**
	 * Uses ModuleUserFeedbcak, so its path is "yy.user.feedback", and it declares no argument
	 * types.
	 */
	E_FeedbackResult_Arrived(E_Const_Biz.ModuleUserFeedbcak),
	E_User_GetUserInfo_Success(E_Const_Biz.ModuleUser, E_Const_Biz.UserInfoArgs),
	
	E_User_GetUserDetail_Success(E_Const_Biz.ModuleUser, E_Const_Biz.UserDetailInfoArgs),	
	E_NickNameUpdateEvent(E_Const_Biz.ModuleUser, E_Const_Biz.StringArgs),
	
	/**
	 * Declares one Integer, while the other user-path events declare TypeInfo user types or a
	 * String.
	 */
	E_UpdateMyPortrait_Failed(E_Const_Biz.ModuleUser, E_Const_Biz.IntegerArgs),
	
	//im
	E_IM_ContactUpdate(E_Const_Biz.ModuleIm),

	E_IM_GetRecentList(E_Const_Biz.ModuleIm),
	
	E_IM_GetContact(E_Const_Biz.ModuleIm),
	
	E_IM_GetBuddyRemarkSuccessful(E_Const_Biz.ModuleIm),
	E_IM_GetBuddyPortrait(E_Const_Biz.ModuleIm),
	E_IM_GetBuddyPortraitList(E_Const_Biz.ModuleIm),
	E_IM_GetBuddyVerify(E_Const_Biz.ModuleIm),
	E_IM_AddBuddy(E_Const_Biz.ModuleIm),
	E_IM_RemoveBuddy(E_Const_Biz.ModuleIm),
	
	E_IM_AnswerQuestionRes(E_Const_Biz.ModuleIm),
	E_IM_ApplyBuddyAgree(E_Const_Biz.ModuleIm),
	E_IM_ApplyBuddyReject(E_Const_Biz.ModuleIm),
	E_IM_BuddyApplyInform(E_Const_Biz.ModuleIm),
	E_IM_BuddyApplyResult(E_Const_Biz.ModuleIm),
	E_IM_ApplyBuddyInfo(E_Const_Biz.ModuleIm),
	E_IM_QueryUidResult(E_Const_Biz.ModuleIm),

	E_IM_BuddyChannelInfo(E_Const_Biz.ModuleIm),
	E_IM_AddBuddyAck(E_Const_Biz.ModuleIm),
	
	//im.group
	E_IM_GroupApplyInform(E_Const_Biz.ModuleImGroup),
	E_IM_GroupApplyResultInform(E_Const_Biz.ModuleImGroup),
	E_IM_ApplyGroupReject(E_Const_Biz.ModuleImGroup),
	E_IM_ApplyGroupAgree(E_Const_Biz.ModuleImGroup),
	E_IM_GetGroupSuccessful(E_Const_Biz.ModuleImGroup),
	E_IM_GetFolderSuccessful(E_Const_Biz.ModuleImGroup),
	E_IM_SearchGroupSuccessful(E_Const_Biz.ModuleImGroup),
	E_IM_SearchGroupFail(E_Const_Biz.ModuleImGroup),
	E_IM_BekickoutGroup(E_Const_Biz.ModuleImGroup),
	E_IM_GroupDelete(E_Const_Biz.ModuleImGroup),
	E_IM_GroupMemberJoin(E_Const_Biz.ModuleImGroup),
	E_IM_GroupMsgDisplayMode(E_Const_Biz.ModuleImGroup),
	E_IM_InviteUserToGroupReq(E_Const_Biz.ModuleImGroup),
	E_IM_MphonePhotoList(E_Const_Biz.ModuleIm),
	E_IM_NotifyContactUpdate(E_Const_Biz.ModuleImGroup),
	//im.chat
	E_ImChat_MsgReceived(E_Const_Biz.ModuleImChat, E_Const_Biz.ImMessageArgs),
	E_ImChat_MsgSyncChat(E_Const_Biz.ModuleImChat),
	/**
	 * Uses the no-argument constructor, so epath() returns an empty string and mParamTypes is
	 * null.
	 */
	E_end;
	
	/**
	 * These defaults apply to the constructors that skip a field: the empty path for E_end and the
	 * null types for path-only constants.
	 */
	public String mPath = "";
	public Class<?>[] mParamTypes = null;
	E_Event_Biz() {
		
	}
	
	E_Event_Biz(String epath) {
		 this.mPath = epath;
	}
	
	/**
	 * Stores the array reference as given; passing NoArgs puts null here.
	 */
	E_Event_Biz(String epath, Class<?>[] paramsTypes) {
		this.mPath = epath;
		this.mParamTypes = paramsTypes;
	}
	
	@Override
	public String epath() {
		return mPath;
	}

}
