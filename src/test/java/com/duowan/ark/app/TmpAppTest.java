package com.duowan.ark.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.ark.module.ModuleCenter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TmpAppTest {
    static { ShadowLog.stream = System.out; }
    @Test
    public void starts() {
        ShadowLog.stream = System.out;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (String p : new String[]{"yy.net", "yy.service", "yy.login", "yy.login.register", "yy.channel", "yy.channel.flower", "yy.net.update", "yy.user.feedback", "yy.im.chat", "yy.null"}) {
            System.out.println("PATH " + p + " -> " + ModuleCenter.findByPath(p));
        }
    }
}
