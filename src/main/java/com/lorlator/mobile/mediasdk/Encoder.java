/*
 * Java wrapper around a native voice encoder. The constructor opens the encoder for mono 16-bit
 * input and sizes the result buffer from the frame size open returns. encodeData passes raw audio
 * bytes to the native encode, which writes into result, and release closes the encoder. encodeData
 * takes its outcome from isSilence and bufIdx rather than from the value encode returns.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.util.Log;

public class Encoder {
    /**
     * Static, so every Encoder shares the sample rate of the most recently constructed one.
     */
    public static int mSampleFrequency;
    public static final int ENCODE_SILENCE = 200;
    public static final int ENCODE_SUCCESS = 201;
    public static final int ENCODE_FAIL = 202;

    public int bufIdx = 0;
    public byte[] result = null;//endoder可以一次编码不足一帧，返回size为0，需要开辟内存

    private boolean isSilence = false;
    private int skipNum = 0;
    private int nativePointer = 0;
    public int packetNum = 0;
    public int silenceNum = 0;

    public boolean encoderReady = false;

    public int mFullPacketSize = 0;// 编码前数据的size（在输入数据单声道时等于一满包等效的双声道数据size）
    public int encodeDataLength = 0;
    public int mCodec = 0;
    public int mQuality = 0;
    public int mFramePerPacket = 0;// 一包的帧数，因为考虑到语音分包，所以考虑定义一包的帧数
    public boolean mVoiceSplit = false;

    private native int open(int codecID, int sampleFrequency, int channels, int encBitsPerSample, int quality);

    private native int encode(byte[] buf, int bufSize, byte[] packetData);

    private native void close();

    private native void nEnableEncodeSilence(boolean b);

    public void enableEncodeSilence(boolean b) {
        nEnableEncodeSilence(b);
    }

    public Encoder(int codecID, int quality, boolean voiceSplit, int sampleFrequency) {
        mCodec = codecID;
        mQuality = quality;
        mSampleFrequency = sampleFrequency;

        int ret = 0;
        // Codecs 0, 4 and 8 are opened the same way, and open returns the frame size or -1.
        // Example: a return of 320 gives a 640-byte packet of 2 frames with voiceSplit, or a
        // 1280-byte packet of 4 frames without it.
        switch (codecID) {
            case 0:
                ret = open(codecID, mSampleFrequency, 1, 16, quality);
                if (voiceSplit) {
                    mFullPacketSize = ret * 2 * 2 / 2;
                    mFramePerPacket = 2;
                } else {
                    mFullPacketSize = ret * 2 * 2;
                    mFramePerPacket = 4;
                }
                break;
            case 4:
                ret = open(codecID, mSampleFrequency, 1, 16, quality);
                if (voiceSplit) {
                    mFullPacketSize = ret * 2;
                    mFramePerPacket = 2;
                } else {
                    mFullPacketSize = ret * 2 * 2;
                    mFramePerPacket = 4;
                }
                break;
            case 8:
                ret = open(codecID, mSampleFrequency, 1, 16, quality);
                if (voiceSplit) {
                    mFullPacketSize = ret * 2;
                    mFramePerPacket = 2;
                } else {
                    mFullPacketSize = ret * 2 * 2;
                    mFramePerPacket = 4;
                }
                break;
            default:
                break;
        }
        Log.d("yy-audio-encoder", "encodeFrameSize " + ret);
        if (ret == -1) {
            encoderReady = false;
            Log.w("yy-audio-encoder", "prepare encoder error");
        } else {
            encoderReady = true;
            result = new byte[mFullPacketSize];
        }
    }


    /**
     * Stores skipNum in the field before the native call. The status checks silence first, then
     * treats a nonzero bufIdx as success and anything else as failure.
     */
    public int encodeData(byte[] rawData, int skipNum) {
        this.skipNum = skipNum;
        encode(rawData, rawData.length, result);
        return isSilence ? ENCODE_SILENCE : bufIdx != 0 ? ENCODE_SUCCESS : ENCODE_FAIL;
    }

    public void release() {
        close();
    }
}
