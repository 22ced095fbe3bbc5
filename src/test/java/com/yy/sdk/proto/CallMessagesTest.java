package com.yy.sdk.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorlator.mobile.video.stat.CallStat;
import com.yy.sdk.proto.call.PExChangeInfo;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PStopCall;
import com.yy.sdk.proto.contacts.PCS_GetAppUserInfoByUidRes;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.proto.linkd.PCS_ForwardToUser;
import com.yy.sdk.stat.PClientCallStaticPkg;

import org.junit.Test;

import java.nio.ByteBuffer;

/** Each message reads back what it wrote, and size() is the byte count it writes. */
public class CallMessagesTest {
    /**
     * The URI passed to protoToByteBuffer is never checked, because only the body is read back.
     * The caller supplies the empty instance, so the generic type gives the test the filled object
     * without a cast.
     */
    private static <T extends Marshallable> T roundTrip(Marshallable out, T in) throws Exception {
        ByteBuffer bb = IProtoHelper.protoToByteBuffer(1, out);
        // A size() off by even one byte fails here, before any field is compared.
        assertEquals(out.size() + IProtoHelper.HEAD_LEN, bb.limit());
        IProtoHelper.skipHeader(bb);
        in.unmarshall(bb);
        // Leftover bytes mean unmarshall stopped before the end of what marshall wrote.
        assertEquals(0, bb.remaining());
        return in;
    }

    @Test
    public void callLinkdContactAndStatMessagesRoundTrip() throws Exception {
        PStopCall stop = new PStopCall();
        stop.mSrcUid = 1;
        // The negative sid must come back as -2, so the field keeps its sign through packing.
        stop.mSid = -2;
        stop.mDSrcId = 3;
        stop.mErrorReason = 5632;
        PStopCall stop2 = roundTrip(stop, new PStopCall());
        assertEquals(-2, stop2.mSid);
        assertEquals(5632, stop2.mErrorReason);

        PExChangeInfo ex = new PExChangeInfo();
        ex.mExChangeInfo.put(0, "startVideoCall");
        // The empty string value is packed as well. Only key 0 is compared, but a wrong length for
        // the empty entry would leave extra bytes or run past the end, and roundTrip would fail.
        ex.mExChangeInfo.put(1, "");
        assertEquals("startVideoCall", roundTrip(ex, new PExChangeInfo()).mExChangeInfo.get(0));

        PReGetMediaServer reget = new PReGetMediaServer();
        reget.mSid = 9;
        reget.mFlag = 0x31;
        assertEquals(0x31, roundTrip(reget, new PReGetMediaServer()).mFlag);

        PCS_ForwardToUser user = new PCS_ForwardToUser();
        user.forwardInfo.senderName = "alice";
        user.forwardInfo.toName = "bob";
        user.forwardInfo.seqId = 7;
        user.uOUri = 6088;
        // The forwarded payload is a byte array inside the message, and its length and content
        // must survive packing.
        user.packetData = new byte[] {1, 2, 3};
        PCS_ForwardToUser user2 = roundTrip(user, new PCS_ForwardToUser());
        assertEquals("bob", user2.forwardInfo.toName);
        assertEquals(6088, user2.uOUri);
        assertArrayEquals(new byte[] {1, 2, 3}, user2.packetData);

        PCS_ForwardToPeer peer = new PCS_ForwardToPeer();
        peer.mForwardInfo.mSenderUid = 10;
        peer.mForwardInfo.mSeqId = 11;
        peer.mUouri = 7112;
        peer.mPacketData = new byte[] {4, 5};
        PCS_ForwardToPeer peer2 = roundTrip(peer, new PCS_ForwardToPeer());
        assertEquals(11, peer2.mForwardInfo.mSeqId);
        assertArrayEquals(new byte[] {4, 5}, peer2.mPacketData);

        PCS_GetAppUserInfoByUidRes names = new PCS_GetAppUserInfoByUidRes();
        names.seqId = 3;
        // The map value is a byte array, so it is compared with assertArrayEquals rather than
        // assertEquals.
        names.userNames.put(500, "carol".getBytes());
        assertArrayEquals("carol".getBytes(), roundTrip(names, new PCS_GetAppUserInfoByUidRes()).userNames.get(500));

        CallStat stat = new CallStat();
        stat.mSequence = 12;
        stat.stopCallReason = 8704;
        stat.callAllTime = 60000;
        stat.infoMap.put((short) 200, "model".getBytes());
        PClientCallStaticPkg pkg = new PClientCallStaticPkg();
        // convert copies the CallStat fields into the packet. The test expects stopCallReason in
        // mStopCallReason, callAllTime at index 7 of mValues, and the info map entry under key 200
        // unchanged.
        pkg.convert(stat);
        PClientCallStaticPkg pkg2 = roundTrip(pkg, new PClientCallStaticPkg());
        assertEquals(12, pkg2.mSequence);
        assertEquals(8704, pkg2.mStopCallReason);
        assertEquals(60000, pkg2.mValues[7]);
        assertArrayEquals("model".getBytes(), pkg2.mInfoMap.get((short) 200));
    }
}
