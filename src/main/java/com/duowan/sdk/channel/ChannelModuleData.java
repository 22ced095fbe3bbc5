/*
 * Gives the channel module its name and defines the reason codes carried by E_JoinChannelFailed:
 * unknown, network broken, not logged in.
 */
package com.duowan.sdk.channel;

import com.duowan.ark.module.ModuleData;
import com.duowan.sdk.def.E_Const_Biz;

public class ChannelModuleData extends ModuleData {
    static public final int KJoinResultUnknown = 1;
    static public final int KJoinResultNetworkBroken = 2;
    static public final int KJoinResultNotLogin = 3;

	public ChannelModuleData(){	
		mName = E_Const_Biz.moduleName("yy.channel");
	}
}
