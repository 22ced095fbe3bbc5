/*
 * Enumerates data modules, each pairing a name with a module path from E_Const_Biz; the pair is
 * returned through dataName and path.
 */
package com.duowan.sdk.def;

import com.duowan.ark.module.E_Data_I;

public enum E_Data_Biz implements E_Data_I {
	E_ChannelData(E_Const_Biz.ModuleChannel),
	E_ChannelMicQueueData(E_Const_Biz.ModuleChannelMicQueue),
	E_LoginData(E_Const_Biz.ModuleLogin),	
	E_ChannelUserModuleData(E_Const_Biz.ModuleChannelUser),
	E_UserModuleData(E_Const_Biz.ModuleUser),
	E_InformModuleData(E_Const_Biz.ModuleInform),
	E_Data_End("", "");
	
	String mName;
	String mPath;
	
	/**
	 * Derives the name from the path through moduleName, whereas E_Data_End is given empty strings
	 * directly.
	 */
	E_Data_Biz(String path) {
		this.mName = E_Const_Biz.moduleName(path);
		this.mPath = path;
	}
	
	E_Data_Biz(String name, String path) {
		this.mName = name;
		this.mPath = path;
	}
	
	@Override
	public String dataName() {
		return mName;
	}

	@Override
	public String path() {
		return mPath;
	}
}
