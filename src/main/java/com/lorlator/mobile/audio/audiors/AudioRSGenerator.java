/*
 * Collects raw audio packets into a small buffer and, once a group of 2 or 3 is complete,
 * Reed-Solomon encodes them through RSManager into check packets. addPacket fills
 * mAudioPacketData, and genRsPacket and procPacketsData check the group, copy and pad it into
 * enc_buffer, and encode it. Each check packet gets an AudioRSOverhead header and a MediaProto
 * voice wrapper, then goes into a 20-slot send ring. mTaskSendRSVoice drains that ring on a
 * handler thread, holding rsPacketsObject, which is the only state shared between the two threads.
 * redundancyAdapter picks the group mode from a loss figure, and the static helpers build and
 * parse the raw layout.
 */
package com.lorlator.mobile.audio.audiors;

import android.os.Handler;
import android.os.HandlerThread;

import com.lorlator.mobile.audio.IDataSource;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.mediasdk.AudioProfile;
import com.lorlator.mobile.mediasdk.MediaProto;
import com.lorlator.mobile.mediasdk.VoiceFrame;
import com.lorlator.mobile.mediasdk.protocol.IProtoDataHandler;
import com.lorlator.mobile.rs.RSManager;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;
import com.lorlator.mobile.video.protocol.UriDataHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A Audio Reed Solomon Generator,responsible for receiving audio packet and generating RS packet.
 */
public class AudioRSGenerator {

	private static final String RSSENDER_THREAD_NAME = "rs sender thread";
	/**
	 * Size of the circular input buffer; addPacket refuses packets once this many are held.
	 */
	private static final int MAX_CAPACITY = 10;//max voice packet num in buffer
	/**
	 * Byte length of every row in the encode and decode buffers, so a padded packet cannot exceed
	 * it.
	 */
	private static final int MAX_PACK_SIZE = 1024;
	/**
	 * Rows in enc_buffer, covering the data packets plus the padding rows added by alignAndPading.
	 */
	private static final int MAX_PACK_NUM = 6;
	/**
	 * Rows available for encoded check packets and their bitmaps.
	 */
	private static final int MAX_RS_NUM = 4;
	/**
	 * Capacity of the send ring; check packets produced while it is full are not queued.
	 */
	private static final int MAX_SEND_BUFFER_NUM = 20;
	private static final int TASK_INTERVAL = 10;//send thread interval
	public static final int MAX_RS_SEQ = 27999;
	/**
	 * Byte written into every padding position before encoding.
	 */
	public static final byte X_CODE = (byte) 0xff;

	/**
	 * True only between complete groups, set by addPacket and reset.
	 */
	public boolean canChangeMode = true;

	/**
	 * Result of alignAndPading: per-packet padding, common even packet size, total rows pushed
	 * (data plus padding rows) and the JNI code type.
	 */
	private class RSPushInfo {
		int[] padLength = new int[MAX_PACK_NUM];
		int packSize;
		int packNum;
		int rsJniType;
	}

	private IDataSource mDataSender;
	private UriDataHandler mLoopHandler;
	private Handler mHandler = null;
	private HandlerThread mHandlerThread;

	private RSManager rsMgr;
	private int mPacketsDataStart;//first idx of array
	private int mPacketsDataNum;//packets num of AudioPacketData[]
	private Object rsPacketsObject = new Object();
	private PacketData[] mAudioPacketData = new PacketData[MAX_CAPACITY];
	private ByteBuffer[] mSendPackets = new ByteBuffer[MAX_SEND_BUFFER_NUM];
	private int mSavePacketsIndex = 0;
	private int mSendPacketsIndex = 0;
	private int mSendTotal = 0;

	private byte[][] enc_buffer;
	private byte[][] encoded_buffer;
	private int[] encBitMap;
	private short[][] encSubBitMap;
	private byte[][] decoded_buffer;
	private byte[] mNormalPacketArray;
	private int mUid;
	private int mSid;
	private int mRsSeq;
	private int seq_id;

	private class PacketData {
		RSRawPacket rawPacket = null;
	}
	
	/**
	 * One audio packet as handed to addPacket; raw is the payload copied into enc_buffer, ftype
	 * and seq are checked by canGenerateRS.
	 */
	public static class RSRawPacket {
		public byte[] raw;
		public short ftype;
		public int seq;
		public boolean silence;
	}

