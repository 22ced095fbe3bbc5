/*
 * Registers every business module with ModuleCenter, each under a dotted namespace string.
 * Top-level modules for service, login, channel, pay, user, YB pay and IM go under "yy". Their
 * sub-modules go under "yy.login", "yy.channel", "yy.net", "yy.user" and "yy.im". Within the
 * login, channel, user and IM groups, the module registered under "yy" comes before the modules in
 * its dotted sub-namespace. BizApp.onRegisterModules calls this after the base class's own module
 * registration.
 */
package com.duowan;

import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.channel.ChannelAttentionModule;
import com.duowan.sdk.channel.ChannelFavoriteModule;
import com.duowan.sdk.channel.ChannelFlowerModule;
import com.duowan.sdk.channel.ChannelInformModule;
import com.duowan.sdk.channel.ChannelMicQueueModule;
import com.duowan.sdk.channel.ChannelModule;
import com.duowan.sdk.channel.ChannelPubTextModule;
import com.duowan.sdk.im.ImChatModule;
import com.duowan.sdk.im.ImGroupModule;
import com.duowan.sdk.im.ImModule;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.login.LoginRegisterModule;
import com.duowan.sdk.net.UpdateModule;
import com.duowan.sdk.pay.PayModule;
import com.duowan.sdk.service.ServiceModule;
import com.duowan.sdk.user.FeedbackModule;
import com.duowan.sdk.user.UserModule;
import com.duowan.sdk.ybpay.YBPayModule;

public class ModuleStartup {

    static public void startup() {
        ModuleCenter.register(new ServiceModule(), "yy");

        ModuleCenter.register(new LoginModule(), "yy");

        ModuleCenter.register(new LoginRegisterModule(), "yy.login");

        ModuleCenter.register(new ChannelModule(), "yy");
        // The six channel feature modules share the "yy.channel" namespace and follow
        // ChannelModule.
        ModuleCenter.register(new ChannelFlowerModule(), "yy.channel");
        ModuleCenter.register(new ChannelMicQueueModule(), "yy.channel");
        ModuleCenter.register(new ChannelAttentionModule(), "yy.channel");
        ModuleCenter.register(new ChannelPubTextModule(), "yy.channel");
        ModuleCenter.register(new ChannelInformModule(), "yy.channel");
        ModuleCenter.register(new ChannelFavoriteModule(), "yy.channel");

        ModuleCenter.register(new UpdateModule(), "yy.net");

        ModuleCenter.register(new PayModule(), "yy");
        ModuleCenter.register(new UserModule(), "yy");
        ModuleCenter.register(new YBPayModule(), "yy");
        ModuleCenter.register(new FeedbackModule(), "yy.user");

        ModuleCenter.register(new ImModule(), "yy");
        // The IM group and chat modules share "yy.im" and follow ImModule.
        ModuleCenter.register(new ImGroupModule(), "yy.im");
        ModuleCenter.register(new ImChatModule(), "yy.im");

    }
}
