/*
 * Exposes the native core's login and account operations as static calls that keep no state of
 * their own. Each method packs its arguments in call order with PackHelper and passes a distinct
 * integer code to Core.callNative, with the packed bytes or with null when there are no arguments.
 * Query methods then read one value from the reply with UnPackHelper. When the native call returns
 * null, each query returns a default instead: null for strings, lists and enums, false for
 * booleans and zero for numbers.
 */
package com.yy.sdk;

import com.yy.sdk.TypeInfo.AccountInfo;
import com.yy.sdk.TypeInfo.ClientType;
import com.yy.sdk.TypeInfo.LinkState;
import com.yy.sdk.TypeInfo.LoginOption;
import com.yy.sdk.TypeInfo.ModelCallResult;
import com.yy.sdk.TypeInfo.OnLineStatus;

import java.nio.ByteBuffer;
import java.util.List;

public class LoginModel {	
	/**
	 * LorlatorForBaidu.init calls this after Core.init and before any login request.
	 */
	public native static void init();
	public native static void uninit();
	
	// 自动登录
	public static void autoLogin() {
		// No arguments are needed, so null is passed in place of a packed buffer, and the reply is
		// discarded.
		Core.callNative(1, null);		
	}
	
	// 用户登录 pwd为明文密码
	public static void login(String name, String pwd, LoginOption loginOpt) {
		// The byte layout follows push order (name, password, options), so swapping two pushes
		// would send each value in the other's slot.
		PackHelper pack = new PackHelper();
		pack.push(name);
		pack.push(pwd);
		pack.push(loginOpt);
		
		// The reply bytes are ignored, so this call does not return the outcome of the login.
		Core.callNative(2, pack.array());
	}
	
	// 用户登录 md5pwd为md5密码
	public static void loginWithMd5pwd(String name, String md5pwd, LoginOption loginOpt) {
		PackHelper pack = new PackHelper();
		pack.push(name);
		pack.push(md5pwd);
		pack.push(loginOpt);
		
		// The layout is the same as login and only the code differs, so the digest travels in the
		// slot where login puts the password.
		Core.callNative(3, pack.array());
	}

    // 登陆第三方渠道
	public static void login3rdParty(String name, String passport, String token, LoginOption loginOpt) {
		// This request packs four fields, with the passport and the token between the name and the
		// options.
		PackHelper pack = new PackHelper();
		pack.push(name);
		pack.push(passport);
		pack.push(token);
		pack.push(loginOpt);
		
		Core.callNative(4, pack.array());
	}
	
	// 游客登录
	public static void guestLogin() {
		Core.callNative(5, null);
		
	}

	// 根据历史登录帐号进行登录
	public static void loginByAccountHistory(String anonymous, LoginOption loginOpt) {
		// The history entry is identified by the single string pushed first, followed by the
		// options.
		PackHelper pack = new PackHelper();
		pack.push(anonymous);
		pack.push(loginOpt);
		
		Core.callNative(6, pack.array());
	}
	
	// 当前用户注销
	public static void logout() {
		Core.callNative(7, null);
	}
	
	// 保存登录选型
	public static void saveLoginOption(String tag, LoginOption loginOpt) {
		// Pushes the tag before the options, in the same two-field shape as loginByAccountHistory.
		PackHelper pack = new PackHelper();
		pack.push(tag);
		pack.push(loginOpt);
		
		Core.callNative(8, pack.array());
	}
	
	// 移除登录帐号记录
	public static void removeAccount(String anonymous) {
		PackHelper pack = new PackHelper();
		pack.push(anonymous);
		
		Core.callNative(9, pack.array());
	}
	
	// 获取令牌
	public static String ticket() {
		// Stays null when the native side sends no reply, so callers must handle a null ticket.
		String ticket = null;
		byte[] data = Core.callNative(10, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			ticket = unpack.popString();
		}
		
		return ticket;
	}
	
	// 用户是否已登录
	public static boolean isUserLogin() {
		// Defaults to false, so a missing reply reads the same as a user who is not logged in.
		boolean is = false;
		byte[] data = Core.callNative(11, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			is = unpack.popBool();
		}
		
		return is;
	}
	
	// 是否已登录
	public static boolean isLogined() {
		// This uses the same pattern as isUserLogin but a different code, so the two checks can
		// answer differently.
		boolean is = false;
		byte[] data = Core.callNative(12, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			is = unpack.popBool();
		}
		
		return is;		
	}
	
	// 是否正在登录
	public static boolean isLogining() {
		boolean is = false;
		byte[] data = Core.callNative(13, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			is = unpack.popBool();
		}
		
		return is;		
	}
	
