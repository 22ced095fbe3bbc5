/*
 * Lists bindable properties, each pairing a target method name with its parameter types from
 * E_Const_Biz, exposed through method() and paramTypes(); the trailing end marker carries an empty
 * name and null types, so callers reading it must tolerate null.
 */
package com.duowan.sdk.def;

import com.duowan.ark.bind.E_Property_I;

public enum E_Property_Biz implements E_Property_I{
	E_Avatar_Uid("setUid", E_Const_Biz.IntegerArgs),
	E_Avatar_Uri("setAvatarUri", E_Const_Biz.UriArgs),

	E_User_Login("onUserLogin", E_Const_Biz.LoginModeArgs),

	//这个必须放在最后
	E_Property_End("", null), 
	;
	private String mMethod = "";
	private Class<?>[] mParamTypes = null;
	private E_Property_Biz(String method, Class<?>[] paramTypes){
		mMethod = method;
		mParamTypes=  paramTypes;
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
