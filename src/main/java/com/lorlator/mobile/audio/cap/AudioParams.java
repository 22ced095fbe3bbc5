/*
 * Holds one shared instance of echo-cancellation, gain and delay tuning values and moves them
 * between persisted storage and native code. init creates the instance and picks AEC or AECM for
 * each speaker from CPU traits. loadParams then restores saved values and pushes them down in one
 * setAudioParams call. storeAudioParams pulls values up with getAudioParams and writes them back.
 * Before each native call, dataChanged is set to a bit mask that marks which fields are involved,
 * and the public mutators are synchronized on the instance so these exchanges do not interleave.
 */
package com.lorlator.mobile.audio.cap;

import android.os.Build;

import com.lorlator.mobile.audio.LorlaTorData;
import com.lorlator.mobile.audio.LorlaTorDataVolInfo;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.CPUFeatures;
import com.lorlator.mobile.util.Log;

import java.util.HashSet;

/**
 * Process-wide audio tuning state. It is exchanged with native code through getAudioParams and
 * setAudioParams, and persisted in LorlaTorData as decimal strings.
 */
public class AudioParams {

	private static final String TAG = "yy-audio";
	/**
	 * Set only by init; until init runs, inst() logs an error and returns null.
	 */
	private static AudioParams instance = null;
	/**
	 * Running average delay that loadDelay reads and saveDelay updates; -1 when nothing parseable
	 * was stored.
	 */
	private int i_stored_sys_delay;
	private String str_stored_sys_delay;
	/**
	 * Bit mask rebuilt before each native call: 1 aec mode, 2 delay, 8 ratio or volume data, 0x10
	 * speaker type, 0x20 system volume, 64 decrease ratio.
	 */
	private int dataChanged = 0;
	/**
	 * Starts at -1 so the first changeSpeakerType always finds a difference and sets bit 1,
	 * because configured modes are only 0 or 1.
	 */
	private int aecMode = -1;
	private int sysDelay = -1; // in ms
	private int sysDelayFromServer = -1; // in ms
	private int []mVolumnInfoArray = null;
	private int mVolumnInfoArrayLen = 0;
	private int agcMicLevelEarpiece = 0x7f; // 0x7F ~ 0xFF 
	private int nsMode;
	private int vadMode;
	private int nlpMode;
	private int farVolumeGain = 64; // 0x10 ~ 0xC0
	/**
	 * Starts at -1, so the first changeSpeakerType always sets the 0x10 bit, and loadAecMode skips
	 * reapplying before any speaker is chosen.
	 */
	private int speakerType = -1; // array index for modeConfig
	private int systemVol = -1;
	public static final int EARPHONE = 0;
	public static final int LOUDSPEAKER = 1;
	private int decreaseRatio = -1;
	private int errCode;
	
	/**
	 * Rows are indexed by EARPHONE and LOUDSPEAKER, columns in NS, VAD, NLP order;
	 * changeSpeakerType copies a row only while the active mode is AEC.
	 */
	private int[][] modeConfig = {
			{ 2, 0, 1 }, // earphone
			{ 3, 3, 2 }  // loudspeaker
	};
	/**
	 * Indexed by EARPHONE or LOUDSPEAKER; calculateAecMode fills it, then stored values from
	 * loadAecMode and calls to setAecModeConfig override it.
	 */
	private int[] aecModeConfig = {0, 0}; // earphone=0, loudspeaker=0	
	public static final int AECTYPE_WEBRTC_AECM  = 0;
	public static final int AECTYPE_WEBRTC_AEC   = 1;
	
	private static final HashSet<String> MODELS_AECM_LOUDSPEAKER = new HashSet<String>();

	private static final int AEC_MODE_POS = 1;
	private static final int AEC_DELAY_INFO_POS = 2;
	private static final int VOLUMN_INFO_POS = 8;
	private static final int SPEAKER_TYPE_POS = 4 * 4;
	private static final int SYSTEM_VOL_POS = 32;
	private static final int DECREASE_RATIO_POS = 16 * 4;

	private static final int NS = 0;
	private static final int VAD = 1;
	private static final int NLP = 2;

	/**
	 * calculateAecMode compares Utils.getMaxCpuFreq() against this; a single-core device below it
	 * gets AECM for both speakers.
	 */
	private static final int MAX_CPU_FREQ_LIMIT = 1000000;

