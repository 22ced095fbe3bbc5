/*
 * Robolectric tests of how LinkdManager.onData hands packets to registered handlers. In the first
 * test, a PCS_WrapRequest is unpacked, and its inner URI and bytes go to the handler registered
 * for that URI with regWrapUriHandler. In the second, every distinct handler of one URI must read
 * the packet from its first byte. manager() builds a fresh LinkdManager with its own YYConfig,
 * LbsManager and ScreenMonitor, so no registration carries over between tests.
 */
package com.yy.sdk.linkd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.proto.linkd.PCS_WrapRequest;
import com.yy.sdk.sleep.ScreenMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class LinkdDispatchTest {
    private LinkdManager manager() {
        Context ctx = RuntimeEnvironment.getApplication();
        YYConfig config = new YYConfig(ctx);
        return new LinkdManager(ctx, config, new LbsManager(ctx, config), new ScreenMonitor(ctx));
    }

    @Test
    public void aWrappedPacketReachesTheHandlerOfItsInnerUri() {
        LinkdManager linkd = manager();
        final List<Object> got = new ArrayList<Object>();
        linkd.regWrapUriHandler(4808, new WrapUriDataHandler() {
            @Override
            public void onWrappedData(int uri, ByteBuffer data) {
                got.add(uri);
                byte[] b = new byte[data.remaining()];
                data.get(b);
                got.add(b);
            }
        });
        PCS_WrapRequest wrap = new PCS_WrapRequest();
        // The inner packet has URI 4808, the URI the handler is registered for, and the three
        // bytes the handler must receive.
        wrap.SetPacket(4808, new byte[] {7, 7, 7});
        wrap.SetWrapOption(new Vector<Integer>(), 4, 0, 0, 0);
        linkd.onData(PCS_WrapRequest.uri, IProtoHelper.protoToByteBuffer(PCS_WrapRequest.uri, wrap), true);

        assertEquals(4808, got.get(0));
        assertArrayEquals(new byte[] {7, 7, 7}, (byte[]) got.get(1));
    }

    @Test
    public void eachHandlerOfAUriReadsThePacketFromItsStart() {
        LinkdManager linkd = manager();
        final List<Integer> firstInts = new ArrayList<Integer>();
        UriDataHandler reader = new UriDataHandler() {
            @Override
            public void onData(int uri, ByteBuffer data, boolean hasHead) {
                // getInt advances the buffer's position. If both handlers shared one position, the
                // second would read 43 instead of 42.
                firstInts.add(data.getInt());
            }
        };
        linkd.regUriHandler(9999, reader);
        linkd.regUriHandler(9999, new UriDataHandler() {
            @Override
            public void onData(int uri, ByteBuffer data, boolean hasHead) {
                firstInts.add(data.getInt());
            }
        });
        // The same handler object is registered a second time. The size check of 2 below shows
        // that this duplicate is not called again.
        linkd.regUriHandler(9999, reader);
        // The packet is only the two ints, with no protocol header, matching the false passed to
        // onData.
        ByteBuffer packet = ByteBuffer.allocate(8);
        packet.putInt(42).putInt(43).flip();
        linkd.onData(9999, packet, false);

        assertEquals(2, firstInts.size());
        assertEquals(Integer.valueOf(42), firstInts.get(0));
        assertEquals(Integer.valueOf(42), firstInts.get(1));
    }
}