	public AudioRSGenerator(IDataSource sender, UriDataHandler loopHandler) {
		enc_buffer = new byte[MAX_PACK_NUM][MAX_PACK_SIZE];
		encoded_buffer = new byte[MAX_RS_NUM][MAX_PACK_SIZE];
		encBitMap = new int[MAX_RS_NUM];
		encSubBitMap = new short[MAX_RS_NUM][32];
		decoded_buffer = new byte[MAX_PACK_NUM][MAX_PACK_SIZE];
		// Shared scratch buffer for header plus payload, reused by every packRSPacket2 call.
		mNormalPacketArray = new byte[1400];
		mRsSeq = 0;
		seq_id = 0;
		
		int i;
		for (i = 0; i < MAX_CAPACITY; ++i) {
			mAudioPacketData[i] = new PacketData();
		}

		for (i = 0; i < enc_buffer.length; ++i) {
			enc_buffer[i] = new byte[MAX_PACK_SIZE];
		}

		for (i = 0; i < encoded_buffer.length; ++i) {
			encoded_buffer[i] = new byte[MAX_PACK_SIZE];
		}

		for (i = 0; i < decoded_buffer.length; ++i) {
			decoded_buffer[i] = new byte[MAX_PACK_SIZE];
		}

		// encBitMap and encSubBitMap both have MAX_RS_NUM rows, so this loop allocates every
		// sub-bitmap row.
		for (i = 0; i < encBitMap.length; ++i) {
			encSubBitMap[i] = new short[32];
		}

		rsMgr = new RSManager();
		
		//rs sender thread
		mHandlerThread = new HandlerThread(RSSENDER_THREAD_NAME);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		
		mDataSender = sender;
		mLoopHandler = loopHandler;
	}	
	
	public void setUidSid(int uid, int sid) {
		mUid = uid;
		mSid = sid;
	}

	/**
	 * Schedules one drain pass after TASK_INTERVAL ms. The pass reposts itself while packets
	 * remain.
	 */
	private void start() {
		mHandler.postDelayed(mTaskSendRSVoice, TASK_INTERVAL);
	}

	public void setDataSource(IDataSource sender) {
		mDataSender = sender;
	}
	
	public void setLoopHander(UriDataHandler loopHandler) {
		mLoopHandler = loopHandler;
	}

	private int getSendArraySize() {
		return mSendTotal;
	}
	
	/**
	 * Maps a logical position onto the 10-slot buffer, e.g. start 0 plus count 3 gives slot 3.
	 * Adding MAX_CAPACITY first keeps indices down to -10 non-negative.
	 */
	private int getIndex(int index) {
		return (index + MAX_CAPACITY) % MAX_CAPACITY;
	}

	/**
	 * release RS manager and sender thread
	 */
	public void release() {
		if (rsMgr != null)
			rsMgr.release();
		
		mHandlerThread.quit();
	}

	/**
	 * Empties the input buffer by zeroing the counters only; slot contents stay until overwritten.
	 */
	public void reset(){
		mPacketsDataStart = 0;
		mPacketsDataNum = 0;
		canChangeMode = true;
		Log.d("yy-audiorsgen","AudioRSGenerator:reset"); 
	}

	/**
	 * Stores the packet at the slot after the last buffered one. When the count reaches
	 * audioMode.packNum, the group is encoded and the buffer emptied. For packNum 3, the first two
	 * calls set canChangeMode false and the third restores it.
	 */
	public void addPacket(RSRawPacket rsRawPacket, RSManager.RSModeInfo audioMode) {
		if (mPacketsDataNum >= MAX_CAPACITY)//error mode
		{
			Log.e("yy-audiorsgen","RSGen:addPacket,overflow!");
			return; 
		}

		int index = getIndex(mPacketsDataStart + mPacketsDataNum);
		PacketData packData = mAudioPacketData[index];
		packData.rawPacket = rsRawPacket;
		mPacketsDataNum ++;
		
		if (mPacketsDataNum == audioMode.packNum) 
		{
			genRsPacket(audioMode);
			mPacketsDataStart = 0;
			mPacketsDataNum = 0;
			canChangeMode = true;
		}
		else
			canChangeMode = false;
		
		
	}

