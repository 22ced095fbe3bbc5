/*
 * Holds process-wide SDK settings in static fields: network type values, the files directory, a
 * compact-header flag, and CONFIG, a set of audio and video boolean switches. ConfigList.init
 * loads those switches from the LorlaTorData store and save writes them back, each as a one-byte
 * array. Listeners registered on CONFIG run only when notifyConfigChanged is invoked; neither init
 * nor save calls it.
 */
package com.lorlator.mobile.util;

import com.lorlator.mobile.audio.LorlaTorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkEnvironment {
    public static String appFilesDir = "";
    public static int localNetType = 5;
    public static int remoteNetType = 5;
    /**
     * An AtomicBoolean, so its set and get are seen across threads without locking, unlike the
     * plain static fields around it.
     */
    public static AtomicBoolean fixCompactHeader = new AtomicBoolean(true);

    /**
     * Restores the network types and the compact-header flag to their starting values; appFilesDir
     * and CONFIG are left as they are.
     */
    public static void reset() {
        localNetType = 5;
        remoteNetType = 5;

        fixCompactHeader.set(true);
    }

    /**
     * One shared instance, whose switches are all false until init reads stored values.
     */
    public static ConfigList CONFIG = new ConfigList();

    public static class ConfigList {

        public static interface IConfigChangeListener {
            public void onConfigChanged();
        }

        public boolean audioUseStereo = false;
        public boolean audioUseVoiceComm = false;
        public boolean audioUseModeInCall = false;
        public boolean audioUseVoiceCall = false;
        public boolean videoUseNV21 = false;
        public boolean videoUse10sFocus = false;
        public boolean videoUseAutoFlesh = false;
        public boolean videoUseYV12 = false;

        private static final String USE_STEREO = "audio_stereo";
        private static final String USE_VOICE_COMM = "audio_voice_comm";
        private static final String USE_MODE_INCALL = "audio_mode_incall";
        private static final String USE_VOICE_CALL = "audio_voice_call";
        private static final String USE_NV21 = "video_use_nv21";
        private static final String USE_10S_FOCUS = "video_10s_focus";
        private static final String USE_AUTO_FLESH = "video_use_auto_flesh";
        private static final String USE_YV12 = "video_use_yv12";
        private static final byte[] BYTE_TRUE = new byte[]{1};
        private static final byte[] BYTE_FALSE = new byte[]{0};

        private List<IConfigChangeListener> mListeners = new ArrayList<IConfigChangeListener>();

        /**
         * A key missing from the store reads as false, so a fresh store leaves every switch off.
         */
        public void init() {
            audioUseStereo = parseBoolean(LorlaTorData.inst().get(USE_STEREO));
            audioUseVoiceComm = parseBoolean(LorlaTorData.inst().get(USE_VOICE_COMM));
            audioUseModeInCall = parseBoolean(LorlaTorData.inst().get(USE_MODE_INCALL));
            audioUseVoiceCall = parseBoolean(LorlaTorData.inst().get(USE_VOICE_CALL));
    	    videoUseNV21 = parseBoolean(LorlaTorData.inst().get(USE_NV21));
    	    videoUse10sFocus = parseBoolean(LorlaTorData.inst().get(USE_10S_FOCUS));
    	    videoUseAutoFlesh = parseBoolean(LorlaTorData.inst().get(USE_AUTO_FLESH));
            videoUseYV12 = parseBoolean(LorlaTorData.inst().get(USE_YV12));
        }

        public void save() {
            LorlaTorData.inst().put(USE_STEREO, composeBoolean(audioUseStereo));
            LorlaTorData.inst().put(USE_VOICE_COMM, composeBoolean(audioUseVoiceComm));
            LorlaTorData.inst().put(USE_MODE_INCALL, composeBoolean(audioUseModeInCall));
            LorlaTorData.inst().put(USE_VOICE_CALL, composeBoolean(audioUseVoiceCall));
            LorlaTorData.inst().put(USE_NV21, composeBoolean(videoUseNV21));
            LorlaTorData.inst().put(USE_10S_FOCUS, composeBoolean(videoUse10sFocus));
            LorlaTorData.inst().put(USE_AUTO_FLESH, composeBoolean(videoUseAutoFlesh));
            LorlaTorData.inst().put(USE_YV12, composeBoolean(videoUseYV12));
        }

        /**
         * ArrayList allows duplicates, so a listener added twice fires twice, and each remove call
         * drops only one occurrence.
         */
        public void addConfigChangeListener(IConfigChangeListener listener) {
	        mListeners.add(listener);
	    }

	    public void removeConfigChangeListener(IConfigChangeListener listener) {
	        mListeners.remove(listener);
	    }
    	
    	public void notifyConfigChanged() {
    		// Listeners run on the caller's thread in registration order. If one adds or removes a
    		// listener from inside onConfigChanged, the for-each iterator throws
    		// ConcurrentModificationException.
    		for (IConfigChangeListener listener : mListeners) {
    			listener.onConfigChanged();
    		}
    	}

        private boolean parseBoolean(byte[] array) {
            if (null == array) {
                return false;
            }

            // Only the exact array {1} counts as true; {0}, {2} and {1, 0} all read as false.
            return Arrays.equals(BYTE_TRUE, array);
        }

        private byte[] composeBoolean(boolean boolVal) {
            return boolVal ? BYTE_TRUE : BYTE_FALSE;
        }
    }
    
}