	static {
			// Device models in this set get AECM on the loudspeaker even when the CPU checks chose
			// AEC.
			MODELS_AECM_LOUDSPEAKER.add("Nexus 4");
	}
	
	/**
	 * Replaces any earlier instance, so stored values only return after loadParams is called on
	 * the new one.
	 */
	public static void init() {
		instance = new AudioParams();

		instance.calculateAecMode();
		Log.i(TAG, "[AudioParams]## init & load ##");
	}
	
	public static AudioParams inst() {
		
		if (null == instance) {
			Log.e(TAG, "[AudioParams]inst():audio params is not inited!");
		}
		
		return instance;
	}
	
    /**
     * Filled by getReportData; fields stay at -1 or 0 when the active mode is AECM.
     */
    public static class ReportData {
    	public int curSysVol = -1;
    	public int curRatio = -1;
    	public int curSpeakerType = -1; 	
    	public int sysDelay = -1;
    	public int errorCode = 0;
    	
    	private void reset() {
        	this.curSysVol = -1;
        	this.curRatio = -1;
        	this.curSpeakerType = -1;
        	this.sysDelay = -1;
        	this.errorCode = 0;    		
    	}
    	
    	private void showStat() {
    		Log.d(TAG, "getReportData ratio=" + this.curRatio + ",sysvol=" + this.curSysVol +",speakerType=" + this.curSpeakerType + ",sysDelay=" + this.sysDelay + ",errorCode=" + this.errorCode);
    	}
    	
    }


	/**
	 * Written as sdk_data_version on every saveDelay; older stored histories below it are rescaled
	 * once.
	 */
	private static final int SDK_DATA_VERSION_20140226 = 100;
	
