/*
 * Checks the login protocol's byte layout: a request's own fields are marshalled before its
 * context string, little-endian, and a login result unmarshals fields in the order the sender
 * pushed them.
 */
package com.bratevik.outlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratevik.base.Marshallable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginProtoTest {
    @Test
    public void requestFieldsComeBeforeTheContextLittleEndian() {
        LoginRequest.LeaveGuildReq req = new LoginRequest.LeaveGuildReq(0x01020304);
        req.setCtx("ab");
        // The int 0x01020304 appears as 4, 3, 2, 1, followed by the context as a 16-bit length 2
        // (bytes 2, 0) and then its characters.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 2, 0, 'a', 'b'}, req.marshall());
    }

    @Test
    public void loginResultIsReadInTheSendersOrder() {
        Marshallable sender = new Marshallable();
        sender.pushString16("ctx");
        // The push order must match what unmarshall reads: context, result code, anonymous flag,
        // udb code, description bytes, then the ip int.
        sender.pushInt(LoginEvent.LoginResEvent.RES_SUCCESS);
        sender.pushBool(true);
        sender.pushInt(LoginEvent.LoginResEvent.UDB_SUCCESS);
        sender.pushBytes("welcome".getBytes());
        sender.pushInt(0x0100007f);

        LoginEvent.LoginResEvent evt = new LoginEvent.LoginResEvent();
        evt.unmarshall(sender.marshall());
        assertEquals("ctx", evt.getCtx());
        assertEquals(200, evt.rescode);
        assertTrue(evt.isAnonymous);
        assertEquals("welcome", new String(evt.udbDescription));
        assertEquals(0x0100007f, evt.myIp);
        assertEquals(LoginEvent.evtType.EVENT_LOGIN_RES, evt.eventType());
    }
}