	/**
	 * Mode -1 (RS disabled) and a count different from rsModeInfo.sum both discard the buffered
	 * group without encoding.
	 */
	public void genRsPacket(RSManager.RSModeInfo rsModeInfo)
	{			
		if (rsModeInfo.mode == -1)
		{
			mPacketsDataStart = 0;
			mPacketsDataNum = 0;
			return;
		}
		
		if (rsModeInfo.sum != mPacketsDataNum)
		{
			Log.e("yy-audiorsgen","RSGen:gen,segment error!");
			mPacketsDataStart = 0;
			mPacketsDataNum = 0;
			return;
		}
		
		procPacketsData(rsModeInfo.times, rsModeInfo.packNum, rsModeInfo.javaType, rsModeInfo.discard);
		
	}

	/*
	*packNum:Number of audio packets encoded together
	*rsJavaType:Gen Type
	*discard:discard check packet num
	*/
	public void procPacketsData(int times, int packNum, int rsJavaType, int discard)
	{
		// The packet group must start at slot 0, hold 2 or 3 consecutive higher-quality SILK
		// packets, and already be buffered.
		boolean ret = canGenerateRS(mPacketsDataStart, packNum, mPacketsDataNum);
		if (!ret) 
		{
			Log.e("yy-audiorsgen","canGenerateRS,check fail");
			return;
		}
		
		int[] payloadLength = new int[packNum];
		AudioRSOverhead rsHead= getPacketsPayload(packNum, payloadLength);
		if (rsHead == null) 
		{
			Log.e("yy-audiorsgen","procPacketsData,error");
			return;
		}
		
		int i = 0;
		int maxLen = 0;
		// The longest payload sets the common packet size all rows are padded to.
		for (i = 0; i < packNum; ++i) 
		{
			if (payloadLength[i] > maxLen) 
				maxLen = payloadLength[i];
		}
		
		RSPushInfo push = alignAndPading(packNum, payloadLength, maxLen, rsJavaType);
		if (push == null) 
		{	
			Log.i("yy-audiorsgen","alignAndPading,error");
			return;
		}
		
		if (push.packSize % 2 != 0) 
		{
			Log.i("yy-audiorsgen","push.packSize%2 != 0,error");
			return;
		}
		
		// Padding lengths go into the header so the receiver can strip them after decoding.
		rsHead.setRsJavaType(rsJavaType);
		rsHead.setPadLength(push.padLength, packNum);

		for (i = 0; i < push.packNum; i++)
			rsMgr.pushEncodePacket(enc_buffer[i], push.packSize, i, push.packNum);

		// The packet size passed here is half the byte size, which is why an odd packSize is
		// rejected above.
		rsMgr.encodePacket(push.rsJniType, push.packNum, push.packSize / 2, encoded_buffer);
		// Number of check packets to read back: 2 when 2 rows were pushed, otherwise 8 minus the
		// row count, e.g. 4 rows gives 4.
		i = push.packNum == 2 ? 2 : 8 - push.packNum;
		rsMgr.popBitMap(i, encBitMap, encSubBitMap);

		int encRsNum = i;					
		// discard drops the last check packets. If that would leave none, all are sent; e.g. 2
		// encoded with discard 2 gives bypassRsNum 0, so both go out.
		int bypassRsNum = encRsNum - discard;
		if (bypassRsNum <= 0)
			bypassRsNum = encRsNum;
    
		for (i = 0; i < bypassRsNum; i++) 
		{
			if (encBitMap[i] != 0) 
			{
				rsHead.setTakeExBit();
				rsHead.setBitMap(encBitMap[i], encSubBitMap[i]);
			} 
			else
				rsHead.clearBitMap();
			
			// packRSPacket2 returns the shared mNormalPacketArray, so wrapRSPacket must consume it
			// before the next iteration overwrites it.
			byte[] rsVoice = packRSPacket2(rsHead, encoded_buffer[i], push.packSize);
			if (rsVoice == null) {
				Log.i("yy-audiorsgen","packRSPacket2,error");
				return;
			}

			rsHead.setRsSeq((short) getRsSeq());
			rsHead.setRsIndex((byte) i);
		
			byte[] realData = wrapRSPacket(rsVoice, rsHead.headSize + push.packSize, rsHead);

			ByteBuffer packet = ByteBuffer.wrap(realData);
			// Producer side of the send ring. When mSendTotal is already 20, the packet is
			// silently not queued.
			synchronized (rsPacketsObject) {
				if (mSendTotal < MAX_SEND_BUFFER_NUM) {
					mSendPackets[mSavePacketsIndex] = packet;
					mSendTotal++;
					mSavePacketsIndex++;
					if (mSavePacketsIndex >= MAX_SEND_BUFFER_NUM) {
						mSavePacketsIndex = 0;
					}
				}
			
			}
		}

		start();
	}
	