    /**
     * A missing or non-numeric stored value leaves sysDelay at -1, which lets setDelayFromServer
     * supply the delay later.
     */
    private void loadDelay() {
        LorlaTorData lorlatorData = LorlaTorData.inst();
        byte[] str_temp = null;
        str_temp = lorlatorData.get("stored_sys_delay");
        if (str_temp != null) {
            str_stored_sys_delay = new String(str_temp);
            Log.i(TAG, "[AEC]Get stored delay param:" + str_stored_sys_delay);
            try {
                i_stored_sys_delay = Integer.parseInt(str_stored_sys_delay);
            } catch(NumberFormatException e) {
                i_stored_sys_delay = -1;    
            }
        } else {
            i_stored_sys_delay = -1;
        }
        sysDelay = i_stored_sys_delay;
    }
    /**
     * Only a positive sysDelay updates the delay history, but the error code is written on every
     * call.
     */
    private void saveDelay() {
    	int delay = sysDelay;
    	int error_code = errCode;
        Log.i(TAG, "[AEC]java: delay is " + delay);
        if (delay > 0) {
	        String str_stored_normal_sys_delay_sum;
	        String str_stored_normal_count;
	        String str_stored_abnormal_count;
	        String str_sdk_data_version;
	        LorlaTorData lorlatorData = LorlaTorData.inst();
	        int i_stored_normal_sys_delay_sum = 0;
	        int i_stored_normal_count = 0;
	        int i_stored_abnormal_count = 0;
	        int i_sdk_data_version = 0;
	        
	        byte[] strTemp1 = null;
	        strTemp1 = lorlatorData.get("stored_normal_sys_delay_sum");
	        if (strTemp1 != null) { str_stored_normal_sys_delay_sum = new String(strTemp1); } else { str_stored_normal_sys_delay_sum = "0"; }
	        strTemp1 = lorlatorData.get("stored_normal_count");
	        if (strTemp1 != null) { str_stored_normal_count = new String(strTemp1); } else { str_stored_normal_count = "0"; }
	        strTemp1 = lorlatorData.get("stored_abnormal_count");
	        if (strTemp1 != null) { str_stored_abnormal_count = new String(strTemp1); } else { str_stored_abnormal_count = "0"; }
	        strTemp1 = lorlatorData.get("sdk_data_version");
	        if (strTemp1 != null) { str_sdk_data_version = new String(strTemp1); } else { str_sdk_data_version = "0"; }
	        Log.i(TAG, "[AEC]previous stored data is: " + str_stored_sys_delay + "," +  str_stored_normal_sys_delay_sum + "," +  str_stored_normal_count + "," +  str_stored_abnormal_count);
	        // One bad field resets all four counters together, so the sum and count never
	        // disagree.
	        try {
	            i_stored_normal_sys_delay_sum = Integer.parseInt(str_stored_normal_sys_delay_sum);
	            i_stored_normal_count = Integer.parseInt(str_stored_normal_count);
	            i_stored_abnormal_count = Integer.parseInt(str_stored_abnormal_count);
	            i_sdk_data_version = Integer.parseInt(str_sdk_data_version);            
	        } catch(NumberFormatException e) {
	            i_stored_normal_sys_delay_sum = 0;
	            i_stored_normal_count = 0;            
	            i_stored_abnormal_count = 0; 
	            i_stored_sys_delay = 0;
	            i_sdk_data_version = 0;
	        }
	        // A zero or negative count means the history cannot be averaged, so all values start
	        // over.
	        if (i_stored_normal_count <= 0) {
	            // count反向问题保护，需要清零所有值
	            i_stored_normal_sys_delay_sum = 0;
	            i_stored_normal_count = 0;            
	            i_stored_abnormal_count = 0; 
	            i_stored_sys_delay = 0;
	        }  
	        
	        // Older histories are scaled down to two samples, for example sum 1000 with count 10
	        // becomes sum 200 with count 2.
	        if (i_sdk_data_version < SDK_DATA_VERSION_20140226) { // 兼容上一版本的代码
	            if (i_stored_normal_count > 2) {
	                i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum * 2 / i_stored_normal_count;
	                i_stored_normal_count = 2;
	            }
	        }
	        // The first three samples are always accepted, for example sum 300 with count 2 plus
	        // delay 120 gives sum 420, count 3 and average 140.
	        if (i_stored_normal_count < 3) {
	            i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum + delay;
	            ++i_stored_normal_count;
	            i_stored_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
	            i_stored_abnormal_count = 0;
	        } else {
	            // After warm-up, a sample within 50 ms of the average is added; with an average of
	            // 140, a delay of 170 counts and a delay of 250 is an outlier.
	            if (i_stored_sys_delay - delay >= -50 && i_stored_sys_delay - delay <= 50) {
	                i_stored_abnormal_count = 0;
	                i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum + delay;
	                ++i_stored_normal_count;
	                i_stored_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
	            } else {
	                ++i_stored_abnormal_count;
	                // The fourth consecutive outlier clears the history, so a lasting change in
	                // device delay replaces the old average.
	                if (i_stored_abnormal_count > 3) {
	                    i_stored_normal_sys_delay_sum = 0;
	                    i_stored_normal_count = 0;
	                    i_stored_abnormal_count = 0;
	                    i_stored_sys_delay = 0;
	                }
	            }
	        }
	        lorlatorData.put("stored_sys_delay", Integer.toString(i_stored_sys_delay).getBytes());
	        lorlatorData.put("stored_normal_sys_delay_sum", Integer.toString(i_stored_normal_sys_delay_sum).getBytes());
	        lorlatorData.put("stored_normal_count", Integer.toString(i_stored_normal_count).getBytes());
	        lorlatorData.put("stored_abnormal_count", Integer.toString(i_stored_abnormal_count).getBytes());
	        lorlatorData.put("sdk_data_version", Integer.toString(SDK_DATA_VERSION_20140226).getBytes());
	        Log.i(TAG, "[AEC]after update, stored data is: " + i_stored_sys_delay + "," +  i_stored_normal_sys_delay_sum + "," +  i_stored_normal_count + "," +  i_stored_abnormal_count);     
        }
        // Uses the errCode value captured at entry, so it is the same value that was logged.
        LorlaTorData.inst().put("stored_aec_error_code", Integer.toString(error_code).getBytes());
    }
	/**
	 * Persists the volume table that loadRatio sizes and saveRatio writes back.
	 */
	private LorlaTorDataVolInfo mVolumnInfo = new LorlaTorDataVolInfo();
    /**
     * Reads only the earpiece AGC level; a missing or unparseable value falls back to 0x7F.
     */
    private void loadRatio() {
        int max_vol_level = SdkConfig.instance().getMaxVolumeLevel();
        // Two ints per volume level, for example 15 levels gives a 30-entry array handed to
        // loadObject.
        mVolumnInfoArrayLen = max_vol_level * 2;
        mVolumnInfoArray = new int[mVolumnInfoArrayLen];
        mVolumnInfo.loadObject(mVolumnInfoArray);
 
        String str_stored_agc_mic_level;
        LorlaTorData lorlatorData = LorlaTorData.inst();
        int i_stored_agc_mic_level = 0;
        
        //只使用earphone的agc的数据
        byte[] strTemp = null;
        strTemp = lorlatorData.get("stored_agc_mic_level_earpiece");
        if (strTemp != null) { 
            str_stored_agc_mic_level = new String(strTemp);
            Log.i(TAG, "[AGC]Get stored earpiece mic level param:" + str_stored_agc_mic_level);
            try {
                i_stored_agc_mic_level = Integer.parseInt(str_stored_agc_mic_level);
                agcMicLevelEarpiece = i_stored_agc_mic_level;
            } catch(NumberFormatException e) {
                agcMicLevelEarpiece = 0x7F;
            }
        } else {
            agcMicLevelEarpiece = 0x7F; 
        }
    }
    
