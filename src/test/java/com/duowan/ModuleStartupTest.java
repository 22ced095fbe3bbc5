/*
 * Starts the web services once for the class, then checks that every listed module path resolves
 * in ModuleCenter.
 */
package com.duowan;

import static org.junit.Assert.assertNotNull;

import com.duowan.ark.module.ModuleCenter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webservices.WebServices;

/** The start: the app from the manifest registers every business module under its path. */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartupTest {

    @BeforeClass
    public static void startWebServices() throws Exception {
        WebServices.start();
    }

    @Test
    public void everyModuleRegistersAtStart() {
        // Only the paths in this list are checked; a module missing from it goes untested.
        String[] paths = {"yy.service", "yy.login", "yy.login.register", "yy.channel", "yy.channel.flower",
                "yy.channel.micqueue", "yy.channel.attention", "yy.channel.pubtext", "yy.channel.inform",
                "yy.channel.favorite", "yy.net.update", "yy.pay", "yy.user", "yy.ybpay", "yy.user.feedback",
                "yy.im", "yy.im.group", "yy.im.chat"};
        for (String path : paths) {
            // The path is passed as the assertion message, so a failure names the missing module.
            assertNotNull(path, ModuleCenter.findByPath(path));
        }
    }
}