	/**
	 * Copies the first packNum buffered payloads into enc_buffer rows and records their lengths,
	 * consuming them from the buffer. The first packet's seq and codec go into the new header.
	 * Returns null if a slot holds no packet.
	 */
	public AudioRSOverhead getPacketsPayload(int packNum, int[] payloadLength)
	{
		if (packNum > mPacketsDataNum) 
		{
			Log.e("yy-audiorsgen","getPacketsPayload,error");
			return null;
		}
	
		AudioRSOverhead rsHead = new  AudioRSOverhead();
		int i = 0;
		for (i = 0; i < packNum; ++i) 
		{
			PacketData packData = mAudioPacketData[mPacketsDataStart++];
			if (packData.rawPacket == null) {
				Log.i("yy-audiorsgen","getPacketsPayload,raw packet =null");
				return null;
			}

			int len = packData.rawPacket.raw.length;
			payloadLength[i] = len;
			System.arraycopy(packData.rawPacket.raw,0, enc_buffer[i], 0, len);
			mPacketsDataNum--;
    		
			if (i==0) 
			{
				int startSq = packData.rawPacket.seq;
				rsHead.setStartSeq(startSq);
				rsHead.setCodecType(packData.rawPacket.ftype);
			}
		}
		return rsHead;
	}

	public boolean canGenerateRS(int startSeq, int packNum, int bufferedPckNum){
		boolean ret = false;

		// startSeq here is the buffer start index, not a packet sequence; anything but slot 0 is
		// rejected.
		if (packNum != 2 && packNum != 3 || startSeq != 0) {
			Log.e("yy-audiorsgen","RSGen,canGenerateRS:parameter error," + "packNum=" + packNum + "," + "startIndex=" + startSeq);
			return ret;
		}

		if (packNum > bufferedPckNum) {
			Log.e("yy-audiorsgen","not enough packets in buffer");
			return ret;
		}

		int prev = 0;
		for (int i = 0; i < packNum; i++) {
			if (mAudioPacketData[i].rawPacket == null) {
				Log.e("yy-audiorsgen","RSGen,canGenerateRS: rawPacket = null,i=" + i);
				return ret;
			}

			short codec = mAudioPacketData[i].rawPacket.ftype;
			// only the higher-quality SILK codec is protected
			if (codec != AudioProfile.SILK_VOICE_HIGHER) {
				Log.e("yy-audiorsgen","RSGen,canGenerateRS: codec != AudioProfile.SILK_VOICE_HIGHER");
				return ret;
			}

			// Sequence numbers must step by 2, e.g. 100, 102, 104; 100 followed by 104 fails. If
			// the running value overflows negative, it restarts at 20000.
			int seq = mAudioPacketData[i].rawPacket.seq;
			if (i == 0)
				prev = seq;
			else if (seq != prev ) {
				Log.e("yy-audiorsgen","RSGen,canGenerateRS: seq or codec error");
				return ret;
			}
			prev += 2;
			if (prev < 0)
				prev = 20000;
		}
    
		return true;
	}
	
	/**
	 * Pads each data row with X_CODE up to an even common length. Example: lengths 61 and 63 give
	 * maxLen 63, targetLen 64 and pads 3 and 1. A pad above 255 bytes aborts.
	 */
	public RSPushInfo alignAndPading(int packN, int[] lenArray, int maxLen,	int type)
	{
		int targetLen = maxLen;
		RSPushInfo pushInfo = new RSPushInfo();
		
		// Number of extra all-padding rows for this packet count and type; -1 means the
		// combination is not supported.
		int packNums = RSManager.check(packN, type);
		if (packNums == -1){
			Log.e("yy-audiorsgen","RSGen,alignAndPading,check error");
			return null;
			}

		//packetSize need be even
		if (maxLen % 2 != 0) 
		{
			targetLen = maxLen + 1;
		}

		int p;
		for (p = 0; p < packN; ++p) 
		{
			pushInfo.padLength[p] = targetLen - lenArray[p];
			if (pushInfo.padLength[p] > 255){
				Log.i("yy-audiorsgen","padlength over flow");
				return null;
				} 
		}

		for (p = 0; p < packN; ++p) 
		{
			for (int j = 0; j < pushInfo.padLength[p]; j++) 
			{
				enc_buffer[p][lenArray[p] + j] = X_CODE;
			}
		}

		// Extra rows follow the data rows and are filled with X_CODE over the full target length.
		for (p = 0; p < packNums; p++)
			Arrays.fill(enc_buffer[p + packN], 0, targetLen, X_CODE);

		pushInfo.rsJniType = RSManager.rsCodeJava2JniMap(type);
		pushInfo.packSize = targetLen;
		pushInfo.packNum = packN + packNums;
		return pushInfo;
	}
	
