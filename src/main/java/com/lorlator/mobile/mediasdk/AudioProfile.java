/*
 * Holds codec id constants and per-codec parameter sets for Speex, Silk and a two-frame Silk
 * variant, plus two helpers that convert between a sequence number and an index by a factor of
 * two. The nested classes hold only constants. Most of their values are package-private, so only
 * this package can read them, while the jitter buffer prefetch and capacity counts are public.
 */
package com.lorlator.mobile.mediasdk;

/**
 * 音频类型定义
 */

public class AudioProfile {
    /**
     * Codec ids are not contiguous: there is no 6, and the values then jump to 21, 23, 97 and 98.
     */
    public static final int CODEC_NONE = -1;
    public static final int SPEEX_MODE_8 = 0;
    public static final int AACPLUS = 1;
    public static final int SILK_VOICE_HIGHER = 2;
    public static final int AMRWB = 3;

    public static final int NATIVE_CODEC_SILK = 4;
    public static final int ILBC = 5;
    public static final int ISAC = 7;
    public static final int NATIVE_CODEC_SILK_8K = 8;

    public static final int SILK_VOICE_8K=97;
    public static final int MEDIA_PROTO=98;

    public static final int SPEEX_MODE_4 = 21;
    public static final int SPEEX_MODE_2 = 23;

    /**
     * Integer division pairs up sequence numbers: 4 and 5 both give index 2, and getSeq(2) returns
     * 4, so a round trip lands on the even value.
     */
    static int getIndex(int seq) {
        return (seq / 2);
    }

    static int getSeq(int index) {
        return (index * 2);
    }
    
    public static class Speex {
        static final int channel = 4;
        static final int fillTime = 70;
        static final int encoding = 2;

        static final int framePerPackage = 4;
        static final int sampleFrequencyMode2 = 8000;
        static final int sampleFrequencyMode8 = 16000;
        static final int frameBytesMode2 = 640;
        static final int frameBytesMode8 = 640;
        static final int decodeChannels = 1;// decode channel
        static final int decodeInputFrameSpeexMode4 = 20; // bytes
        static final int decodeInputFrameSpeexMode8 = 38; // bytes
        static final int decodeSampleFreq = 8000;// collect audio data sampleFrequency for AudioTrack
        static final int decodeInputFrameSpeexMode2 = 15; // bytes
        /**
         * Evaluates to 40000, four times Silk's THRESHOLD.
         */
        static final int THRESHOLD = 10000 * 4;
        static final int timeInterval = 20; // ms
        //JitterBuffer
        public static final int jbPrefetchPackage=6;
        public static final int jbCapacityPackage=12;
        //DecodeProfile.
        static final int decodeSampleRate=16;
        static final int decodeProfileSpeexMode2 = 2;
        static final int decodeProfileSpeexMode4 = 4;
        static final int decodeProfileSpeexMode8 = 8;


    }
    public static class SilkEx {
        static final int framePerPackage = 2;
        static final int timeInterval = 20; // ms
        /**
         * Evaluates to 20 * 2 - 2 = 38.
         */
        static final int fillTime = timeInterval*framePerPackage-2; // ms
        /**
         * These counts are public, unlike the values around them, so code outside this package can
         * read them. Capacity is three times the prefetch here and twice it in Speex.
         */
        public static final int jbPrefetchPackage=8;
        public static final int jbCapacityPackage=24;  
    }
    public static class Silk {
        static final int channel = 4;
        static final int fillTime = 75;
        static final int encode = 2;

        static final int framePerPackage = 4;
        static final int sampleFrequencyHigh = 24000;
        static final int sampleFrequencyLow = 16000;
        static final int sampleFrequency8K = 8000;
        static final int frameBytes = 640;
        static final int decodeChannels = 1;// decode channel
        static final int decodeInputFrameSize = 0; 
        static final int decodeSampleFreqHigh = 24000;// collect audio data sampleFrequency for AudioTrack
        static final int decodeSampleFreqLow = 16000;// collect audio data sampleFrequency for AudioTrack
        static final int decodeSampleFreq8K = 8000;
        static final int THRESHOLD = 10000;
        static final int timeInterval = 20; // ms
        static final int decodeSampleRate=16;
        static final int decodeProfile = 0;
        static final int decodeProfileSilkMode1 = 1;
        static final int decodeProfileSilkMode2 = 2;
        static final int decodeProfileSilkMode4 = 4;
        static final int decodeProfileSilkMode5 = 5;
        static final int decodeProfileSilkMode8 = 8;
        
    }

    
}