    /**
     * The volume table is skipped when loadRatio has never run and the array is still null.
     */
    private void saveRatio() {
    	if (mVolumnInfoArray != null) {
    		mVolumnInfo.saveObject(mVolumnInfoArray);
    	}
         
      	String str_stored_agc_mic_level;
	    LorlaTorData lorlatorData = LorlaTorData.inst();
	    int i_stored_agc_mic_level = 0;

	        //只使用earphone的agc的数据
	        byte[] strTemp1 = null;
	        strTemp1 = lorlatorData.get("stored_agc_mic_level_earpiece");
	        if (strTemp1 != null) { str_stored_agc_mic_level = new String(strTemp1); } else { str_stored_agc_mic_level = "0"; }
	        Log.i(TAG, "[AGC]previous stored earpiece agc mic level is: " + str_stored_agc_mic_level);
	        try {i_stored_agc_mic_level = Integer.parseInt(str_stored_agc_mic_level);
	        } catch(NumberFormatException e) {}
	        // Missing data reads as "0", so it falls outside 0x7F to 0xFF and the current level is
	        // stored as is.
	        if (i_stored_agc_mic_level < 0x7F || i_stored_agc_mic_level > 0xFF) {    
	            // 初次存储，或者上次数据无效，用新数据覆盖
	            i_stored_agc_mic_level = agcMicLevelEarpiece;
	        } else {
	        	// Smooths by averaging with the stored value, for example stored 0x90 (144) with
	        	// current 0xB0 (176) stores 160.
	        	i_stored_agc_mic_level = (i_stored_agc_mic_level+agcMicLevelEarpiece)/2;         
	        }
	        lorlatorData.put("stored_agc_mic_level_earpiece", Integer.toString(i_stored_agc_mic_level).getBytes());
	        Log.i(TAG, "[AGC]now stored earpiece agc mic level is: " + i_stored_agc_mic_level);
		    
    }


    /**
     * Stored per-speaker modes override the CPU-based choice from calculateAecMode.
     */
    private void loadAecMode() {
        LorlaTorData lorlatorData = LorlaTorData.inst();
        byte[] aecModeEarphone = lorlatorData.get("aecModeEarphone");
        if (aecModeEarphone != null) {
        	// Integer.parseInt has no catch here, so a non-numeric stored value throws out of
        	// loadParams.
        	aecModeConfig[EARPHONE] = Integer.parseInt(new String(aecModeEarphone));
        }
        
        byte[] aecModeLoudspeaker = lorlatorData.get("aecModeLoudspeaker");
        if (aecModeLoudspeaker != null) {
        	aecModeConfig[LOUDSPEAKER] = Integer.parseInt(new String(aecModeLoudspeaker));
        }
        
        // Reapplies the active speaker so aecMode and the NS, VAD and NLP modes match the loaded
        // config.
        if (speakerType != -1) {
        	changeSpeakerType(speakerType);
        }
    }
    