	/**
	 * Writes the header into mNormalPacketArray and copies the check payload right after it.
	 */
	private byte[] packRSPacket2(AudioRSOverhead rsHead, byte[] dataArray, int payloadLength)
    {
		boolean ret = rsHead.writeToBytes(mNormalPacketArray, payloadLength);
		if (!ret) {
			return null;
		}
		
		System.arraycopy(dataArray, 0, mNormalPacketArray ,rsHead.headSize, payloadLength);
		return mNormalPacketArray;
	}
    
	/**
	 * Returns the current RS sequence and advances it. After 27999 is returned, the counter wraps
	 * to 0.
	 */
	private int getRsSeq() {
		int sseq = mRsSeq++;
		if (mRsSeq > MAX_RS_SEQ)
			mRsSeq = 0;
		return sseq;
    }
	
	/**
	 * Pre-increments by 2, so the first value is 2. From 16382, the next step reaches 16384 and
	 * returns 0.
	 */
	private int getSeq() {
		seq_id+=2;
		if(seq_id >= 16384) seq_id = 0;
			return seq_id;
	}
		
	/**
	 * Wraps the header plus check payload as a quality voice frame. The group's start seq is used
	 * as timestamp, and the final flag marks the payload as RS data.
	 */
	public byte[] wrapRSPacket(byte[] rsVoice, int rsVoiceLen, AudioRSOverhead rsHead)
	{
		boolean compact = true;
		char ssrc = 1;
		char fnum = 1;
		short ftype = rsHead.codecType;
		int fseq = getSeq();
		int fidx = rsHead.getRSFidx();
		char foff1 = 0;
		char foff2 = 0xffff;
		byte[] mark = null;
		int timestamp = rsHead.startSeq;
		boolean realTime = false;
		boolean rsVoice2 = true;
		byte[] result = MediaProto.toChatQualityVoiceEx(compact, ssrc, fnum, ftype, fidx, foff1, rsVoice, 
				rsVoiceLen, 
				foff2, mark, 0, 
				mUid, mSid, fseq, timestamp, realTime, 
				SdkEnvironment.fixCompactHeader.get(), rsVoice2);
		
		return result;
	}

	/**
	 * Layout, little-endian: 2-byte total length, fnum byte, silence byte (1 or 0), payload1, and
	 * payload2 only when fnum exceeds 1. Example: fnum 2 with lengths 40 and 30 gives rawLen 74.
	 */
	public static byte[] toRSRaw(byte fnum, byte[] payload1, int payload1Len, byte[] payload2, int payload2Len, boolean silence){
		short rawLen = 4;
		if(payload1Len > 0){
			rawLen += payload1Len;
		}
		if(payload2Len >0 && fnum >1){
			rawLen += payload2Len;
		}
	
		byte silenceByte = 0;
		if(silence){
			silenceByte = 1;
		}
		ByteBuffer bb = ByteBuffer.allocate(rawLen);
		bb.order(ByteOrder.LITTLE_ENDIAN);	
		bb.putShort(rawLen);
		bb.put(fnum);
		bb.put(silenceByte);
	
		if(payload1Len > 0){
			bb.put(payload1, 0, payload1Len);
		}
		if(payload2Len > 0 && fnum > 1){
			bb.put(payload2, 0, payload2Len);
		}
	
		bb.rewind();
		byte[] rsData = bb.array();
		return rsData;
	}

