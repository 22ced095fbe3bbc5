/*
 * Recovers lost voice packets for each sender from FEC data and delivers each one as a validated
 * VoiceFrame. One shared instance keeps a FecReceiverQueue per sender uid. onFecData creates a
 * sender's queue, and onVoicePacket only feeds a queue that already exists. Both send the byte
 * arrays the queue returns through sendRecoveredPacketBack to the handler set by
 * setVoiceDataHandler. Both entry points synchronize on the instance.
 */
package com.lorlator.mobile.mediasdk.fec;

import android.util.SparseArray;

import com.lorlator.mobile.audio.AudioIntefaces.IVoiceDataHandler;
import com.lorlator.mobile.mediasdk.MediaProto.ChatQualityVoiceExRes;
import com.lorlator.mobile.mediasdk.MediaProto.ChatQualityVoiceRes;
import com.lorlator.mobile.mediasdk.MediaProto.ChatVoice;
import com.lorlator.mobile.mediasdk.MediaProto.VoiceFecData;
import com.lorlator.mobile.mediasdk.VoiceFrame;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.mediasdk.protocol.MediaDataUtils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FecReceiver {
    /**
     * Measured in seconds and compared with the current time in whole seconds; cleanupOldQueues
     * drops a queue once its last time plus 300 is below now.
     */
    final public int MAX_QUEUE_UNALIVE_TIME = 300;//s


    private static FecReceiver instance;
    private IVoiceDataHandler voiceDataHandler;
    // 先以uid为索引存储，未兼容voipid。
    // 如果一个uid同时在一个房间内重复加入两次，也就是声音到两路，则有可能出问题
    private SparseArray<FecReceiverQueue> uidFecQueues;

    private FecReceiver() {
        uidFecQueues = new SparseArray<FecReceiverQueue>();
    }

    public static synchronized FecReceiver getInstance() {
        if (instance == null)
            instance = new FecReceiver();
        return instance;
    }

    /**
     * Must be set before any packet is recovered, because delivery calls the handler without a
     * null check.
     */
    public void setVoiceDataHandler(IVoiceDataHandler handler) {
        this.voiceDataHandler = handler;
    }


    /**
     * A sender with no queue yet gets the empty list, so nothing is delivered until that sender's
     * first FEC data arrives.
     */
    public synchronized void onVoicePacket(boolean isCompactData, byte[] data, int uri, int from) {

        int uidIndex = uidFecQueues.indexOfKey(from);

        List<byte[]> recovedPacketData = new ArrayList<>();
        if (uidIndex >= 0) {
            recovedPacketData = uidFecQueues.valueAt(uidIndex).onVoicePacket(isCompactData, data, uri);
        }
        for (byte[] packetData : recovedPacketData) {  // 拿到了fec恢复的packet
            sendRecoveredPacketBack(isCompactData, packetData);
        }
    }

    /**
     * Compact bytes go to parseChatQualityVoiceExFEC; otherwise the URI in the bytes picks the
     * parser. An unlisted URI, a failed parse or a frame that fails validate() drops the packet.
     */
    private void sendRecoveredPacketBack(boolean isCompactData, byte[] packetData) {
        if (isCompactData) {
            ChatQualityVoiceExRes packet = parseChatQualityVoiceExFEC(packetData);
            if (packet == null) {
                return;
            }
            VoiceFrame voiceFrame = new VoiceFrame(packet);
            if (voiceFrame.validate()) {
                Log.d("yy-fec", "[FEC]recovered Compact PChatQualityVoiceRes:" + packet.seq);
                voiceDataHandler.onVoiceData(voiceFrame, isCompactData);
            }
        } else {
            int uri = MediaDataUtils.pickUri(packetData);
            switch (uri) {
                case IProtoDataHandler.PChatVoice:
                    ChatVoice chatVoice = new ChatVoice();
                    if (chatVoice.parse(packetData)) {
                        chatVoice.rawPacket = packetData;
                        VoiceFrame voiceFrame = new VoiceFrame(chatVoice);
                        if (voiceFrame.validate()) {
                            Log.d("yy-fec", "[FEC]recovered PChatVoice:" + chatVoice.seq);
                            voiceDataHandler.onVoiceData(voiceFrame, false);
                        }
                    }
                    break;
                case IProtoDataHandler.PChatQualityVoiceRes:
                    ChatQualityVoiceRes chatQualityVocieRes = new ChatQualityVoiceRes();
                    if (chatQualityVocieRes.parse(packetData)) {
                        chatQualityVocieRes.rawPacket = packetData;
                        VoiceFrame voiceFrame = new VoiceFrame(chatQualityVocieRes);
                        if (voiceFrame.validate()) {
                            Log.d("yy-fec", "[FEC]recovered PChatQualityVoiceRes:" + chatQualityVocieRes.seq);
                            voiceDataHandler.onVoiceData(voiceFrame, false);
                        }
                    }
                    break;
                // Delivered with the compact flag true, even though it came through the
                // non-compact branch.
                case IProtoDataHandler.PChatQualityVoiceExRes:
                    ChatQualityVoiceExRes chatQualityVocieExRes = new ChatQualityVoiceExRes();
                    if (chatQualityVocieExRes.parse(packetData, SdkEnvironment.fixCompactHeader.get())) {
                        chatQualityVocieExRes.rawPacket = packetData;
                        VoiceFrame voiceFrame = new VoiceFrame(chatQualityVocieExRes);
                        if (voiceFrame.validate()) {
                            Log.d("yy-fec", "[FEC]recovered PChatQualityVoiceExRes:" + chatQualityVocieExRes.seq);
                            voiceDataHandler.onVoiceData(voiceFrame, true);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The first FEC data from a uid sizes its queue by rowCount and colCount. For a known uid,
     * resetFlag only clears the queue and keeps its size. Recovered packets use this message's
     * isCompact flag.
     */
    public synchronized void onFecData(VoiceFecData voiceFecData) {
        int uid = voiceFecData.fromUid;
        int uidIndex = uidFecQueues.indexOfKey(uid);
        if (uidIndex < 0) {  // 该uid第一次有数据，新建队列
            long curTime = new Date().getTime() / 1000;
            // Stale queues are swept only when a new sender appears.
            cleanupOldQueues(curTime);
            FecReceiverQueue newQueue = new FecReceiverQueue();
            newQueue.reset(voiceFecData.rowCount, voiceFecData.colCount);
            newQueue.setLastPackageTime(curTime);
            uidFecQueues.put(voiceFecData.fromUid, newQueue);
            // Looked up again because the earlier index was negative and put may shift positions.
            uidIndex = uidFecQueues.indexOfKey(voiceFecData.fromUid);
        } else if (voiceFecData.resetFlag == true) { // 收到重置标志，清空队列
            uidFecQueues.valueAt(uidIndex).clear();
        }

        List<byte[]> recovedPacketData = uidFecQueues.valueAt(uidIndex).onFecData(voiceFecData);
        for (byte[] packetData : recovedPacketData) {  // 拿到了fec恢复的packet
            sendRecoveredPacketBack(voiceFecData.isCompact, packetData);
        }
    }

    private void cleanupOldQueues(long curTime) {
        // Walks backwards so that removing entry i leaves the entries not yet checked in place.
        // Example: a last time of 1000 is removed at 1301 (1300 < 1301) but kept at 1300.
        for (int i = uidFecQueues.size() - 1; i >= 0; i--) {
            if (uidFecQueues.valueAt(i).getLastPackageTime() + MAX_QUEUE_UNALIVE_TIME < curTime) {
                uidFecQueues.remove(uidFecQueues.keyAt(i));
            }
        }
    }

    /**
     * Reads big-endian fields in this order: a 2-byte total length, a skipped version byte, fnum,
     * seq, stamp, from, ssrc, type, fidx and foff1, then a 2-byte payload length ending at byte
     * 25, which is the minimum accepted. Returns null on short input or on any length that is
     * negative or runs past the end.
     */
    public static ChatQualityVoiceExRes parseChatQualityVoiceExFEC(byte[] fecdata) {
        ChatQualityVoiceExRes packet = new ChatQualityVoiceExRes();
        ByteBuffer in;
        short packetLen;
        if (fecdata == null || fecdata.length < 25) {
            return null;
        }
        in = ByteBuffer.wrap(fecdata);
        packetLen = in.getShort();
        in.get();//跳过Ex包头版本字节

        packet.fnum = in.get();

        packet.seq = in.getInt();
        packet.stamp = in.getInt();
        packet.from = in.getInt();
        packet.ssrc = in.get();
        packet.type = in.get();
        packet.fidx = in.getInt();
        packet.foff1 = in.get();
        packet.flag |= 0xFFFFFF80;
        packet.isFec = true;
        short voiceLen = in.getShort();
        // Lengths above 32767 read as negative shorts and are rejected here.
        if (voiceLen < 0 || voiceLen > in.remaining()) {
            return null;
        }
        byte[] voice = new byte[voiceLen];
        in.get(voice);
        packet.payload1 = voice;

        // Example: 25 header bytes and a 10-byte payload leave position 35. A declared length of
        // 35 stops here, while 40 reads foff2 and a second length, hence the 3-byte minimum.
        if (packetLen > in.position()) {
            if (in.remaining() < 3) {
                return null;
            }
            packet.foff2 = in.get();
            voiceLen = in.getShort();
            if (voiceLen < 0 || voiceLen > in.remaining()) {
                return null;
            }
            voice = new byte[voiceLen];
            in.get(voice);
            packet.payload2 = voice;
        }
        return packet;
    }
}