	// 登录是否在线（包括：普通在线，移动端在线等等）
	public static boolean isOnLine() {
		// Returns false both for a missing reply and for a reply that says the user is offline.
		boolean is = false;
		byte[] data = Core.callNative(14, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			is = unpack.popBool();
		}
		
		return is;				
	}	
	
	public static OnLineStatus onlineStatus() {
		OnLineStatus status = null;
		byte[] data = Core.callNative(15, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			// The int read from the reply is mapped through OnLineStatus.valueOf(int). status
			// stays null only when no reply came back.
			status = OnLineStatus.valueOf(unpack.popInt());
		}
		
		return status;		
	}
	
	// 获取当前服务器连接状态
	public static LinkState linkStatus() {
		LinkState status = null;
		byte[] data = Core.callNative(16, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			// Like onlineStatus, the state travels as an int and is turned back into an enum with
			// valueOf.
			status = LinkState.valueOf(unpack.popInt());
		}
		
		return status;		
	}	
	
	// 获取帐号缓存历史
	public static List<AccountInfo> accountsHistory() {
		// A null result means no reply bytes at all, which callers should treat separately from a
		// list that unpacks empty.
		List<AccountInfo> list = null;
		byte[] data = Core.callNative(17, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			list = unpack.popList(AccountInfo.class);
		}
		
		return list;
	}
	
	// 导入其它帐号列表
	public static void importAccounts(List<AccountInfo> list) {
		PackHelper pack = new PackHelper();
		// The whole list is pushed as one value rather than one push per account.
		pack.push(list);
		
		Core.callNative(18, pack.array());
	}
	
	// 获取linkdToken
	public static String linkdToken() {
		String token = null;
		byte[] data = Core.callNative(19, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			token = unpack.popString();
		}
		
		return token;
	}	
	
	// 上传用户头像，并保存相关住帐户本地历史
	public static void saveAccountByUploadLogo() {
		Core.callNative(20, null);
	}

	
	// 获取本机的广域网IP
	public static long wanIp() {
		// Returns 0 both when there is no reply and when the reply holds zero.
		long ip = 0;
		byte[] data = Core.callNative(21, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			ip = unpack.popUint();
		}
		
		return ip;
	}	
	
	// 获取当前网络的运营商
	public static long isp() {
		long isp = 0;
		byte[] data = Core.callNative(22, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			isp = unpack.popUint();
		}
		
		return isp;
	}	
	
	// 通知互踢别的client
	public static ModelCallResult kickOffOtherClient(ClientType clientType) {
		PackHelper pack = new PackHelper();
		// Only the numeric value from getValue is sent. A null clientType throws
		// NullPointerException here, before any native call is made.
		pack.push(clientType.getValue());
		
		ModelCallResult result = null;
		byte[] data = Core.callNative(23, pack.array());
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			result = ModelCallResult.valueOf(unpack.popInt());
		}
		
		return result;
	}	
	
	// 回答图片验证码
	public static ModelCallResult answerImageCodeVerify(String id, String answer, byte[] context) {
		PackHelper pack = new PackHelper();
		pack.push(id);
		pack.push(answer);
		// The three values are pushed as id, then answer, then the raw context bytes, and the
		// request depends on that order.
		pack.push(context);
		
		ModelCallResult result = null;
		byte[] data = Core.callNative(24, pack.array());
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			result = ModelCallResult.valueOf(unpack.popInt());
		}
		
		return result;
	}	
	
	// 图片验证码刷新
	public static ModelCallResult refreshPicCode() {
		ModelCallResult result = null;
		byte[] data = Core.callNative(25, null);
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			UnPackHelper unpack = new UnPackHelper(buffer);
			result = ModelCallResult.valueOf(unpack.popInt());
		}
		
		return result;
	}	
	
	// 回答dkey验证
	public static ModelCallResult answerDkeyVerify(long dkeyType, String data, String answer) {
		PackHelper pack = new PackHelper();
		// The long is cast to int before packing, so only its low 32 bits are sent: 0x100000002L
		// goes out as 2.
		pack.push((int)dkeyType);
		pack.push(data);
		pack.push(answer);
		
		ModelCallResult result = null;
		// The reply is held in retData because the parameter data already uses that name.
		byte[] retData = Core.callNative(26, pack.array());
		if (retData != null) {
			ByteBuffer buffer = ByteBuffer.wrap(retData);
			UnPackHelper unpack = new UnPackHelper(buffer);
			result = ModelCallResult.valueOf(unpack.popInt());
		}
		
		return result;
	}	
}
