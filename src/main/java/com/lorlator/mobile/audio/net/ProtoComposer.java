/*
 * Turns encoded voice frames into outgoing packets. setUidSid stores the uid and sid that every
 * packet is stamped with; both stay 0 until it is called. toVoiceExPacket maps the codec and data
 * type to a frame type and advances the frame index kept across calls. It then sets the silence
 * bits and asks MediaProto for the voice packet. Depending on its flags and SdkConfig, it also
 * fills in a FEC packet and a Reed-Solomon raw packet. toVoicePacket builds a simpler single-frame
 * packet and neither reads nor changes the frame index.
 */
package com.lorlator.mobile.audio.net;

import com.lorlator.mobile.audio.audiors.AudioRSGenerator;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.fec.FecSender;
import com.lorlator.mobile.util.SdkEnvironment;

public class ProtoComposer {
	
	/**
	 * Output holder filled by toVoiceExPacket. fecPacket and rawPacket are only assigned when
	 * their conditions hold, so a reused holder keeps whatever those fields held from an earlier
	 * call.
	 */
	public static class VoiceProto {
		public byte[] voicePacket;
		public AudioRSGenerator.RSRawPacket rawPacket;
		public byte[] fecPacket;
		boolean isCompact;
	}
	
	/**
	 * Grows by the frame count on each toVoiceExPacket call. Once int overflow makes it negative,
	 * it restarts at 1000.
	 */
	private int mFidx = 1000;
	private int mUid;
	private int mSid;
	
	public void setUidSid(int uid, int sid) {
		mUid = uid;
		mSid = sid;
	}
	
    public void toVoiceExPacket(byte[] data0, int size0,
			byte[] data1, int size1, 
			int codecType, int dataType,
			int seq_id, boolean silenceFlag,
			int voiceCaptureSysTime, boolean generateFecFlag,
			boolean isResending,
			VoiceProto outputData)
    {
    	  	
    	// A null data1 means one frame, and size1 is then only passed through.
    	boolean isSingleFrame = (data1 == null);
    	
    	char fnum = isSingleFrame ? (char)1 : (char)2;
    	// Stays 0xffff when codec 0 has a data type other than 2 or 8. Any codec other than 0, 4
    	// or 8 throws instead.
    	short ftype = (short) 0xffff;
    	if (codecType == 0) {
    		if (dataType == 2) {
    			ftype = 0x17;
    		} else if (dataType == 8) {
    			ftype = 0;
    		}
    	} else if (codecType == 4) {
    		ftype = 2;
    	} else if (codecType == 8) {
    		ftype = 0x61;
    	} else {
    		throw new IllegalStateException("unknown native codec:" + codecType);
    	}
    	
    	// Example: from the initial 1000, a two-frame call sends index 1002, and a single-frame
    	// call after it sends 1003.
    	mFidx += fnum;
    	if (mFidx < 0) {
    		mFidx = 1000;
    	}
    	
    	char foff0 = 0;
    	// 0xffff marks the second frame as absent; otherwise the second frame sits at offset 1.
    	char foff1 = isSingleFrame ? (char)0xffff : 1;
    	
    	if (silenceFlag) {
    		// The 0x40 silence bit goes on every frame offset that is present.
    		foff0 = 0x40;
    		if (!isSingleFrame)
    			foff1 |= 0x40;
    	}
    	
    	boolean forceCompact = SdkConfig.instance().isChatQVoiceExHeaderZip();
    	outputData.isCompact = forceCompact;
    	
    	outputData.voicePacket = MediaProto.toChatQualityVoiceEx(forceCompact, (char)1, fnum, ftype,
    			mFidx, foff0, data0, size0, 
    			foff1, data1, size1, 
    			mUid, mSid, seq_id, voiceCaptureSysTime, 
    			isResending, SdkEnvironment.fixCompactHeader.get(), false);
    	
    	
    	if (generateFecFlag) {
			if (forceCompact) {
				outputData.fecPacket = FecSender.toChatQualityVoiceExFEC((byte)fnum, 
						seq_id, 
						voiceCaptureSysTime, 
						mUid, 
						(byte)1, 
						(byte)ftype, 
						mFidx, 
						(byte)foff0, 
						data0, size0, 
						(byte)foff1, 
						data1, size1);
			} else {
				// In non-compact mode no separate FEC packet is built, and the voice packet array
				// itself is reused.
				outputData.fecPacket = outputData.voicePacket;
			}
    	}
    	
    	boolean rsEnableFlag = SdkConfig.instance().isAudioRSEnable();
    	// Frame type 2 comes only from codec 4, so Reed-Solomon data is produced only for that
    	// codec in compact mode.
    	if (rsEnableFlag && forceCompact && ftype == 2) {
    		outputData.rawPacket = new AudioRSGenerator.RSRawPacket();
    		outputData.rawPacket.raw = AudioRSGenerator.toRSRaw((byte)fnum, 
				data0, size0, data1, size1, silenceFlag);
    		outputData.rawPacket.seq = seq_id;
    		outputData.rawPacket.silence = silenceFlag;
    		outputData.rawPacket.ftype = ftype;
    	}
    	
    }
    
	public byte[] toVoicePacket(int codecType, int dataType, byte[] data,
			int offset, int size, int seq_id, boolean silenceFlag, int voiceCaptureSysTime) {
		
		int ftype = -1;
		int fidx = 0xffff;
		
		if (codecType == 0) {
			if (dataType == 2) {
				ftype = 0x17;
			} else if (dataType == 8) {
				ftype = 0;
			}
		} else if (codecType == 4) {
			ftype = 2;
			// Silence clears the lowest bit, giving 0xfffe, but only for codecs 4 and 8.
			if (silenceFlag) {
				fidx = fidx & 0xFFFE;
			}
		} else if (codecType == 8) {
			ftype = 0x61;
			if (silenceFlag) {
				fidx = fidx & 0xFFFE;
			}
		}
		
		// Returns null for an unknown codec, or for codec 0 with a data type other than 2 or 8,
		// rather than throwing.
		if(ftype == -1)
			return null;
		
		return MediaProto.toChatQualityVoice(fidx, ftype,
				data, offset, size, 
				mUid, mSid, seq_id, voiceCaptureSysTime);
	}


}
