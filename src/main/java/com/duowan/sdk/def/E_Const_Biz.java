/*
 * Defines the dotted module path strings and the argument type lists used by the business enums in
 * this package. E_Data_Biz and E_Event_Biz take their paths from the Module constants, and
 * E_Event_Biz stores one of the Class arrays as each event's parameter types. Every path is built
 * by concatenation from ModuleRoot, so renaming a segment changes every path beneath it. All
 * values are fixed at class initialization, including a few arrays built by creating an instance
 * and calling getClass on it.
 */
package com.duowan.sdk.def;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseIntArray;

import com.duowan.ark.app.E_Const;
import com.duowan.ark.module.ModuleData;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.net.UpdateModule;
import com.duowan.sdk.pay.PayModuleData;
import com.duowan.sdk.ybpay.YBPayModule;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class E_Const_Biz extends E_Const {

	/**
	 * Root segment of every module path below; for example ModuleChannel becomes "yy.channel" and
	 * ModuleChannelUser becomes "yy.channel.user".
	 */
	public static final String ModuleRoot = "yy";

	/** 基础模块 **/
	public static final String ModuleService 		= ModuleRoot + ".service";

	/** 业务模块 **/
	public static final String ModuleLogin 			= ModuleRoot + ".login";
	/**
	 * Nested under the login path as "yy.login.register"; E_Event_Biz files the registration
	 * events here rather than under ModuleLogin.
	 */
	public static final String ModuleLoginRegister 	= ModuleRoot + ".login.register";
	public static final String ModuleYBPay 			= ModuleRoot + ".ybpay";
	public static final String ModuleIm 			= ModuleRoot + ".im";
	public static final String ModuleUserFeedbcak 	= ModuleRoot + ".user.feedback";
	public static final String ModuleUser 			= ModuleRoot + ".user";
	public static final String ModuleImChat         = ModuleRoot + ".im.chat";
	public static final String ModuleImGroup 		= ModuleRoot + ".im.group";
	/**
	 * Resolves to "yy.net.update"; E_Event_Biz uses it for the update result event.
	 */
	public static final String ModuleUpdate 		= ModuleRoot + ".net.update";

	/** 频道模块 **/
	public static final String ModuleChannel			= ModuleRoot + ".channel";
	/**
	 * Channel sub-paths extend ModuleChannel rather than ModuleRoot, so each of them starts with
	 * "yy.channel.".
	 */
	public static final String ModuleChannelUser		= ModuleChannel + ".user";
	public static final String ModuleChannelMicQueue 	= ModuleChannel + ".micqueue";
	public static final String ModuleChannelPubText		= ModuleChannel + ".pubtext";
	public static final String ModuleChannelFavorite	= ModuleChannel + ".favorite";
	public static final String ModuleChannelFlower		= ModuleChannel + ".flower";
	public static final String ModuleChannelAttention   = ModuleChannel + ".attention";
	/**
	 * Although the name has no Channel in it, this path is "yy.channel.inform" because it is built
	 * from ModuleChannel; E_Data_Biz uses it for E_InformModuleData.
	 */
	public static final String ModuleInform            = ModuleChannel + ".inform";
	/**
	 * Built from ModuleRoot, so this is the top-level "yy.pay", even though it sits in the channel
	 * block.
	 */
	public static final String ModulePay 				= ModuleRoot + ".pay";

	public static final int Thread_Service = 0;
	public static final int Thread_Download = 1;
	public static final int Thread_Main = 3;


	/**
	 * Null rather than an empty array, so an event declared with NoArgs ends up with the same null
	 * parameter types as an event declared with only a path.
	 */
	public static final Class<?>[] NoArgs			= null;
	/**
	 * Entries are boxed wrapper classes; Boolean.class is a different Class object from the
	 * primitive boolean.class.
	 */
	public static final Class<?>[] BooleanArgs 		= {Boolean.class};
	public static final Class<?>[] LongArgs 		= {Long.class};
	public static final Class<?>[] LongStringArgs 	= {Long.class, String.class};
	public static final Class<?>[] BooleanLongArgs 	= {Boolean.class, Long.class};
	public static final Class<?>[] ModuleDataArgs 	= {ModuleData.class};
	public static final Class<?>[] StringArgs 		= {String.class};
	public static final Class<?>[] StringPaireArgs	= {String.class,String.class};
	public static final Class<?>[] StringTripleArgs = {String.class, String.class, String.class};
	public static final Class<?>[] StringBooleanArgs = {String.class, Boolean.class};
	public static final Class<?>[] StringIntegerArgs = {String.class, Integer.class};
	public static final Class<?>[] ObjectArgs 		= {Object.class};
	public static final Class<?>[] CharSequenceArgs = {CharSequence.class};
	public static final Class<?>[] IntegerArgs 		= {Integer.class};
	public static final Class<?>[] IntegerBooleanArgs = {Integer.class, Boolean.class};
	public static final Class<?>[] IntegerPairArgs	= {Integer.class, Integer.class};
	public static final Class<?>[] DoubleArgs		= {Double.class};
	public static final Class<?>[] FloatArgs 		= {Float.class};
	public static final Class<?>[] EventArgs 		= {Integer.class, Object[].class};
	public static final Class<?>[] RunnableArgs 	= {Runnable.class};
	public static final Class<?>[] RunnableDelayedArgs = {Runnable.class, Long.class};
	public static final Class<?>[] UriArgs 			= {Uri.class};
	public static final Class<?>[] BytesArgs 		= {byte[].class};
	/**
	 * Generic type arguments are erased at run time, so getClass on a fresh HashSet yields plain
	 * HashSet.class. The Integer element type is not recorded, and a throwaway set is allocated
	 * during class initialization.
	 */
	public static final Class<?>[] IntegerSetArgs  = {new HashSet<Integer>().getClass()};
	public static final Class<?>[] BitmapArgs 		= {Bitmap.class};
	public static final Class<?>[] SparseIntArrayArgs = {SparseIntArray.class};
	public static final Class<?>[] JoinChannelArgs = {Long.class, Long.class, Boolean.class, Boolean.class};
	public static final Class<?>[] LoginModeArgs = {LoginModule.LoginMode.class};
	public static final Class<?>[] AttentProgramArgs = {Long.class, Integer.class, Long.class};
	public static final Class<?>[] AddFavoriteArgs = {Long.class, String.class, String.class};
	public static final Class<?>[] ChangeSubChannelArgs = {Long.class, String.class};
	/**
	 * Like every new ArrayList<...>().getClass() entry here, this is just ArrayList.class.
	 * SubChannelListArgs, ChannelMemberListArgs, IntegerListArgs and LongListArgs therefore hold
	 * equal classes despite their different element types.
	 */
	public static final Class<?>[] SubChannelListArgs = {new ArrayList<Long>().getClass()};
	public static final Class<?>[] ChannelMemberListArgs = {new ArrayList<Object>().getClass()};
	public static final Class<?>[] QueryOnlineUserCountArgs = {Integer.class, new ArrayList<Long>().getClass()};
	public static final Class<?>[] IntegerListArgs = {new ArrayList<Integer>().getClass()};
	/**
	 * Constructs a TypeInfo.VideoStream while this class initializes only to read its class, which
	 * is TypeInfo.VideoStream.class; that constructor runs at that moment.
	 */
	public static final Class<?>[] VideoStreamArgs = {new TypeInfo.VideoStream().getClass()};
	/**
	 * The third entry is the primitive boolean.class, unlike the Boolean.class used by BooleanArgs
	 * and JoinChannelArgs.
	 */
	public static final Class<?>[] CheckUpdateArgs = {Long.class, Long.class, boolean.class};
	public static final Class<?>[] UpdateResultArgs = {UpdateModule.UpdateResult.class, String.class};
	public static final Class<?>[] DownloadUpdateArgs = {Integer.class, Integer.class, Integer.class};
	public static final Class<?>[] LongListArgs = {new ArrayList<Long>().getClass()};
	public static final Class<?>[] LongListAndLongArgs = {new ArrayList<Long>().getClass(), Long.class};
	public static final Class<?>[] UserInfoArgs = {TypeInfo.UserInfo.class};
	public static final Class<?>[] UserDetailInfoArgs = {TypeInfo.UserDetailInfo.class};
	public static final Class<?>[] IntegerObjectArgs = {Integer.class, Object.class};
	/**
	 * Nine entries in fixed order: three Strings, an Integer, a Double, a PayModuleData.PayUnit, a
	 * String, an Integer and an Object. Reordering them changes what the list describes.
	 */
	public static final Class<?>[] PayRechargeArgs = {String.class, String.class, String.class, Integer.class, Double.class, PayModuleData.PayUnit.class, String.class, Integer.class, Object.class};
	public static final Class<?>[] PayRechargeProductArgs = {PayModuleData.ProductInfo.class, Integer.class, Double.class, Object.class};
	public static final Class<?>[] StringObjectArgs = {String.class, Object.class};
	public static final Class<?>[] ChannelPropsSendGiftArgs = {Integer.class, Integer.class, String.class, Integer.class};

	public static final Class<?>[] YBPayArgs = {String.class, YBPayModule.PayConfirm.class};
	public static final Class<?>[] PubTextArgs = {ChannelModule.ChatText.class};
	public static final Class<?>[] YBPayCheckSignArgs = {String.class, String.class, String.class, Object.class};
	public static final Class<?>[] QueryUidArgs = {Long.class, String.class, String.class};
	public static final Class<?>[] AddBuddyResponseArgs = {Long.class, Boolean.class, String.class, String.class, Long.class, String.class};
	public static final Class<?>[] AddGroupAckArgs = {Long.class, Long.class, Long.class, Boolean.class};
	public static final Class<?>[] JoinGroupArgs = {Long.class, Long.class, String.class};
	public static final Class<?>[] removeRecentArgs = {Integer.class, Long.class, Long.class};
	public static final Class<?>[] ImMessageArgs = {ImChatModule.ImMessage.class};
}
