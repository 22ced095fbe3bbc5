/*
 * Holds compile-time media settings: debug and logging switches, three negative THREAD_ values,
 * numeric keys for audio and video options, and off flags for video, audio and text.
 */
package com.lorlator.mobile.media.utils;

public final class Constant {
    /**
     * These static final primitives are inlined into every class that reads them, so changing one
     * means recompiling those classes, and code guarded by a false flag can be dropped by the
     * compiler.
     */
    public static final boolean LOG_TO_FILE = false;
    public static final boolean SAVE_PLAYER_DATA = false;
    
    public static final int THREAD_AUDIO_PLAYER = -12;
    public static final int THREAD_RECORD_ENCODE = -10;
    public static final int THREAD_MIX_PLAYER = -14;

    public static final boolean DEBUG_PLAYER = false;
    public static final boolean DEBUG_NETWORK = false;
    public static final boolean DEBUG_JITTER = false;
    public static final boolean DEBUG_TRACE_PACKET = false;
    public static final boolean DEBUG_JITTER_STAT = true;
    public static final boolean NEW_JITTER_LOG = false;
    public static final boolean MOCK_RECORDER = false;


    //-----------------------------------------
    public static final int KEY_DEVICE_NO = 1;
    
    public static final int KEY_AUDIO_VOICE_CALL = 8;
    public static final int KEY_AUDIO_MODE_IN_CALL = 6;
    public static final int KEY_AUDIO_AEC_INIT_DELAY = 5;
    public static final int KEY_AUDIO_FAR_VOLUME_GAIN = 7;
    public static final int KEY_AUDIO_STEREO_PLAYER = 3; 
    /**
     * Key values overlap across groups, such as KEY_AEC_MODE_EARPHONE and KEY_DEVICE_NO both being
     * 1, so a value alone does not identify its option.
     */
    public static final int KEY_AEC_MODE_EARPHONE = 1;
    public static final int KEY_AEC_MODE_LOUDSPEAKER = 2;
    
    public static final int KEY_AUDIO_VOICE_COMMUNICATION = 4;
    /**
     * Evaluates to 4117.
     */
    public static final int KEY_AUDIO_RS_ENABLE = 4100 + 17;
    
    public static final int KEY_VIDEO_USE_NV21 = 200;
    public static final int KEY_VIDEO_10S_FOCUS = 201;
    public static final int KEY_VIDEO_USE_AUTO_FLESH = 202;
    public static final int KEY_VIDEO_USE_YV12 = 203;

    //-----------------------------------------
    public static final int VIDEO_ON = 0;
    public static final int AUDIO_ON = 0;
    
    /**
     * The OFF values are distinct single bits (2, 1, 4), while VIDEO_ON and AUDIO_ON are both 0.
     */
    public static final int VIDEO_OFF = 2;
    public static final int AUDIO_OFF = 1;
    public static final int TEXT_OFF = 4;
        
    //-----------------------------------------
    public static final int GET_CALL_CONFIG_VERSION = 0;

}
