/*
 * Places a one-to-one call through CallManager with the test acting as both linkd and the peer.
 * manager() wires a DataSource that records every outgoing buffer in sent and keeps each
 * registered UriDataHandler by URI, plus a listener that logs alerting, accept, reject, end and
 * incoming events. The test reads outgoing packets with lastSent and answers by calling the stored
 * handlers directly; fromPeer wraps peer messages in PCS_ForwardToPeer. The call state is checked
 * after each step, and a second incoming call is checked to be refused while the first call stays
 * up.
 */
package com.yy.sdk.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.proto.call.PAlerting;
import com.yy.sdk.proto.call.PRequestChannel2;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PStartCall;
import com.yy.sdk.proto.call.PStartCallRes;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.proto.linkd.PCS_ForwardToUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A one-to-one call placed through CallManager, with linkd and the peer played by the test. */
@RunWith(RobolectricTestRunner.class)
public class CallSignallingTest {
    /**
     * Every buffer CallManager sends, in order; lastSent reads the newest.
     */
    private final List<ByteBuffer> sent = new ArrayList<ByteBuffer>();
    /**
     * Handlers that CallManager registers, keyed by URI; only the latest handler per URI is kept.
     */
    private final Map<Integer, UriDataHandler> handlers = new HashMap<Integer, UriDataHandler>();
    private final List<String> events = new ArrayList<String>();
    /**
     * Each fromPeer call increments this first, so the peer messages get seq ids 101, 102 and 103.
     */
    private int peerSeq = 100;

    private CallManager manager() {
        Context ctx = RuntimeEnvironment.getApplication();
        YYConfig config = new YYConfig(ctx);
        // Our side's uid; the peer messages below come from uids 2000 and 3000.
        config.userData().uid = 1000;
        config.userData().name = "alice";
        CallManager mgr = new CallManager(ctx, config);
        mgr.setDataSource(new DataSource() {
            public boolean isConnected() { return true; }
            public boolean send(ByteBuffer data) { sent.add(data); return true; }
            // ensureSend is treated as a plain send, and the expected reply URI is ignored.
            public boolean ensureSend(ByteBuffer data, int resUri) { return send(data); }
            public void regUriHandler(int uri, UriDataHandler h) { handlers.put(uri, h); }
            // Unregistering is ignored, so handlers stay in the map for the whole test.
            public void unregUriHandler(int uri, UriDataHandler h) { }
            public void regWrapUriHandler(int uri, WrapUriDataHandler h) { }
            public void unregWrapUriHandler(int uri, WrapUriDataHandler h) { }
        });
        mgr.setCallListener(new ICallListener.Stub() {
            public void onCallStartAV(CallStartAVInfo ai, PYYMediaServerInfo mi) { }
            public void onCallReject(CallRejectInfo cri) { events.add("reject"); }
            public void onCallRegetRes(int sid, PYYMediaServerInfo mi) { }
            public void onCallExchange(CallExChangeInfo cei) { }
            public void onCallEnd(CallEndInfo cei) { events.add("end"); }
            public void onCallAlerting(CallAlertingInfo cai) { events.add("alerting " + cai.mFromUid); }
            public void onCallAccept(CallAcceptInfo cai) { events.add("accept " + cai.mFromUid); }
            public void onCallIdle(int seq) { }
            // Incoming calls are logged as missed with the caller's uid; the busy-line case below
            // expects missed 3000.
            public void onCallIncoming(CallStartUIInfo csui) { events.add("missed " + csui.mUid); }
            public void onCallPingRes(int seq) { }
        });
        return mgr;
    }

    private ByteBuffer lastSent() {
        // duplicate gives its own position and limit, so reading here leaves the stored buffer
        // alone; it also comes back big-endian, so the little-endian order is set again.
        ByteBuffer bb = sent.get(sent.size() - 1).duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Rewinds to the start, wherever the sender left the position.
        bb.rewind();
        return bb;
    }

    /**
     * Marshals m into a little-endian buffer of exactly m.size() bytes, used as the forwarded
     * packet body.
     */
    private static byte[] body(Marshallable m) {
        ByteBuffer bb = ByteBuffer.allocate(m.size()).order(ByteOrder.LITTLE_ENDIAN);
        m.marshall(bb);
        return bb.array();
    }

    /** The peer's message arrives forwarded by uid. */
    private void fromPeer(int peerUid, int uri, Marshallable m) {
        PCS_ForwardToPeer f = new PCS_ForwardToPeer();
        f.mForwardInfo.mSenderUid = peerUid;
        f.mForwardInfo.mSeqId = ++peerSeq;
        f.mUouri = uri;
        f.mPacketData = body(m);
        // Delivered straight to the handler CallManager registered for PCS_ForwardToPeer, as if
        // linkd had forwarded it.
        handlers.get(PCS_ForwardToPeer.URI).onData(PCS_ForwardToPeer.URI,
                IProtoHelper.protoToByteBuffer(PCS_ForwardToPeer.URI, f), true);
    }

