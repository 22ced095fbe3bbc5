package com.lorlator.mobile.mediasdk.fec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.audiors.AudioRSP2pStat;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.VoiceFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FecTest {
    private static byte[] voice(int seq, int uid) {
        byte[] payload = new byte[38];
        Arrays.fill(payload, (byte) seq);
        return FecSender.toChatQualityVoiceExFEC((byte) 1, seq, 1000 + seq, uid, (byte) 1, (byte) 0, seq,
                (byte) 0, payload, payload.length, (byte) 0xff, null, 0);
    }

    /** Sends seqs [from, to) through the sender; the receiver gets those not lost and each FEC packet. */
    private static void transmit(FecSender sender, FecReceiver receiver, int uid, int from, int to, int... lost) {
        for (int seq = from; seq < to; seq++) {
            byte[] p = voice(seq, uid);
            if (Arrays.binarySearch(lost, seq) < 0) {
                receiver.onVoicePacket(true, p, seq, uid);
            }
            for (MediaProto.VoiceFecData fec : sender.addPacket(true, p, uid, seq)) {
                receiver.onFecData(fec);
            }
        }
    }

    private static List<VoiceFrame> collect(FecReceiver receiver) {
        final List<VoiceFrame> got = new ArrayList<VoiceFrame>();
        receiver.setVoiceDataHandler(new AudioIntefaces.IVoiceDataHandler() {
            @Override public void onVoiceData(VoiceFrame vf, boolean isFEC) { got.add(vf); }
            @Override public int getWorstLinkLossRate() { return 0; }
            @Override public void onRSP2pStat(AudioRSP2pStat stat) { }
        });
        return got;
    }

    @Test
    public void columnsRebuildTwoPacketsLostFromOneRow() {
        FecReceiver receiver = FecReceiver.getInstance();
        List<VoiceFrame> got = collect(receiver);
        FecSender sender = new FecSender();
        transmit(sender, receiver, 71, 0, 8);        // the first FEC packet sets up the sender's queue
        got.clear();
        transmit(sender, receiver, 71, 8, 16, 13, 14);

        assertEquals(2, got.size());
        assertEquals(13, got.get(0).seq);
        assertEquals(14, got.get(1).seq);
        assertEquals(71, got.get(1).fromUid);
        assertTrue(got.get(0).isFec);
        byte[] expected = new byte[38];
        Arrays.fill(expected, (byte) 14);
        assertArrayEquals(expected, got.get(1).payload);
    }

    @Test
    public void squareLossIsNotRebuilt() {
        FecReceiver receiver = FecReceiver.getInstance();
        List<VoiceFrame> got = collect(receiver);
        FecSender sender = new FecSender();
        transmit(sender, receiver, 72, 0, 8);
        got.clear();
        // seqs 9, 10, 13, 14 share two rows and two columns: no FEC packet misses only one.
        transmit(sender, receiver, 72, 8, 16, 9, 10, 13, 14);
        assertEquals(0, got.size());
    }

    @Test
    public void voicePacketLayoutRoundTripsAndRejectsTruncatedInput() {
        byte[] a = {1, 2, 3};
        byte[] b = {4, 5};
        byte[] raw = FecSender.toChatQualityVoiceExFEC((byte) 2, 9, 77, 5, (byte) 1, (byte) 2, 1002,
                (byte) 0x40, a, 3, (byte) 0x41, b, 2);
        MediaProto.ChatQualityVoiceExRes p = FecReceiver.parseChatQualityVoiceExFEC(raw);
        assertEquals(2, p.fnum);
        assertEquals(9, p.seq);
        assertEquals(77, p.stamp);
        assertEquals(5, p.from);
        assertEquals(1002, p.fidx);
        assertEquals(0x40, p.foff1);
        assertEquals(0x41, p.foff2);
        assertArrayEquals(a, p.payload1);
        assertArrayEquals(b, p.payload2);

        assertNull(FecReceiver.parseChatQualityVoiceExFEC(Arrays.copyOf(raw, raw.length - 1)));
        assertNull(FecReceiver.parseChatQualityVoiceExFEC(Arrays.copyOf(raw, 24)));
    }
}