	/**
	 * Inverse of toRSRaw over the first decodeLen bytes. A length below the 4-byte header or
	 * beyond decodeLen returns null. The frame is marked restored, with timestamp 0 and the
	 * caller's uid, seq and codec.
	 */
	public static VoiceFrame parseFromRSRaw(byte[] rsdata, int decodeLen, int uid, int seq, int codec){
		VoiceFrame vf = new VoiceFrame();
		ByteBuffer bb = ByteBuffer.wrap(rsdata, 0, decodeLen);
		bb.order(ByteOrder.LITTLE_ENDIAN);	
		bb.rewind();
	
		short rawLen = bb.getShort();
		if(rawLen < 4 || rawLen > decodeLen){
			Log.e("yy-audiorsgen","parseFromRSRaw,rawLen=" + rawLen + ",decodeLen=" + decodeLen);
			return null;
		}
	
		vf.fnum = bb.get();
		vf.silence = bb.get() == 1 ? true : false;
		vf.isRestore = true;
		vf.fromUid = uid;
		vf.timestamp = 0;
		vf.seq = seq;
		vf.codecType = codec;
		int payloadLen = rawLen - 4;
		byte[] payload = new byte[payloadLen];
		bb.get(payload, 0, payloadLen);
		vf.payload = payload;
	
		bb.rewind();
		return vf;
	}
	
	/**
	 * Lower loss selects larger groups with more check packets discarded. For example, loss 4
	 * gives 2-packet groups with none discarded, and loss above 10 gives type 7 with one
	 * discarded. If RS is disabled, mode -1 makes genRsPacket drop each group.
	 */
	public RSManager.RSModeInfo redundancyAdapter(int loss)
	{
		RSManager.RSModeInfo rsRedun = new RSManager.RSModeInfo();
		if (!SdkConfig.instance().isAudioRSEnable()) {
			rsRedun.mode = -1;
			rsRedun.packNum = 2;
			rsRedun.sum = 2;
			rsRedun.silkQuality = 1;
		} else if (loss <= 3) {
			rsRedun.mode = 8;
			rsRedun.javaType = 8;
			rsRedun.packNum = 3;
			rsRedun.discard = 2;
			rsRedun.sum = 3;
			rsRedun.silkQuality = 2;
		} 
		else if(loss <= 5) {
			rsRedun.mode = 9;
			rsRedun.javaType = 0;
			rsRedun.packNum = 2;
			rsRedun.discard = 0;
			rsRedun.sum = 2;
			rsRedun.silkQuality = 1;
		}else if (loss <= 10) {
			rsRedun.mode = 10;
			rsRedun.javaType = 8;
			rsRedun.packNum = 3;
			rsRedun.discard = 0;
			rsRedun.sum = 3;
			rsRedun.silkQuality = 0;
		} 
		else
		{
			rsRedun.mode = 11;
			rsRedun.javaType = 7;
			rsRedun.packNum = 2;
			rsRedun.discard = 1;
			rsRedun.sum = 2;
			rsRedun.silkQuality = 0;
		}
		
		return rsRedun;
	}

	/**
	 * Consumer side of the send ring: sends at most one packet per run, to the loop handler when
	 * audio loop is enabled, otherwise to the data sender. It reposts itself every TASK_INTERVAL
	 * ms until the ring is empty.
	 */
	public Runnable mTaskSendRSVoice = new Runnable() {
		@Override
		public void run() {
			synchronized (rsPacketsObject) {
				if (getSendArraySize() > 0) {
					ByteBuffer packet = mSendPackets[mSendPacketsIndex];
					boolean loop = SdkConfig.instance().isAudioLoopEnable();					
					if (loop){
						synchronized (mLoopHandler){
							// 71426: raw voice packet command id
							mLoopHandler.onData(IProtoDataHandler.PChatQualityVoiceEx, packet, true);
						}						
					}
					else
						if (mDataSender!=null && packet!=null) 
							mDataSender.sendVoiceData(packet);
					
					// The slot is consumed even if nothing was sent because the sender or packet
					// was null.
					mSendTotal--;
					mSendPacketsIndex++;
					
					if (mSendPacketsIndex >= MAX_SEND_BUFFER_NUM) {
						mSendPacketsIndex = 0;
					}
				}
			
				if (getSendArraySize() > 0) {
					mHandler.postDelayed(this, TASK_INTERVAL);
				}	
			}
		}
	};
}
