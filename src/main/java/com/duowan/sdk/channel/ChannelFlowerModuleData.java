/*
 * Groups the three flower properties under the same module name as ChannelFlowerModule, and
 * resetData returns them to their reset values when the channel is left.
 */
package com.duowan.sdk.channel;

import com.duowan.ark.module.ModuleData;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.Properties;

public class ChannelFlowerModuleData extends ModuleData {
	public ChannelFlowerModuleData() {
		mName = E_Const_Biz.moduleName("yy.channel.flower");
	}

	public void resetData() {
		Properties.remainFlowerCount.reset();
		Properties.allowFlower.reset();
		Properties.remainSecondNextFlower.reset();
	}
}
