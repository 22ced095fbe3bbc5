/*
 * Reads the byte arrays built by MediaInvoke's event builders as little-endian ints, to pin down
 * their layout. A prepare event holds seven ints, starting with 3 and followed by the int
 * arguments, then a length-prefixed cookie. A pushed video frame holds 20 bytes of header ints,
 * the frame length and then the frame bytes.
 */
package com.duowan.mobile.mediaproxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaInvokeTest {
    @Test
    public void preparePacksTheIntsThenTheCookie() {
        MediaInvoke.MediaInvokeEvent evt = MediaInvoke.prepareInfo(11, 22, 33, 44, 55, new byte[] {7, 8}, 66);
        assertEquals(MediaInvoke.MediaInvokeEventType.MIET_PREPARE, evt.evtType);
        ByteBuffer bb = ByteBuffer.wrap(evt.data).order(ByteOrder.LITTLE_ENDIAN);
        int[] ints = new int[7];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = bb.getInt();
        }
        // The leading 3 comes before the six int arguments, and 66 comes last even though it was
        // passed after the cookie.
        assertEquals("[3, 11, 22, 33, 44, 55, 66]", java.util.Arrays.toString(ints));
        assertEquals(2, bb.getInt());
        assertEquals(7, bb.get());
        assertEquals(8, bb.get());
        // Nothing follows the two cookie bytes.
        assertEquals(0, bb.remaining());
    }

    @Test
    public void aFrameLargerThanItsFirstBufferIsPackedWhole() {
        byte[] frame = new byte[5000];
        frame[4999] = 9;
        MediaInvoke.MediaInvokeEvent evt = MediaInvoke.pushEncodedVideoData(1, 2, 3, 4, frame);
        ByteBuffer bb = ByteBuffer.wrap(evt.data).order(ByteOrder.LITTLE_ENDIAN);
        // A 5000-byte frame is packed whole: 20 header bytes, a 4-byte length and 5000 data bytes,
        // 5024 in all.
        assertEquals(5 * 4 + 4 + 5000, evt.data.length);
        bb.position(20);
        assertEquals(5000, bb.getInt());
        // The marked last byte shows that the frame's tail was copied.
        assertEquals(9, evt.data[evt.data.length - 1]);
    }
}
