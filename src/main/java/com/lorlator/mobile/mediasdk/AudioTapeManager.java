/*
 * Turns microphone callbacks into encoded voice packets. A Recorder made by borrowRecorder feeds
 * PCM to the record handler that matches the split mode. That handler runs the encoder chosen by
 * setEncoderType and passes finished output to IEncodedDataHandler as whole packets, or to
 * IEncodedDataExHandler as one or two frames. Setters and recorder callbacks share encoder,
 * handler and sequence state under mRecorderGuard, and nothing is encoded until start() sets
 * started. During silence without group chat, the SILK codecs periodically send fixed empty
 * frames, and in group calls an AudioVadDetector can stop silent packets from going out.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.audio.AudioIntefaces;
import com.lorlator.mobile.audio.cap.AudioProcessConfig;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

public class AudioTapeManager {
    private static final String TAG = "yy-media";
    
    public static final int INVALID_ENCODER = -1;
    
    /**
     * Fixed payloads sent instead of encoded audio during silence: the split handler sends the
     * 20ms one twice as a frame pair, and the packet handler sends the 80ms one whole.
     */
    static final byte[] SILK_EMPTY_FRAME_20MS = new byte[] { 0x00, (byte) 0xFC, };
    static final byte[] SILK_EMPTY_FRAME_80MS = new byte[] { 0x00, (byte) 0xFC, 0x00, (byte) 0xFC, 0x00, (byte) 0xFC, 0x00, (byte) 0xFC, };
    /**
     * The packet handler's silence counter must exceed this value before an empty frame is sent.
     * Starting from 0, callbacks 1 to 26 only count up, and the 27th silent callback sends
     * SILK_EMPTY_FRAME_80MS and resets the counter.
     */
    private static final int SILK_EMPTY_FRAME_INERTV = 25;
    /**
     * Same rule for the split handler: the counter must exceed 50, so the empty pair goes out on
     * every 52nd silent report.
     */
    private static final int SILKEX_EMPTY_FRAME_INTERV = 50;

    // Encoder(codec, framesPerPacket, isEx, sampleRate)
    private final Encoder encoderSpeexMode8 = new Encoder(0, 8, false, 16000);
    /**
     * Each encoder is built once and kept for the manager's life; setEncoderType only changes
     * which one the encoder field points to.
     */
    private final Encoder encoderSpeexMode2 = new Encoder(0, 2, false, 8000);
    private final Encoder encoderSILK = new Encoder(4, 4, false, 16000);
    private final Encoder encoderSILKEx24k = new Encoder(4, 8, true, 16000);
    private final Encoder encoderSILKEx = new Encoder(4, 4, true, 16000);
    private final Encoder encoderSILKExLowQ = new Encoder(4, 1, true, 16000);
    private final Encoder encoderSILKEx8K = new Encoder(8, 1, true, 8000);

    /**
     * kRecordDataHandler sends whole multi-frame packets and kRecordDataHandlerEx sends single
     * frames or frame pairs; mCurrentRecordHandler records which one the recorder was given.
     */
    private final Recorder.IRecordDataHandler kRecordDataHandler = new OnRecordDataListener();
    private final Recorder.IRecordDataHandler kRecordDataHandlerEx = new OnRecordDataListenerEx();
    private Recorder.IRecordDataHandler mCurrentRecordHandler;
    private Recorder mRecorder = null;
    /**
     * May stay null; the handlers still encode and clear the encoder's counters, so the audio is
     * dropped rather than held.
     */
    IEncodedDataHandler mEncodedDataHandler = null;
    IEncodedDataExHandler mEncodedDataExHandler = null;
    AudioIntefaces.IRecordDeviceListener mRecordDeviceListener = null;
	private AudioVadDetector mVadDetector;

    public static volatile boolean sendVoice = false;
    
    /**
     * Set by the VAD mute callback. While true, the split handler does not deliver packets the
     * encoder marks silent and sends them down the empty-frame path instead.
     */
    private boolean mDoNotSendVoicePacket = false;
    /**
     * Last group-call flag read from SdkConfig; the split handler compares against it on each
     * voiced callback and calls setIsGroupCall when it differs.
     */
    private boolean mIsGroupCall = false;
    private AudioVadDetector.IVadStateChange mVadStateChange = new AudioVadDetector.IVadStateChange() {
		
		// A lock of true means a run of silence was detected: silent packets stop being sent and
		// silence encoding is switched off; false restores both.
		@Override
		public void onMute(int uid, boolean lock) {
            Log.d(TAG, "recorder onMute mute=" + lock);
            mDoNotSendVoicePacket = lock;
            encoder.enableEncodeSilence(!lock);
		}
	};
	/**
	 * Read only when borrowRecorder creates a Recorder, so a new value takes effect at the next
	 * borrow.
	 */
	private int mMicType = 1;

    public void setRecordDeviceListener(AudioIntefaces.IRecordDeviceListener listener) {
    	mRecordDeviceListener = listener;
    }
    
    public static interface IEncodedDataHandler {
        void onData(byte[] data, int codec, int quality, int len, int seq, boolean silence);
    }
    
    public static interface IEncodedDataExHandler {
        void onDataEx(byte[] data0, int len0, byte[] data1, int len1, int codec, int quality, int seq, boolean silence);
    }    

    public void setEncodedDataHandler(IEncodedDataHandler handler) {
        mEncodedDataHandler = handler;
    }
    
    public void setEncodedDataExHandler(IEncodedDataExHandler handlerEx) {
        mEncodedDataExHandler = handlerEx;
    }
    
    /**
     * Clears any mute and re-enables silence encoding before choosing a detector, so changing call
     * mode never leaves packets held back by the old mode. A group call gets a fresh detector with
     * a 1000ms mute and 0ms voice threshold, which is 50 and 0 frames; otherwise the detector is
     * dropped and no muting happens.
     */
    private void setIsGroupCall(boolean isGroupCall) {
		Log.d(TAG, "setIsGroupCall isGroupCall=" + isGroupCall + ",mIsGroupCall=" + mIsGroupCall);
		mIsGroupCall = isGroupCall;
		mDoNotSendVoicePacket = false;
        encoder.enableEncodeSilence(true);
		if(mIsGroupCall) {
			mVadDetector = new AudioVadDetector(0);
			mVadDetector.setVadConfig(1000, 0);
			mVadDetector.setStateHandler(mVadStateChange);
		} else {
			mVadDetector = null;
		}
    }

    public AudioTapeManager() {
        Log.i(TAG, "[audio]AudioTapeManager created in thread " + Thread.currentThread().getId());
        started = false;
        splitVoice = false;
        recordInterval = 20;
        encoder = encoderSpeexMode2;
        mRecorderGuard = new Object();
        
        // setIsGroupCall calls encoder.enableEncodeSilence, so this call must stay after encoder
        // is assigned.
        setIsGroupCall(false);
    }

    public void release() {
        Log.i(TAG, "[audio]AudioTapeManager release");
        // Nulls encoder under the guard first, so a callback waiting on the lock sees null and
        // returns instead of using an encoder being released below.
        synchronized (mRecorderGuard) {
            encoder = null;
        }
        encoderSpeexMode2.release();
        encoderSpeexMode8.release();
        encoderSILK.release();
        encoderSILKEx.release();
        encoderSILKExLowQ.release();
        encoderSILKEx8K.release();
        encoderSILKEx24k.release();
    }
    
    /**
     * Swaps encoder and split mode under the guard, so a recorder callback never sees a
     * half-applied change. SILK_VOICE_8K without splitVoice throws before anything changes. An
     * unknown type only logs and keeps the encoder, interval and split flag, but the handler
     * choice at the end still follows the splitVoice argument.
     */
    public void setEncoderType(int type, boolean splitVoice, boolean isHighQuality, int qualityValue) {
        Log.i(TAG, "AudioTapeMgr->setEncoder=" + type + ", split=" + splitVoice + ",isHighQuality=" + isHighQuality + ",qualityValue=" + qualityValue);
        synchronized (mRecorderGuard) {
            Encoder previous = encoder;
            switch (type) {
                case AudioProfile.SILK_VOICE_8K:
                    if(!splitVoice) {
                    	throw new IllegalArgumentException("only SILK 8K Ex is available.");
                    }
                    encoder = encoderSILKEx8K;
                    recordInterval = 20;
                    this.splitVoice = true;
                    break;
                    
                case AudioProfile.SILK_VOICE_HIGHER:
                    recordInterval = 20;
                    if(splitVoice) {
                        // quality: 0 low, 1 mid, 2 high
                        switch(qualityValue) {
                            case 0:
                                encoder = encoderSILKExLowQ;
                                break;
                            case 1:
                                encoder = encoderSILKEx;
                                break;
                            case 2:
                                encoder = encoderSILKEx24k;
                                break;
                            // Any quality outside 0 to 2 selects the mid encoder; for example
                            // qualityValue 5 gives encoderSILKEx.
                            default:
                                encoder = encoderSILKEx;
                                break;
                        }
                        this.splitVoice = true;
                    } else {
                        encoder = encoderSILK;
                        this.splitVoice = false;
                    }
                    break;
                    
                case AudioProfile.SPEEX_MODE_2:
                    encoder = encoderSpeexMode2;
                    recordInterval = 20;
                    this.splitVoice = splitVoice;
                    break;

                case AudioProfile.SPEEX_MODE_8:
                    encoder = encoderSpeexMode8;
                    recordInterval = 20;
                    this.splitVoice = splitVoice;
                    break;
                    
                default:
                    Log.e(TAG, "AudioTapeMgr->setEncoder:unknown encoder type:" + type);
            }

            // The handler follows the splitVoice argument, not this.splitVoice; for SILK_VOICE_8K
            // both are true because a false argument has already thrown.
            if(splitVoice) {
                if(mCurrentRecordHandler != kRecordDataHandlerEx) {
                    mCurrentRecordHandler = kRecordDataHandlerEx;
                    // Resetting drops a half-built frame pair, so a frame from the old mode is
                    // never paired with one from the new.
                    mCurrentRecordHandler.reset();
                    // Without a live recorder only the choice is stored; borrowRecorder later
                    // picks the handler itself from this.splitVoice.
                    if(mRecorder != null) {
                        mRecorder.setRecordDataHandler(mCurrentRecordHandler);
                        Log.w(TAG, "AudioTapeMgr->switch to silkEx");
                    }
                } else if (encoder != previous) {
                    mCurrentRecordHandler.reset();
                }
            } else {
                if(mCurrentRecordHandler != kRecordDataHandler) {
                    mCurrentRecordHandler = kRecordDataHandler;
                    mCurrentRecordHandler.reset();
                    if(mRecorder != null) {
                        mRecorder.setRecordDataHandler(mCurrentRecordHandler);
                        Log.w(TAG, "AudioTapeMgr->switch from silkEx");
                    }
                }
            }
        }
    }

    public void setMicType(int type) {
        Log.i(TAG, "Set MIC type " + type);
        mMicType = type;
    }

    /**
     * The plain SILK encoder and all three split SILK qualities report the same value, and after
     * release() the null encoder yields INVALID_ENCODER.
     */
    public int getEncoderType() {
        synchronized (mRecorderGuard) {
            Encoder e = encoder;
            if (e != null) {
                if (e == encoderSpeexMode2) {
                    return 23;
                } else if (e == encoderSpeexMode8) {
                    return 0;
                } else if (e == encoderSILK || e == encoderSILKExLowQ || e == encoderSILKEx || e == encoderSILKEx24k) {
                    return 2;
                } else if (e == encoderSILKEx8K) {
                    return 97;
                }
            }
        }
        return INVALID_ENCODER;
    }

    /**
     * Both handlers draw from this one counter, so sequence numbers stay continuous when the split
     * mode changes.
     */
    private int seq_id = SEQ_INIT_VALUE;
    public final static int SEQ_INIT_VALUE = 20000;

    /**
     * Split-mode handler. Depending on SdkConfig's frame count, it sends each completed encoder
     * frame alone, or stores one completed frame in firstFrame and sends it with the next.
     * frameIdx tracks which half of the pair is pending.
     */
    private class OnRecordDataListenerEx implements Recorder.IRecordDataHandler {
        private int frameIdx = 0;
        private byte[] firstFrame = null;
        private int firstFrameLen = 0;
        private boolean firstSilence = false;
        /**
         * Counts silent reports since the last delivered packet and drives the empty-frame
         * interval in handleNoVoicePacketSend.
         */
        private int mSilkExInterv = 0;

        @Override
        public void onRecordData(byte[] recData, boolean silence, int numSamples) {
            boolean isSilence;
            synchronized (mRecorderGuard) {
                if (encoder == null) {
                    Log.e(TAG, "encoder is not available! onRecordData()");
                    return;
                }
                
                // Before start() or while the encoder is not ready, recorded data is dropped
                // without touching encoder state.
                if (!started || !encoder.encoderReady) {
                    return;
                }

                sendVoice = true;
                // Silence flagged by the recorder skips encoding; only the empty-frame counter
                // moves.
                if (silence) {
                    handleNoVoicePacketSend();
                    return;
                }
                // The group-call flag is polled here, on voiced callbacks only, so the detector is
                // created or dropped when the mode changes.
                boolean isGroupCall = SdkConfig.instance().isGroupCall();
                if(isGroupCall != mIsGroupCall) {
                	setIsGroupCall(isGroupCall);
                }
                if (SdkConfig.instance().getFrameNumInVoiceEx() == 1) {
                    int encodeState = encoder.encodeData(recData, numSamples);
                    // 200: packet complete and silent, 201: packet complete with voice
                    if (encodeState == 200 || encodeState == 201) {
                        frameIdx = 0;
                        isSilence = (encodeState == 200 ? true : false);
                        if(mEncodedDataExHandler != null) {
                            // While the VAD holds the mute, silent packets are not sent and
                            // instead count toward the next empty frame; voiced packets always go
                            // out.
                            if(isSilence && mDoNotSendVoicePacket) {
                                handleNoVoicePacketSend();
                            } else {
                                mEncodedDataExHandler.onDataEx(encoder.result, encoder.bufIdx, null, 0, encoder.mCodec, encoder.mQuality, getSeqId(), isSilence);
                                mSilkExInterv = 0;
                            }
                        }
						// Each report here covers one frame, hence the count of 1.
						if (mVadDetector != null) {
							mVadDetector.vadDetectNoVoice(isSilence, 1);
						}
                    }

                    // Counters are cleared after every call in this path, so each encodeData call
                    // starts a new packet.
                    encoder.packetNum = 0;
                    encoder.silenceNum = 0;
                    encoder.bufIdx = 0;
                } else {

                    // Allocated with the current encoder's full packet size; reset() nulls it so
                    // that a changed encoder gets a buffer of its own size.
                    if (firstFrame == null) {
                        firstFrame = new byte[encoder.mFullPacketSize];
                    }

                    int encodeState = encoder.encodeData(recData, numSamples);
                    if (encodeState == 200 || encodeState == 201) {

                        // Completed frames alternate frameIdx between 1 and 0. With frames A then
                        // B, A is copied into firstFrame with frameIdx 1; B sets frameIdx to 0,
                        // and A and B go out together.
                        frameIdx = (frameIdx + 1) % 2;
                        
                        if (frameIdx == 0) {
                            // the pair is silent only if both frames are silent
                            isSilence = (encodeState == 200 && firstSilence ? true : false);
                            if (mEncodedDataExHandler != null) {
                                if (isSilence && mDoNotSendVoicePacket) {
                                    handleNoVoicePacketSend();
                                } else {
                                    mEncodedDataExHandler.onDataEx(firstFrame, firstFrameLen, encoder.result, encoder.bufIdx, encoder.mCodec, encoder.mQuality,
                                            getSeqId(), isSilence);
                                    firstFrameLen = 0;
                                    mSilkExInterv = 0;
                                }
								// The pair covers two frames, so the detector counts 2.
								if (mVadDetector != null) {
									mVadDetector.vadDetectNoVoice(isSilence, 2);
								}
                            }
                        } else {
                            // The encoder's result buffer is reused by the next encodeData, so the
                            // first frame must be copied out before the counters are cleared.
                            System.arraycopy(encoder.result, 0, firstFrame, 0, encoder.bufIdx);
                            firstFrameLen = encoder.bufIdx;
                            isSilence = (encodeState == 200 ? true : false);
                            firstSilence = isSilence;
                        }

                        // Clearing only on completion lets an unfinished frame keep building
                        // across callbacks.
                        encoder.packetNum = 0;
                        encoder.silenceNum = 0;
                        encoder.bufIdx = 0;
                    }
                }
            }
        }
        
        /**
         * Acts only when SdkConfig reports no group chat and the codec is 4 or 8, the codecs given
         * to the SILK encoders above; otherwise silence produces no output. Each call advances
         * mSilkExInterv until it passes SILKEX_EMPTY_FRAME_INTERV. Then a pair of 20ms empty
         * frames is sent with silence set to true and a new sequence number.
         */
        private void handleNoVoicePacketSend() {
            // here we only send empty frames for p2p call.
            if (!SdkConfig.instance().isUseGroupChat() && (encoder.mCodec == 4 || encoder.mCodec == 8)) {
                // silk ex send empty frame
                if (mSilkExInterv <= SILKEX_EMPTY_FRAME_INTERV) {
                    ++mSilkExInterv;
                } else {
                    Log.d(TAG, "audio sending a 40ms empty frame.");

                    mSilkExInterv = 0;
                    if (mEncodedDataExHandler != null) {
                        mEncodedDataExHandler.onDataEx(SILK_EMPTY_FRAME_20MS, SILK_EMPTY_FRAME_20MS.length, SILK_EMPTY_FRAME_20MS,
                                SILK_EMPTY_FRAME_20MS.length, encoder.mCodec, encoder.mQuality, getSeqId(), true);
                    }
                    // Clearing the counters drops any partly built packet, so encoding restarts
                    // from an empty packet after the empty frame.
                    encoder.packetNum = 0;
                    encoder.silenceNum = 0;
                    encoder.bufIdx = 0;
                }
            }
        }
        
        @Override
        public void reset() {
            synchronized (mRecorderGuard) {
                frameIdx = 0;
                firstFrame = null;
                firstFrameLen = 0;
                firstSilence = false;
            }
        }
        
        @Override
    	public void onRecordError() {
    		if (mRecordDeviceListener != null) {
    			mRecordDeviceListener.onError();
    		}
    	}
    }

    /**
     * Packet-mode handler: encoded frames build up inside the encoder until it holds
     * mFramePerPacket of them, and then the whole buffer is sent through IEncodedDataHandler.
     */
    private class OnRecordDataListener implements Recorder.IRecordDataHandler {
        private int mSilkInterv = 0;

        @Override
        public void onRecordData(byte[] recData, boolean silence, int numSamples) {
            synchronized (mRecorderGuard) {
                if (encoder == null) {
                    Log.e(TAG, "encoder is not available! onRecordData()");
                    return;
                }
                
                if (!started || !encoder.encoderReady) {
                    return;
                }

                sendVoice = true;
                if (!silence) {
                    int encodeState = encoder.encodeData(recData, numSamples);
                    // A packet goes out only when a frame completed and the frame count reached
                    // the packet size. With 4 frames per packet, the first three completed frames
                    // just build up in the encoder.
                    if ((encodeState == 200 || encodeState == 201)
                            && encoder.packetNum == encoder.mFramePerPacket) {
                        // send the complete packet
                        boolean silencePacket = (encoder.silenceNum == encoder.mFramePerPacket);
                        
                        // silencePacket is true only if every frame in the packet was silent: 4
                        // silent frames of 4 give true, 3 of 4 give false.
                        if (mEncodedDataHandler != null) {
                            mEncodedDataHandler.onData(encoder.result, encoder.mCodec, encoder.mQuality, encoder.bufIdx, getSeqId(), silencePacket);
                        }

                        encoder.packetNum = 0;
                        encoder.silenceNum = 0;
                        encoder.bufIdx = 0;
                    }
                    // Any voiced callback restarts the empty-frame countdown, so empty frames
                    // follow only an unbroken run of silence.
                    mSilkInterv = 0;
                } else {
                    // send empty frame at here
                    if (!SdkConfig.instance().isUseGroupChat() && (encoder.mCodec == 4 || encoder.mCodec == 8)) {
                        // here we only send empty frames for p2p call.
                        if (mSilkInterv <= SILK_EMPTY_FRAME_INERTV) {
                            mSilkInterv++;
                        } else {
                            Log.i(TAG, "audio sending a 80ms empty frame.");

                            mSilkInterv = 0;
                            if (mEncodedDataHandler != null) {
                                mEncodedDataHandler.onData(SILK_EMPTY_FRAME_80MS, encoder.mCodec, encoder.mQuality,
                                        SILK_EMPTY_FRAME_80MS.length, getSeqId(), true);
                            }
                            encoder.packetNum = 0;
                            encoder.silenceNum = 0;
                            encoder.bufIdx = 0;
                        }
                    }
                }
            }
        }

        @Override
    	public void onRecordError() {
    		if (mRecordDeviceListener != null) {
    			mRecordDeviceListener.onError();
    		}
    	}
        
        /**
         * Nothing to clear, because partial packets live in the encoder's own counters.
         */
        @Override
        public void reset() {
        }
    }

    /**
     * Returns the current id and then adds 2, so ids run 20000, 20002, 20004 and so on. When
     * adding 2 to 2147483646 overflows to a negative value, the counter returns to SEQ_INIT_VALUE.
     * It has no lock of its own, and the handlers here call it while holding mRecorderGuard.
     */
    public int getSeqId() {
        int tmpSeq = seq_id;
        seq_id += 2;
        if (seq_id < 0) {
            seq_id = SEQ_INIT_VALUE;
        }
        return tmpSeq;
    }

    /**
     * Reads the split flag and interval under the guard, then builds the recorder outside it,
     * always at 16000 Hz. Does nothing while a recorder exists, so new settings reach a recorder
     * only after returnRecorder. Construction or start failures are logged and reported to the
     * device listener instead of being thrown.
     */
    public void borrowRecorder() {
        boolean splitVoice;
        int recordInterval;
        synchronized (mRecorderGuard) {
            splitVoice = this.splitVoice;
            recordInterval = this.recordInterval;
        }
        if (mRecorder == null) {
            try {
                mRecorder = new Recorder(16000, mMicType, recordInterval);
                if(splitVoice) {
                    mCurrentRecordHandler = kRecordDataHandlerEx;
                } else {
                    mCurrentRecordHandler = kRecordDataHandler;
                }
                mRecorder.setRecordDataHandler(mCurrentRecordHandler);
                mRecorder.start();
            } catch (Exception ex) {
                Log.e(TAG, "##Initialize Recorder Device Failed!", ex);
                if(mRecordDeviceListener != null) {
                	mRecordDeviceListener.onError();
                }
            }
        }
    }

    /**
     * Nulling mRecorder lets the next borrowRecorder build a fresh recorder, and it stops
     * setEncoderType from re-pointing a released one.
     */
    public void returnRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
    
    /**
     * started gates both handlers, and encoder becomes null only through release().
     */
    volatile boolean started;
    volatile boolean splitVoice;
    volatile int recordInterval;
    volatile Encoder encoder;

    /**
     * Guards encoder choice, split mode, pairing state and sequence numbers between setters and
     * recorder callbacks.
     */
    Object mRecorderGuard;

    /**
     * Only sets the flag; the recorder is untouched, and while stopped its callbacks drop their
     * data.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setAGC(boolean openAgc, int gain) {
        Log.i(TAG, "AudioTapeMgr->setAGC=" + openAgc + "," + gain);
        AudioProcessConfig.enableAGC(openAgc);
    }

    public void setVoiceDetect(boolean openVad) {
        Log.i(TAG, "AudioTapeMgr->setVoiceDetect=" + openVad);
    }
}
