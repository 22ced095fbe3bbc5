/*
 * Turns four MediaProto voice packet types into one frame holding sender, codec, sequence,
 * timestamp, silence and payload. validate() then checks that the payload length fits the codec
 * and the sub-packet count fnum. Extended packets may carry two sub-packets, whose payloads are
 * joined into one array. The static helpers classify a frame from bit 7 (packed) and bit 2
 * (resend) of flag, together with isFec and isRestore.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.util.Log;

public class VoiceFrame {
    /**
     * Bit 7 of flag; a frame without it counts as unpacked.
     */
    public static final byte PACK_PACKET = (byte) 0x80;
    public static final byte RESEND_MASK = (byte) 4;

    public int fromUid = 0;
    public int codecType = 0;
    public int seq = 0;
    public boolean silence = false;
    public byte payload[] = null;
    public int timestamp = 0;
    public byte flag = 0;// Bit 7: packed packet, Bit 2: resend packet mask
    public int fnum = 0; // sub packet number
    public int fidx = 0;
    public boolean isFec = false;
    public boolean isRs  = false;
    public boolean isRestore = false;

    /**
     * Silent when the low bit of fec_id is clear. flag 0x7f leaves bit 7 clear, so isPack is false
     * and isUnpack true for these frames. fnum is fixed at 4, which validate then requires as the
     * frame count, and payload refers to the packet's own array without copying.
     */
    public VoiceFrame(MediaProto.ChatQualityVoiceRes pkt) {
        fromUid = pkt.from;
        codecType = pkt.type;
        seq = pkt.seq;
        silence = (pkt.fec_id & 0x1) == 0;
        payload = pkt.payload;
        timestamp = pkt.stamp;
        flag = (byte) 0x7f;
        fnum = 4;
    }

    /**
     * Same mapping as the ChatQualityVoiceRes constructor.
     */
    public VoiceFrame(MediaProto.ChatQualityVoice pkt) {
        fromUid = pkt.from;
        codecType = pkt.type;
        seq = pkt.seq;
        silence = (pkt.fec_id & 0x1) == 0;
        payload = pkt.payload;
        timestamp = pkt.stamp;
        flag = (byte) 0x7f;
        fnum = 4;
    }

    /**
     * Extended packets: bit 0x40 of foff1 marks the first sub-packet as silent.
     */
    public VoiceFrame(MediaProto.ChatQualityVoiceExRes pkt) {
        fromUid = pkt.from;
        codecType = pkt.type;
        seq = pkt.seq;
        silence = (pkt.foff1 & 0x40) == 0x40;
        isFec = pkt.isFec;
        isRs = pkt.rs;
        fidx = pkt.fidx;
        flag = pkt.flag;
        fnum = pkt.fnum;

        if (pkt.fnum == 1) {
            payload = pkt.payload1;
        } else if (pkt.fnum == 2) { // We must combine the subpacks back into a single frame
            int len1 = pkt.payload1.length;
            int len2 = pkt.payload2.length;
            payload = new byte[len1 + len2];
            System.arraycopy(pkt.payload1, 0, payload, 0, len1);
            System.arraycopy(pkt.payload2, 0, payload, len1, len2);
            // The joined frame counts as silent only if both sub-packets carry the 0x40 bit.
            if (silence) {
                silence = (pkt.foff2 & 0x40) == 0x40;
            }
        } else {
            // Any fnum other than 1 or 2 is rejected before timestamp is set.
            throw new IllegalStateException("Invalid ChatQualityVoiceExRes, fnum=" + pkt.fnum);
        }

        timestamp = pkt.stamp;
    }

    /**
     * Same as the ChatQualityVoiceExRes constructor, except that isFec is not copied and stays
     * false.
     */
    public VoiceFrame(MediaProto.ChatQualityVoiceEx pkt) {
        fromUid = pkt.from;
        codecType = pkt.type;
        seq = pkt.seq;
        silence = (pkt.foff1 & 0x40) == 0x40;
        isRs    = pkt.rs;
        fidx    = pkt.fidx;
        flag    = pkt.flag;
        fnum    = pkt.fnum;

        if (pkt.fnum == 1) {
            payload = pkt.payload1;
        } else if (pkt.fnum == 2) { // We must combine the subpacks back into a single frame
            int len1 = pkt.payload1.length;
            int len2 = pkt.payload2.length;
            payload = new byte[len1 + len2];
            System.arraycopy(pkt.payload1, 0, payload, 0, len1);
            System.arraycopy(pkt.payload2, 0, payload, len1, len2);
            if (silence) {
                silence = (pkt.foff2 & 0x40) == 0x40;
            }
        } else {
            throw new IllegalStateException("Invalid ChatQualityVoiceExRes, fnum=" + pkt.fnum);
        }
        timestamp = pkt.stamp;
    }

    public VoiceFrame() {

    }

    public boolean isRSPacket() {
        return isRs;
    }

    /**
     * Codec types not listed return false. Fixed-size Speex modes require the payload to be a
     * whole number of frames equal to fnum: SPEEX_MODE_8 with fnum 2 needs exactly 76 bytes.
     */
    public boolean validate() {
        boolean result = false;

        int len = payload.length;
        switch (codecType) {
            case AudioProfile.SPEEX_MODE_8:
                result = (len % 38 == 0);
                result = result && (len / 38 == fnum);
                break;

            case AudioProfile.SILK_VOICE_HIGHER:
            case AudioProfile.SILK_VOICE_8K: {
                int i = 0;
                int frameCount = 0;
                // Walks the payload frame by frame; the loop also stops when fewer than two header
                // bytes remain.
                while (i < len && i + 2 <= len) {
                    byte lenByte1 = payload[i];
                    byte lenByte2 = payload[i + 1];

                    // Each frame starts with a two-byte length header whose
                    // high byte must have its top six bits set.
                    if ((lenByte2 & 0xFC) != 0xFC) {
                        Log.e("yy-audio", String.format("the silk frame length is wrong, length=%02X%02X", lenByte2, lenByte1));
                        break;
                    }
                    // Ten-bit length from the low two bits of the second byte and all of the
                    // first, plus two for the header. Bytes 0x10, 0xFD give 256 + 18 = 274.
                    int toSkip = ((lenByte2 & 0x3) << 8) + ((lenByte1 & 0xFF) + 2);
                    i += toSkip;
                    frameCount++;
                }
                // Valid only if the last frame ends exactly at the payload end: a length that
                // overruns leaves i past len, while a bad header or a trailing single byte leaves
                // it short.
                result = (i == len && frameCount == fnum);
                break;
            }
            case AudioProfile.SPEEX_MODE_4:
                result = (len % 20 == 0);
                result = result && (len / 20 == fnum);
                break;
            case AudioProfile.SPEEX_MODE_2:
                result = (len % 15 == 0);
                result = result && (len / 15 == fnum);
                break;
        }
        if (!result) {
            Log.e("yy-audio", "invalid voice packet found seq=" + seq + ", codecType=" + codecType);
        }
        return result;
    }

    /**
     * Needs both the packed bit and bit 2; frames from the basic constructors never qualify,
     * because their flag lacks bit 7.
     */
    public static boolean isResend(VoiceFrame frame) {
        return ((frame.flag & PACK_PACKET) != 0x00) && ((frame.flag & RESEND_MASK) != 0x00);
    }

    public static boolean isFec(VoiceFrame frame) {
        return ((frame.flag & PACK_PACKET) != 0x00) && frame.isFec;
    }

    /**
     * Normal means packed and none of resend, FEC or restore.
     */
    public static boolean isNormal(VoiceFrame frame) {
        return ((frame.flag & PACK_PACKET) != 0x00)
                && ((frame.flag & RESEND_MASK) == 0x00)
                && !frame.isFec && !frame.isRestore;
    }

    public static boolean isPack(VoiceFrame frame) {
        return (frame.flag & PACK_PACKET) != 0x00;
    }

    public static boolean isUnpack(VoiceFrame frame) {
        return ((frame.flag & PACK_PACKET) == 0x00);
    }
}
