/*
 * Shared constants: notification ids, menu group ids, message codes for the live room handler,
 * config names paired with their keys, elastic screen modes and string keys for passing values. As
 * interface fields they are all implicitly public static final.
 */
package com.duowan.pad.base;

import com.duowan.ark.app.Constant;

public interface Const {

	public int NOTIFY_ID_DEFAULT = 1;
	public int NOTIFY_ID_APK = 2;
	public int NOTIFY_ID_UPDATE = 3;
	public int NOTIFY_ID_DOWNLOAD_ST = 4;

	public int MENU_CHAT_FRAGMENT_GROUP_ID = 0;
	public int MENU_IM_LIST_GROUP_ID = 1;
	public int MENU_INFORM_LIST_GROUP_ID = 2;

	public int LIVEROOM_HANDLE_MSGWHAT_PUBTEXT = 1;
	public int LIVEROOM_HANDLE_MSGWHAT_CLOSEFULLSCREEN = 2;

	String YY_WEB = "http://web.example";

	/**
	 * Evaluated once when Const is initialised, picking one of two ids from Constant.debuggable; a
	 * later change to that flag has no effect.
	 */
	String APP_ID = Constant.debuggable ? "WX_DEBUG_APP_ID" : "WX_RELEASE_APP_ID";

	String UPDATE_CONFIG = "updateconfig";
	String UPDATE_CONFIG_KEY = "time";

	// 标识用户是否已经填写了设备
	String CHECK_DEVICE_CONFIG = "check_device_config";
	String CHECK_DEVICE_CONFIG_KEY = "checked";

	/**
	 * The three elastic screen modes are distinct ints 0, 1 and 2, meant to be compared against
	 * each other.
	 */
	public int ELASTICSCREEN_NONE = 0;
	public int ELASTICSCREEN_FULL = 1;
	public int ELASTICSCREEN_HALF = 2;
	String ELASTICSCREEN_CONFIG = "elasticscreentype";
	String ELASTICSCREEN_CONFIG_KEY = "type";

	String SUB_SID = "sub sid";
	String SID = "sid";

	String THUMB = "thumb";
	String STATE = "state";
	String TYPE = "type";

	int FULL_CREEN_RESULT_CODE = 0;
	String FULL_SCREEN_RESULT = "full screen result";
	String STREAM_ID = "stream id";

}