    /**
     * Called last in storeAudioParams, so the modes saved are whatever setAecModeConfig left in
     * the config.
     */
    private void saveAecMode() {
        LorlaTorData lorlatorData = LorlaTorData.inst();
        
        lorlatorData.put("aecModeEarphone", Integer.toString(aecModeConfig[EARPHONE]).getBytes());        	
        lorlatorData.put("aecModeLoudspeaker", Integer.toString(aecModeConfig[LOUDSPEAKER]).getBytes());
    }
    
    /**
     * AECM is chosen when the device is single-core and below MAX_CPU_FREQ_LIMIT, or when it lacks
     * VFP; otherwise AEC is used for both speakers.
     */
    private void calculateAecMode() {
        if (((Utils.isSingleCpu() && Utils.getMaxCpuFreq() < MAX_CPU_FREQ_LIMIT) || !CPUFeatures.isVFPSupp())) { 
            aecModeConfig[EARPHONE] = AECTYPE_WEBRTC_AECM;
            aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AECM;  
        } else {
        	aecModeConfig[EARPHONE] = AECTYPE_WEBRTC_AEC;
        	aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AEC;
        }
        
        // 特殊机型处理
        if (MODELS_AECM_LOUDSPEAKER.contains(Build.MODEL)) {
        	// Only the loudspeaker is forced to AECM; the earphone keeps the CPU-based choice.
        	aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AECM;
        }
    }
	
    /**
     * The server value is always recorded but is applied only when no positive local delay exists,
     * for example when loadDelay left -1.
     */
    public synchronized void setDelayFromServer(int delay_in_ms) {
    	sysDelayFromServer = delay_in_ms;
        Log.i(TAG, "[AEC]Get delay parameter from server:" + sysDelayFromServer);
        if (sysDelay <= 0) {
        	sysDelay = sysDelayFromServer;
        	dataChanged = 2; // PCSO的第二位是1，delay需要设置到so层
        	setAudioParams();
        	Log.i(TAG, "[AEC]Use delay value from server since no local stored info:" + sysDelay);
        }
        
    }
    
    /**
     * Values outside 16 to 192 are logged and ignored, leaving the gain unchanged.
     */
    public synchronized void setFarVolumeGainFromServer(int gain) {
        Log.i(TAG, "[AGC]Get farVolumeGain parameter from server:" + gain);
        if (gain >= 0x10 && gain <= 0xC0) {
            farVolumeGain = gain;
            dataChanged = 8; // PCSO的第四位是1，farVolumeGain和volumnInfo是一次确定性的，只要一位就可以了
            setAudioParams();
        	Log.i(TAG, "[AGC]Use farVolumeGain value from server:" + farVolumeGain);        	
        }
    }
    
	//使用jni的方法处理audio参数
	private native void  getAudioParams();
	private native void  setAudioParams();

	/**
	 * If LorlaTorData is missing, this logs an error but continues into the loaders.
	 */
	public synchronized void loadParams() {
		if (LorlaTorData.inst() == null) {
            Log.e(TAG, "LorlaTorData not initialized.");
		}
		
		//加载aec模式 （AECM or AEC）
		loadAecMode();
		
		//加载检测数据
		//step1 音量比例，extend res audio
		dataChanged = 8; // PCSO的第四位是1，param结构体只有一个字段有改变
		// Runs after loadAecMode, because changeSpeakerType inside it resets dataChanged to 0 and
		// would wipe the mask set here.
		loadRatio();
		
		//step2 延时时间，correct info
		dataChanged |= 2; // PCSO的第二位是1，param结构体只有一个字段有改变		
		// Delay bit 2 is ORed into the ratio bit, so the single setAudioParams call below carries
		// mask 10.
		loadDelay();

		Log.i(TAG, "[AEC]Set preset system delay value:" + sysDelay + "dataChanged:" + dataChanged);
		// One native push covers both the volume table and the delay loaded above.
		setAudioParams(); //native
	}
	
	/**
	 * The three saves read fields after the native call, so they persist the values native code
	 * reports.
	 */
	public synchronized void storeAudioParams() {
		dataChanged = 8; // PCSO的第四位是1，需要调用so层获得数据
		
		// Must run before saveDelay, which uses sysDelay and errCode.
		getAudioParams(); //native
		
		//存储 - 延时时间，correct info
		saveDelay();
		
		//存储 - 音量比例，extend res audio
		saveRatio();
		
		//存储 - aec模式 （AECM or AEC）
		saveAecMode();
	}
	