    @Test
    public void aPlacedCallGoesThroughChannelAlertingAndAccept() throws Exception {
        CallManager mgr = manager();
        // startCall returns the call's ssrc, which the peer's alerting and answer echo back.
        int ssrc = mgr.startCall(false, "bob", 0);
        mgr.onUIStarted(ssrc);
        // After the UI starts, the state is 2.
        assertEquals(2, mgr.getCallState());

        ByteBuffer req = lastSent();
        assertEquals(PRequestChannel2.mUri, IProtoHelper.peekUri(req));
        IProtoHelper.skipHeader(req);
        PRequestChannel2 reqMsg = new PRequestChannel2();
        // The channel request is read back so the reply can copy its mReqId.
        reqMsg.unmarshall(req);

        PRequestChannel2Res res = new PRequestChannel2Res();
        res.mReqId = reqMsg.mReqId;
        // Sid 77 is used again by the peer's alerting and answer.
        res.mSid = 77;
        handlers.get(PRequestChannel2Res.mUri).onData(PRequestChannel2Res.mUri,
                IProtoHelper.protoToByteBuffer(PRequestChannel2Res.mUri, res), true);
        // The channel reply moves the state to 3 and makes the manager send PStartCall to the
        // callee by name, wrapped in PCS_ForwardToUser.
        assertEquals(3, mgr.getCallState());
        ByteBuffer start = lastSent();
        assertEquals(PCS_ForwardToUser.URI, IProtoHelper.peekUri(start));
        IProtoHelper.skipHeader(start);
        PCS_ForwardToUser toBob = new PCS_ForwardToUser();
        toBob.unmarshall(start);
        assertEquals("bob", toBob.forwardInfo.toName);
        assertEquals(PStartCall.mUri, toBob.uOUri);

        PAlerting alerting = new PAlerting();
        alerting.mSrcUid = 2000;
        alerting.mSid = 77;
        alerting.mSSrcId = 555;
        alerting.mDSrcId = ssrc;
        fromPeer(2000, PAlerting.mUri, alerting);
        // The peer's alerting moves the state to 4; acking it sends a PCS_ForwardToPeer back.
        assertEquals(4, mgr.getCallState());
        assertTrue(mgr.ackCallMsg(CallManager.QueueMessage.QUEUE_MESSAGE_ALERTING));
        assertEquals(PCS_ForwardToPeer.URI, IProtoHelper.peekUri(lastSent()));

        PStartCallRes answer = new PStartCallRes();
        answer.mSrcUid = 2000;
        answer.mSid = 77;
        answer.mAccept = true;
        answer.mPeerInfo = new PeerInfo();
        answer.mPeerInfo.mCallSeqid = ssrc;
        fromPeer(2000, PStartCallRes.mUri, answer);
        // An accepting answer carrying our ssrc moves the state to 7 and reports accept 2000.
        assertEquals(7, mgr.getCallState());
        assertTrue(mgr.isExistCall());

        // a second caller meets a busy line: refused with 6912, the current call stays
        PStartCall other = new PStartCall();
        other.mSrcUid = 3000;
        other.mSid = 88;
        other.mPeerInfo = new PeerInfo();
        other.mPeerInfo.mCallSeqid = 999;
        fromPeer(3000, PStartCall.mUri, other);
        PCS_ForwardToPeer toCarol = new PCS_ForwardToPeer();
        // Each PCS_ForwardToPeer found is unmarshalled into the same object, so it ends up holding
        // the last one, the reply to the second caller; each buffer is rewound before its header
        // is skipped.
        for (ByteBuffer bb : sent) {
            if (IProtoHelper.peekUri(bb) == PCS_ForwardToPeer.URI) {
                bb.rewind();
                IProtoHelper.skipHeader(bb);
                toCarol.unmarshall(bb);
            }
        }
        assertEquals(3000, toCarol.mForwardInfo.mTarUid);
        PStartCallRes no = new PStartCallRes();
        // The forwarded body is a PStartCallRes, read little-endian.
        no.unmarshall(ByteBuffer.wrap(toCarol.mPacketData).order(ByteOrder.LITTLE_ENDIAN));
        assertFalse(no.mAccept);
        assertEquals(6912, no.mPeerInfo.mCallReason);
        // The refusal echoes the second caller's seq id 999, and the state stays 7.
        assertEquals(999, no.mPeerInfo.mCallSeqid);
        assertEquals(7, mgr.getCallState());
        // The second caller also reaches onCallIncoming, so it is logged as missed 3000.
        assertEquals("[alerting 2000, accept 2000, missed 3000]", events.toString());

        // stopCall with reason 5632 for our ssrc returns true and brings the state back to 1.
        assertTrue(mgr.stopCall(5632, ssrc));
        assertEquals(1, mgr.getCallState());
    }
}
