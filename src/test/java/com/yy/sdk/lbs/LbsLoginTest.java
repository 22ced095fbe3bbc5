/*
 * Robolectric tests of the LBS login path. First a PCS_LoginLbs request is packed with
 * IProtoHelper, its header is checked, and it is read back field by field. Then a PCS_LoginLbsRes
 * answer is fed to LbsGetLinkd.onData, which must report to the shared listener, clear the
 * logining flag of LbsManager and fill YYConfig. The last test drives LbsLinkManager by calling
 * its connect and error callbacks directly on two LbsLink objects.
 */
package com.yy.sdk.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.IBinder;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.lbs.CImLinkdInfo;
import com.yy.sdk.proto.lbs.LoginLbsAuthType;
import com.yy.sdk.proto.lbs.PCS_LoginLbs;
import com.yy.sdk.proto.lbs.PCS_LoginLbsRes;
import com.yy.sdk.service.IResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class LbsLoginTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the anonymous listener store its outcome: 200 on success, the error
     * code on failure. It stays -1, a value no test expects, until a callback runs.
     */
    private final int[] result = {-1};
    private final IResultListener listener = new IResultListener() {
        @Override public void onOpSuccess() { result[0] = 200; }
        @Override public void onOpFailed(int error) { result[0] = error; }
        @Override public IBinder asBinder() { return null; }
    };

    private PCS_LoginLbsRes answer(int linkdCount) {
        CImLinkdInfo linkd = new CImLinkdInfo();
        linkd.m_strIp = "10.1.2.3".getBytes();
        linkd.m_vecPort = new Vector<Short>();
        linkd.m_vecPort.add((short) 4000);
        PCS_LoginLbsRes res = new PCS_LoginLbsRes();
        res.resCode = LoginResCode.SUCCESS;
        res.userId = "alice";
        res.uid = 77;
        res.cookie = new byte[] {1, 2, 3};
        res.timestamp = 1000;
        res.appId = 5;
        res.clientIp = 9;
        res.linkds = new Vector<CImLinkdInfo>();
        for (int i = 0; i < linkdCount; i++) {
            res.linkds.add(linkd);
        }
        return res;
    }

    @Test
    public void loginRequestAndAnswerCrossTheWireAndTheAnswerIsStored() throws Exception {
        PCS_LoginLbs req = new PCS_LoginLbs();
        req.appId = "app";
        req.appSecret = "secret";
        req.authType = LoginLbsAuthType.COOKIE;
        req.userId = "alice";
        req.deviceId = "dev";
        req.token = new byte[] {9, 8};
        req.uid = 77;
        req.sdkVersion = 3;
        req.userFlag = 4;
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(PCS_LoginLbs.URI, req);
        // The peeked length must equal the buffer's whole limit, so the length field counts the
        // header as well as the body.
        assertEquals(PCS_LoginLbs.URI, IProtoHelper.peekUri(bb));
        assertEquals(bb.limit(), IProtoHelper.peekLength(bb));
        // Moves the position past the header so that unmarshall starts at the first body field.
        IProtoHelper.skipHeader(bb);
        PCS_LoginLbs back = new PCS_LoginLbs();
        back.unmarshall(bb);
        assertEquals("secret", back.appSecret);
        assertEquals(LoginLbsAuthType.COOKIE, back.authType);
        assertEquals(77, back.uid);
        assertEquals(4, back.userFlag);
        // No bytes left means unmarshall consumed exactly what the request wrote, so a field
        // missing or out of order on either side fails here.
        assertFalse(bb.hasRemaining());

        YYConfig config = new YYConfig(ctx);
        config.userData().name = "alice";
        LbsManager lbs = new LbsManager(ctx, config);
        // The flag is set before the answer arrives, and the assertion also shows it started
        // false. Without this step, the later isLogining check could not show that LbsGetLinkd
        // cleared it.
        assertTrue(lbs.compareAndSetIsLogining(false, true));
        LbsGetLinkd op = new LbsGetLinkd(ctx, lbs, config, listener, LoginLbsAuthType.PASSWD);
        op.onData(PCS_LoginLbsRes.URI, IProtoHelper.protoToByteBuffer(PCS_LoginLbsRes.URI, answer(1)), true);

        assertEquals(200, result[0]);
        assertFalse(lbs.isLogining());
        assertEquals(77, config.uid());
        assertEquals(5, config.appId());
        assertEquals("10.1.2.3", com.yy.sdk.proto.IpInfo.getIpString(config.userData().linkAddrs.get(0).getIP()));
        assertEquals(Short.valueOf((short) 4000), config.userData().linkAddrs.get(0).getTcpPorts().get(0));
    }

    @Test
    public void aCorruptAnswerFailsWith15AndEndsTheLogin() {
        YYConfig config = new YYConfig(ctx);
        LbsManager lbs = new LbsManager(ctx, config);
        lbs.compareAndSetIsLogining(false, true);
        LbsGetLinkd op = new LbsGetLinkd(ctx, lbs, config, listener, LoginLbsAuthType.COOKIE);
        // more linkd entries than a packet may hold
        op.onData(PCS_LoginLbsRes.URI, IProtoHelper.protoToByteBuffer(PCS_LoginLbsRes.URI, answer(600)), true);
        // Error 15 is the code this test requires for an answer that fails to read. The flag must
        // be cleared on this failure path too.
        assertEquals(15, result[0]);
        assertFalse(lbs.isLogining());
    }

    @Test
    public void firstConnectedLinkIsSelectedAndAnErrorOnItDropsTheSelection() throws Exception {
        LbsLinkManager mgr = new LbsLinkManager(ctx);
        LbsLink first = new LbsLink(mgr);
        LbsLink second = new LbsLink(mgr);
        // Both links open toward the loopback address with no ports. The manager learns of them
        // only through the onConnected and onError calls below.
        first.openLink(InetAddress.getLoopbackAddress(), new short[0], (short) 0);
        second.openLink(InetAddress.getLoopbackAddress(), new short[0], (short) 0);

        mgr.onConnected(first);
        mgr.onConnected(second);
        assertTrue(mgr.isConnected());

        // Losing the second link still leaves a link.
        mgr.onError(second);
        assertTrue(mgr.checkLinkExist());
        // Losing the first link leaves none connected, so send refuses the buffer and returns
        // false.
        mgr.onError(first);
        assertFalse(mgr.isConnected());
        assertFalse(mgr.send(ByteBuffer.allocate(4)));
    }
}
