/*
 * Each constant pairs a method name with the parameter types that method takes, and exposes both
 * through E_Property_I's method() and paramTypes(). Two constants share the name setloginMode, so
 * the enum constant, not the string, tells properties apart. E_Property_End carries an empty name
 * and null types, so any caller of paramTypes must allow null.
 */
package com.duowan.pad.base;

import com.duowan.ark.bind.E_Property_I;
import com.duowan.sdk.def.E_Const_Biz;

public enum E_Property_LiveShow implements E_Property_I{

	E_HomePage_LoginMode("setloginMode", E_Const_Biz.LoginModeArgs),
	E_ChannelTabItem_InformsCount("setInformsCount", E_Const_Biz.IntegerArgs),
	E_LoginView_LoginMode("setloginMode", E_Const_Biz.LoginModeArgs),

    E_VerifyCodeImage_RegisterMode("setRegisterMode", E_Const_Biz.BitmapArgs),

	E_ChatListBrowser_NickName("setNickName",E_Const_Biz.StringArgs),

	E_StateButton_State("setState", E_Const_Biz.booleanArgs),
	E_Avatar_Uid("init", E_Const_Biz.IntegerArgs),
	E_Avatar_Uri("setAvatarUri",E_Const_Biz.UriArgs),

	E_SearchGridContent_ChannelName("setChannelName",E_Const_Biz.StringArgs),
	E_SearchGridContent_ChannelOnlineCount("setChannelOnLineCount",E_Const_Biz.IntegerArgs),
	E_SearchGridContent_ChannelFaceUri("setChannelFaceUri",E_Const_Biz.UriArgs),
    
	E_ChannelTreeView_SubSid("setSubSid",E_Const_Biz.IntegerArgs),

    E_Property_End("", null),

    ;
	private String mMethod;
    private Class<?>[] mParamTypes;

    /**
     * Both fields are set once per constant and never changed; the array is returned as is, not
     * copied.
     */
    E_Property_LiveShow(String method, Class<?>[] paramTypes) {
        mMethod = method;
        mParamTypes = paramTypes;
    }

    @Override
    public String method() {
        return mMethod;
    }

    @Override
    public Class<?>[] paramTypes() {
        return mParamTypes;
    }
}