	/**
	 * A repeated volume makes no native call and leaves dataChanged at 0.
	 */
	public synchronized void changeSystemVol(int vol){
		dataChanged = 0;
		
		if (systemVol != vol) {
			systemVol = vol;
			dataChanged = dataChanged | 0x20; // PCSO的第六位是1，需要调整系统音量，在so层转换为适配值
			setAudioParams(); //native
		}
	}

	/**
	 * newSpeakerType indexes both config arrays, so it must be EARPHONE or LOUDSPEAKER. Returns
	 * the resulting aec mode.
	 */
	public synchronized int changeSpeakerType(int newSpeakerType) {
		dataChanged = 0;
		
		// The mode comes from the per-speaker config, so switching speakers can switch between AEC
		// and AECM.
		int newAecMode = aecModeConfig[newSpeakerType];

		if (newAecMode != aecMode) {
			aecMode = newAecMode;
			dataChanged |= 1; // PCSO的第一位是1，需要调整aec/aecm
		}
		//需要更新算法参数
		if (aecMode == AudioParams.AECTYPE_WEBRTC_AEC) {
			// In AEC mode these are rewritten on every call, even when nothing else changed, for
			// example loudspeaker gives 3, 3, 2.
			nsMode = modeConfig[newSpeakerType][0];
			vadMode = modeConfig[newSpeakerType][1];
			nlpMode = modeConfig[newSpeakerType][2];
		}

		// The 0x10 bit is set only on an actual switch; reapplying the same type with an unchanged
		// mode sends nothing native.
		if (newSpeakerType != speakerType) {
			speakerType = newSpeakerType;	
			dataChanged |= 0x10; // PCSO的第五位是1，切换扬声器参数
		}

		Log.i(TAG, "speaker type change: aecMode="+ aecMode + ",speakerType="+speakerType);

		// Skipping the call when the mask is 0 avoids a native round trip for a no-op switch.
		if (dataChanged > 0) { // 只有在需要更新参数时才会去调用so层的代码
			setAudioParams(); //native
		}

		// Callers get the mode now in effect, which may differ from the one before the call.
		return aecMode;
	}
	
	/**
	 * Clears the holder first, so in AECM mode it reports the defaults and makes no native call.
	 */
	public synchronized void getReportData(ReportData reportData){
		reportData.reset(); // 数据清零

		//如果是AEC模式才有如下数据
		if (aecMode ==  AudioParams.AECTYPE_WEBRTC_AEC){
			// Asks native code to refresh the decrease ratio, sysDelay and errCode before they are
			// read below.
			dataChanged = 64; // PCSO的第七位是1，需要计算音量衰减因子
			
			getAudioParams(); //native  PCSO：1000000
			
			// These are read after getAudioParams, so they reflect any native update.
			reportData.curRatio = decreaseRatio;
			reportData.curSysVol = systemVol;
			reportData.curSpeakerType = speakerType;

			//这两个从native拿回来的
			reportData.sysDelay = sysDelay;
			reportData.errorCode = errCode;
		} 
		
		//展示数据（AEC/AECM 模式）
		reportData.showStat();
	}	
	
	//调用开关，按喇叭设置AECM或AEC模式
	public synchronized void setAecModeConfig(int iSpeakerType, int iAecMode) {
		
		// An invalid mode falls back per speaker: AEC for the earphone, AECM for the loudspeaker.
		if (iAecMode != AudioParams.AECTYPE_WEBRTC_AEC && iAecMode != AudioParams.AECTYPE_WEBRTC_AECM) {
			Log.i(TAG, "invalid aecMode value, now set to default: earphone = AEC, loudspeaker = AECM");
			iAecMode = (iSpeakerType == EARPHONE ? AudioParams.AECTYPE_WEBRTC_AEC : AudioParams.AECTYPE_WEBRTC_AECM);
		}
		Log.i(TAG, "setAecModeConfig speakerType=" + iSpeakerType + ",aecMode=" + iAecMode);
		
		// The new mode is persisted only when storeAudioParams later runs saveAecMode.
		aecModeConfig[iSpeakerType] = iAecMode;
		
		// It takes effect at once only for the active speaker; for the other speaker it applies at
		// the next changeSpeakerType.
		if (iSpeakerType == speakerType) {
			changeSpeakerType(speakerType);
		}
	}
}
