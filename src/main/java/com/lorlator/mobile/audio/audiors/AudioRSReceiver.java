/*
 * Rebuilds an audio stream from data frames and Reed-Solomon-style parity frames. onRecvPacket
 * stores normal frames in a 400-slot ring indexed by sequence, where frames step by 2, and stores
 * parity frames in a second 400-slot table keyed by their own sequence. Each data slot keeps a set
 * of parity sequences that cover it, so whichever frame of a group arrives last triggers
 * checkRSData. checkRSData either frees parity once all data is present or, when parity plus
 * received frames equal the group size, decodes through RSManager and hands the recovered frames
 * to the AudioPlayer. popHead advances the ring, updating loss counters and freeing parity tied to
 * the popped slot; onTimeOut, run from onRecvPacket at most once per 500 ms, pops frames the
 * player has passed.
 */
package com.lorlator.mobile.audio.audiors;

import android.os.SystemClock;

import com.lorlator.mobile.mediasdk.AudioPlayer;
import com.lorlator.mobile.mediasdk.VoiceFrame;
import com.lorlator.mobile.rs.RSManager;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.stat.Average;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

/*
 * 用RS的思想，循环队列储存所有的普通包(包括补救与重传)和校验包
 * 1、来一个普通包，校验与之相关的校验包，如果有校验包可用，则设为此校验包可进行补救;否则，设为此校验包不可用
 * 2、来一个校验包，求出相应的校验包sequence, 校验相关的数据包，如果当前校验包可补救，则补救出丢的包，往播放端塞入; 否则不管(该校验包仍存在，有可能再过一段时间可以用来补救其它的包)
 */
public class AudioRSReceiver {
	/**
	 * Largest group of data frames one parity frame may cover. It is also the row count of
	 * dec_buffer and decoded_buffer, which must hold the received, padding and parity rows of one
	 * group together.
	 */
	private static final int MAX_PACK_NUM = 6;
	private static final int MAX_PACK_SIZE = 1024;
	/**
	 * Capacity of both rings. Data sequences step by 2, so the data ring spans 800 sequence units
	 * from startSeq.
	 */
	private static final int MAX_CACHED_DATA = 400;
	/**
	 * onTimeOut keeps frames up to this many sequence numbers behind the player's current
	 * position.
	 */
	private static final int MAX_FEC_FRAMES_GAP = 8;
	/**
	 * Number of buckets in mLossDist; runs of this length or longer all land in the last bucket.
	 */
	private static final int MAX_CONTINOU_LOSS = 5;
	/**
	 * Minimum gap in uptimeMillis between two onTimeOut runs.
	 */
	private static final int CLEAR_CACHED_DATA_INTERVAL = 500;

	private AudioPlayer mPlayer = null;

	RSManager rsMgr;
	/**
	 * Decoder input rows: received frames first, then all-0xFF padding rows, then parity payloads,
	 * each valid up to decodeLength bytes.
	 */
	private byte[][] dec_buffer = new byte[MAX_PACK_NUM][MAX_PACK_SIZE];
	/**
	 * Filled by rsMgr.decodePacket and read back at the group position of each lost frame.
	 */
	private byte[][] decoded_buffer = new byte[MAX_PACK_NUM][MAX_PACK_SIZE];
	/**
	 * Indexed by the parity index in the top byte of fidx (0..3). procRSPacket fills an entry only
	 * when the parity header has the extra bit set, and restorePackets pushes it only when it is
	 * nonzero.
	 */
	private int[] decBitMap = new int[4];
	private short[][] decSubBitMap = new short[4][32];//to reduce memory copy

	private int lossPackets = 0;
	private int totalPackets = 0;
	private int linkRecvPackets = 0;
	private int restorePackets = 0;
	private int resendPackets = 0;
	/**
	 * mLossDist[k] counts runs of k+1 popped slots that did not arrive as normal frames (lost,
	 * restored or resent) before a normally received frame ended the run.
	 */
	private int[] mLossDist = new int[MAX_CONTINOU_LOSS];
	private short mContinueLossNum = 0;
	private boolean mLastLoss = false;
	/**
	 * Collects peer statistics from onPeerRSStat; getPeerLinkLossRate reads their average.
	 */
	private Average<AudioRSP2pStat> mAvgPeerStat = new Average<AudioRSP2pStat>(5, new AudioRSP2pStat(), new AudioRSP2pStat());
	/**
	 * Counter values saved at the previous updateRestoreStat call; the rates are computed from the
	 * differences to them.
	 */
	private int preTotalCount = 0;
	private int preLossCount = 0;
	private int preRestoreCount = 0;
	private int preResendCount = 0;
	private float linkLossRate = 0;
	private float playLossRate = 0;
	private float restoreRate = 0;
	private float resendRate = 0;

	/**
	 * Data ring: while head holds startSeq, sequence seq sits at slot (head + (seq - startSeq) /
	 * 2) mod 400.
	 */
	private PacketData[] packets = new PacketData[MAX_CACHED_DATA];
	/**
	 * Parity table indexed by rsSeq mod 400. A slot whose rsSeq is -1 is free; a slot holding a
	 * different rsSeq means the parity looked up is gone.
	 */
	private RSData[] rsPackets = new RSData[MAX_CACHED_DATA];
	private int head = 0;
	/**
	 * Slots from head up to the furthest one written, including empty gaps between them.
	 */
	private int size = 0;
	private int startSeq = 0;
	/**
	 * False until the first normal frame places head; checkInQueue refuses all lookups until then.
	 */
	private boolean initHead = false;
	/**
	 * Masking off the sign bit makes sequence differences wrap into 0..0x7FFFFFFF, so a frame
	 * behind startSeq yields a very large distance.
	 */
	private int SEQ_ROLL_BACK_NUM = 0x7FFFFFFF;
	/**
	 * Equals 0x7FFFFFFF minus 799. Masked differences at or above it come from frames 1 to 800
	 * sequence units behind startSeq, and findInQueue discards those.
	 */
	private int MAX_SMALLER_PACKET1 = 0X7FFFFFFF - MAX_CACHED_DATA * 2 + 1;
	private int showCount = 0;
	/**
	 * Threshold set by onTimeOut; onRecvPacket drops normal frames below it. While it is -1, no
	 * frame is dropped this way.
	 */
	private int mLastPlayFrameSeq = -1;
	private long mLastCheckTimeStamp = -1;
	public AudioRSReceiver(AudioPlayer player){
		rsMgr = new RSManager();

		for(int i = 0; i < dec_buffer.length; i++){
			dec_buffer[i] = new byte[MAX_PACK_SIZE];
		}
		for(int i = 0; i < decoded_buffer.length; i++){
			decoded_buffer[i] = new byte[MAX_PACK_SIZE];
		}
		for(int i = 0; i < decSubBitMap.length; i++){
			decSubBitMap[i] = new short[32];
		}
		// Receives every frame recovered by restorePackets.
		mPlayer = player;
	}

	public void release(){
		rsMgr.release();
	}

	/**
	 * One data slot. exist marks that it holds the frame voiceSeq, and rs lists the parity
	 * sequences still waiting on this slot.
	 */
	private class PacketData {
		private byte[] payload = null;
		private byte fnum;
		private boolean silence;
		private TreeSet<Integer> rs = new TreeSet<Integer>();
		private boolean exist = false;
		/**
		 * Set only on the first frame of a group once the group is complete, so a late parity for
		 * that group is dropped in onRecvPacket.
		 */
		private boolean hasRestored = false;
		/**
		 * Arrival counts by kind; calculateStat reads them when the slot is popped.
		 */
		private int normal = 0;
		private int restore = 0;
		private int resend = 0;
		private int voiceSeq = -1;

		public void clear(){
			voiceSeq = -1;
			normal = 0;
			restore = 0;
			resend = 0;
			payload = null;
			fnum = 0;
			silence = true;
			exist = false; // set exist to false, this packet is invisible for
							// outside
			hasRestored = false;

			// The set is copied and emptied first because removeRSData removes the sequence from
			// the rs set of every slot it covers, which can include this one. Changing the TreeSet
			// while iterating it would throw ConcurrentModificationException.
			Object[] rss = rs.toArray();
			rs.clear();
			for (int i = 0; i < rss.length; i++) {
				int rsSeq = (int) rss[i];
				int rsPacketsIndex = findRSIndex(rsSeq);
				RSData rsData = rsPackets[rsPacketsIndex];
				// Frees the parity only while its table slot still holds this sequence, so a newer
				// parity sharing the index is left alone.
				if (rsData != null && rsData.rsSeq == rsSeq) {
					removeRSData(rsData);
				}
			}
		}
	}

	/**
	 * One parity frame; voiceList holds the data sequences it covers, filled by onRSData.
	 */
	private class RSData {
		private int rsSeq = -1;
		private VoiceFrame rsVoice = null;
		private LinkedList<Integer> voiceList = new LinkedList<Integer>(); // referred
																			// packet

		public void clear() {
			rsSeq = -1;
			if(rsVoice != null) {
				rsVoice.payload = null;
				rsVoice = null;
			}
			voiceList.clear();
		}
	}
	
	/**
	 * Scratch data for one checkRSData run: entry i describes group position i. lossIndices and
	 * restoreSeqs list the missing positions in order, and their count equals rsNum whenever
	 * decoding is attempted.
	 */
	private class RestoreInfo
	{
		int[] referredIndices = new int[MAX_PACK_NUM];
		boolean[] isRecv = new boolean[MAX_PACK_NUM];
		int[] lossIndices = new int[MAX_PACK_NUM];
		int[] restoreSeqs = new int[MAX_PACK_NUM];
		int recvNum;
		int rsNum;
	}

	/**
	 * Pops every slot, so the statistics count them and any parity linked to them is freed, then
	 * returns the ring to its uninitialized state. The next normal frame becomes the new head;
	 * mLossDist, the rate baselines and mLastPlayFrameSeq are kept.
	 */
	public void reset() {
		if (!initHead) {
			Log.d("yy-audiorsrecv", "RSRecv no need to reset");
			return;
		}

		while (popHead()) {
			Log.d("yy-audiorsrecv", "reset,popHead");
		}

		head = 0;
		size = 0;
		startSeq = 0;
		initHead = false;

		lossPackets = 0;
		totalPackets = 0;
		linkRecvPackets = 0;
		restorePackets = 0;
		resendPackets = 0;
		Log.i("yy-audiorsrecv", "rs recv has been reset");
	}

	public int getLossPackets(){
		return lossPackets;
	}

	public int getTotalPackets(){
		return totalPackets;
	}

	public int getLinkRecvPackets(){
		return linkRecvPackets;
	}

	public int getRestorePackets(){
		return restorePackets;
	}

	public int getResendPackets(){
		return resendPackets;
	}

	/**
	 * Counts the head slot as it is popped. A present frame counts once, as normal, restored or
	 * resent in that order of priority; an empty slot counts as lost.
	 */
	private void calculateStat() {
		++totalPackets;
		// statics
		if (packets[head] != null && packets[head].exist == true) {// Exist is
																	// used for
																	// packets
																	// has
																	// content
			if (packets[head].normal > 0) {
				++linkRecvPackets;
			} else if (packets[head].restore > 0) {
				++restorePackets;
			} else if (packets[head].resend > 0) {
				++resendPackets;
			}
		}
		else {
			++lossPackets;
		}

		// Only a normal arrival ends a loss run. For example, popping normal, lost, restored,
		// normal records one run of 2 in mLossDist[1].
		if (packets[head] != null && packets[head].normal != 0) {
			if (mContinueLossNum > 0) {
				if (mContinueLossNum > MAX_CONTINOU_LOSS)
					mContinueLossNum = MAX_CONTINOU_LOSS;
				mLossDist[mContinueLossNum - 1]++;

			}
			mLastLoss = false;
			mContinueLossNum = 0;
		} else {
			if (mLastLoss == false) {
				mLastLoss = true;
			}
			mContinueLossNum++;
		}
	}

	/**
	 * Counts lossNum slots skipped without ever being stored as losses that extend the current
	 * run.
	 */
	private void calculateStat2(int lossNum) {
		totalPackets += lossNum;
		lossPackets += lossNum;
		if (mLastLoss == false) {
			mLastLoss = true;
		}
		mContinueLossNum += lossNum;
	}
	
	public int[] getLossDist() {
		return mLossDist;
	}

	public void onPeerRSStat(AudioRSP2pStat qos) {
		mAvgPeerStat.push(qos);
	}

	/**
	 * Average of the pushed peer playLossRate values, truncated to int, or 0 when average() gives
	 * null.
	 */
	public int getPeerLinkLossRate() {
		AudioRSP2pStat avg = mAvgPeerStat.average();
		return (avg != null) ? (int) avg.playLossRate : 0;
	}

	/**
	 * Returns percentages over the interval since the previous call. For example, deltaTotal 200,
	 * deltaLoss 4, deltaRestore 10 and deltaResend 6 give playLossRate 2, linkLossRate 10 (20 of
	 * 200), restoreRate 50 and resendRate 30.
	 */
	public AudioRSP2pStat updateRestoreStat() {
		int total = totalPackets;
		int loss = lossPackets;
		int restore = restorePackets;
		int resend = resendPackets;
		int deltaTotal = total - preTotalCount;
		int deltaLoss = loss - preLossCount;
		AudioRSP2pStat stat = null;
		// A negative delta, as after reset, or more than 1000 slots since the last call only
		// re-baselines the counters and returns null.
		if (deltaTotal < 0 || deltaTotal > 1000) {
			preTotalCount = total;
			preLossCount = loss;
			preRestoreCount = restore;
			preResendCount = resend;
			Log.d("yy-audiorsrecv", "reset preTotal");
		} else {
			stat = new AudioRSP2pStat();
			if (deltaTotal != 0)
				playLossRate = deltaLoss * 100f / deltaTotal;
			else
				playLossRate = 0;
			int deltaRestore = restore - preRestoreCount;
			int deltaResend = resend - preResendCount;
			// Link loss counts every slot that did not arrive as a normal frame, whether or not it
			// was later recovered.
			int delatLinkLoss = deltaLoss + deltaRestore + deltaResend;
			if (deltaTotal != 0)
				linkLossRate = delatLinkLoss * 100f / deltaTotal;
			else
				linkLossRate = 0;
			if (delatLinkLoss != 0) {
				restoreRate = deltaRestore * 100f / delatLinkLoss;
				resendRate = deltaResend * 100f / delatLinkLoss;
			} else {
				restoreRate = 0;
				resendRate = 0;
			}
			preTotalCount = total;
			preLossCount = loss;
			preRestoreCount = restore;
			preResendCount = resend;
			stat.linkLossRate = linkLossRate;
			stat.playLossRate = playLossRate;
			stat.resendRate = resendRate;
			stat.restoreRate = restoreRate;
		}
		return stat;
	}

	/**
	 * Adding 0x80000000 flips bit 31 and the mask then drops it, so the result is seq with bit 31
	 * cleared. For example, a difference of -2 becomes 0x7FFFFFFE.
	 */
	private int loopBack(int seq) {
		return (seq + 0x80000000) & SEQ_ROLL_BACK_NUM;
	}

	private int next(int idx) {
		return (idx + 1 == MAX_CACHED_DATA) ? 0 : idx + 1;
	}

	private boolean isEmpty() {
		return size <= 0;
	}

	private void showStat() {
		Log.d("yy-audiorsrecv",
				"static:total=" + totalPackets + ",normal=" + linkRecvPackets
						+ ",loss=" + lossPackets + ",restored=" + restorePackets
						+ ",resend=" + resendPackets);
	}

	/**
	 * Counts the head slot and logs every 100th pop, then clears the slot, freeing parity that
	 * covered it. The window then moves forward one slot and two sequence units. Returns false and
	 * changes nothing when the ring is empty.
	 */
	private boolean popHead() {
		if (isEmpty()) {
			return false;
		}
		this.calculateStat();
		showCount++;
		if (showCount % 100 == 0) {
			this.showStat();
		}

		/** 直接将数据剔除删除 **/
		if (packets[head] != null) {
			packets[head].clear();
		}

		head = next(head);
		startSeq = loopBack(startSeq + 2);
		--size;
		return true;
	}

	/**
	 * The resend test comes first, so a frame flagged both resent and restored counts as resent.
	 */
	private void markRecvPacket(VoiceFrame data, PacketData packetData) {
		if (VoiceFrame.isResend(data)) {
			packetData.resend += 1;
		} else if (data.isRestore) {
			packetData.restore += 1;
		} else {
			packetData.normal += 1;
		}
	}

	/**
	 * Places the first frame at slot (seq/2) mod 400, made non-negative; for example, seq 1002
	 * goes to slot 101. Every later slot follows from its distance to startSeq.
	 */
	private int recvFirstPacket(int seq) {
		int idx = (seq / 2) % MAX_CACHED_DATA;
		if (idx < 0)
			idx += MAX_CACHED_DATA;
		head = idx;
		startSeq = seq;

		++size;
		Log.d("yy-audiorsrecv", "first packet,seq=" + seq + ",head="
				+ head + ",size=" + size);
		return idx;
	}

	/**
	 * Returns the slot for a normal frame, sliding the window forward when the frame lies past its
	 * end. Returns -1 when the frame is too far behind.
	 */
	private int findInQueue(int seq) {
		if (!initHead) {
			int ret = recvFirstPacket(seq);
			initHead = true; // must, don't forget
			return ret;
		} else {
			int distance = (loopBack(seq - startSeq)) / 2;
			if (loopBack(seq - startSeq) >= MAX_SMALLER_PACKET1) { //丢弃很久之前的包
				return -1;
			} else if (distance >= MAX_CACHED_DATA) {
				int gap = distance + 1 - MAX_CACHED_DATA;
				int mark = gap;
				for (int i = 0; i < gap; ++i) {
					if (!popHead()) {
						mark = i;
						break;
					}
				}
				
				// If the ring empties before gap pops, the rest of the skipped slots count as
				// losses. For example, distance 450 with 10 slots held gives mark 10 and 40
				// losses; counts of 2000 or more are only logged.
				if (mark != gap) {
					int realSubSeqDis = distance - MAX_CACHED_DATA - mark;
					if (realSubSeqDis < 2000) {
						calculateStat2(realSubSeqDis);
					} else {
						Log.d("yy-audiorsrecv", "mark != gap-MAX_CACHED_DATA,distance=" + realSubSeqDis);					
					}
				}
				
				// Re-anchors startSeq 798 units before the frame, so it lands 399 slots past head
				// even when the ring emptied early.
				distance = MAX_CACHED_DATA - 1;
				startSeq = loopBack(seq - (MAX_CACHED_DATA * 2) + 2);
			}

			int idx = (head + distance) % MAX_CACHED_DATA;
			int filledLength = distance + 1;
			// size grows to the furthest slot written, so any gap before that slot is counted as
			// lost when popped.
			if (filledLength > this.size) {
				this.size = filledLength;
			}
			return idx;
		}
	}

	/**
	 * Read-only slot lookup used for parity references. Unlike findInQueue, it never moves the
	 * window, and it also returns -1 for frames behind startSeq because their masked distance is
	 * huge.
	 */
	private int checkInQueue(int seq) {
		if (!initHead) {
			Log.d("yy-audiorsrecv", "checkInQueue:head not init");
			return -1;
		} else {
			int distance = loopBack(seq - startSeq) / 2;
			if (distance >= MAX_CACHED_DATA) {
				Log.d("yy-audiorsrecv", "checkInQueue:gap>=400,startSeq=" + startSeq + ",seq=" + seq);
				return -1;
			}

			int idx = (head + distance) % MAX_CACHED_DATA;
			return idx;
		}
	}

	/**
	 * Returns false for duplicates and for every parity frame, and true otherwise, including for
	 * normal frames it discards.
	 */
	public boolean onRecvPacket(final VoiceFrame recvVoice) {
		boolean isRs = recvVoice.isRs;
		
		long now = SystemClock.uptimeMillis();
		if (mLastCheckTimeStamp == -1) {
			mLastCheckTimeStamp = now;
		} else {
			// Expiry runs only when a packet arrives, and only after more than 500 ms since the
			// last run.
			if (mLastCheckTimeStamp + CLEAR_CACHED_DATA_INTERVAL < now) {
				onTimeOut();
				mLastCheckTimeStamp = now;
			}
		}

		if(!isRs) {
			if (recvVoice.seq < mLastPlayFrameSeq) {
				Log.d("yy-audiorsrecv", "recvNormal,too old,seq=" + recvVoice.seq);
				return true;
			}

			// normal packet
			int idx = findInQueue(recvVoice.seq);
			if (idx == -1) {
				// too out of date, discard
				Log.i("yy-audiorsrecv", "findInQueue,idx=-1, seq=" + recvVoice.seq);
				return true;
			}

			if (null == packets[idx])
				packets[idx] = new PacketData();
			
			// The slot already holds this exact sequence, so the frame is a duplicate.
			if(packets[idx].exist && packets[idx].voiceSeq == recvVoice.seq) {
				if(VoiceFrame.isResend(recvVoice)) {//已经存在
					Log.i("yy-audiorsrecv", "exist,resend,seq=" + recvVoice.seq);
				}
				return false;
			}
			
			// The slot holds a frame from an earlier lap of the ring; clearing it also frees the
			// parity linked to that frame.
			if(packets[idx].exist && packets[idx].voiceSeq != recvVoice.seq) {//exist and invalid, clear it!
				Log.i("yy-audiorsrecv", "idx=" + idx + ",need to clear,oldSeq=" + packets[idx].voiceSeq +",newSeq=" + recvVoice.seq);
				packets[idx].clear();
			}

			markRecvPacket(recvVoice, packets[idx]);
			packets[idx].exist = true;
			
			int payloadLength = recvVoice.payload.length;
			// The stored payload is a fresh copy, separate from the received frame's array.
			packets[idx].payload = new byte[payloadLength];
			System.arraycopy(recvVoice.payload, 0, packets[idx].payload, 0, payloadLength);
			packets[idx].fnum = (byte) recvVoice.fnum;
			packets[idx].silence = recvVoice.silence;
			packets[idx].voiceSeq = recvVoice.seq;//Saving voiceSeq

			// Only frames not flagged isRestore re-check the parity that covers them.
			if (recvVoice.isRestore) {
			} else {
				checkNormalData(idx);
			}
		}else{//校验包
			// The parity frame's timestamp carries the sequence of the first data frame it covers.
			int refStartSeq = recvVoice.timestamp;
			int refVideoIndex = checkInQueue(refStartSeq);
			// That first frame is held and already marked hasRestored, so its group is complete
			// and this parity is not needed.
			if(refVideoIndex != -1
					&& packets[refVideoIndex] != null
					&& packets[refVideoIndex].payload != null
					&& packets[refVideoIndex].voiceSeq == refStartSeq
					&& packets[refVideoIndex].hasRestored){//注意此判断
				return false;
			}
			RSManager.RSInfo rsInfo = RSManager.unmarFrameSeq(recvVoice.fidx);
			int rsPacketsIdx = findRSIndex(rsInfo.rsSeq);
			RSData rsData = rsPackets[rsPacketsIdx];
			if (rsData == null) {
				rsData = new RSData();
				rsPackets[rsPacketsIdx] = rsData;//register/new a rs data
			} else {
				// A table slot still in use (rsSeq not -1) is freed and unlinked from its data
				// slots before reuse, even when the same rsSeq arrives again.
				if (rsData.rsSeq != -1) {
					Log.i("yy-audiorsrecv", "rs seat is not enough org seq "
							+ rsData.rsSeq + ", new seq " + (int) rsInfo.rsSeq);
					removeRSData(rsData);
				}
			}
			rsPackets[rsPacketsIdx].rsSeq = rsInfo.rsSeq;
			rsPackets[rsPacketsIdx].rsVoice = recvVoice;
			onRSData(rsPackets[rsPacketsIdx], rsInfo);
			return false;
		}

		return true;
	}
	
	/**
	 * Maps rsSeq to a non-negative table index; for example, rsSeq -3 gives -3 % 400 = -3, then
	 * 397.
	 */
	private int findRSIndex(int rsSeq) {
		int rsPacketsIndex = rsSeq % MAX_CACHED_DATA;
		if (rsPacketsIndex < 0)
			rsPacketsIndex += MAX_CACHED_DATA;
		return rsPacketsIndex;
	}
	
	private void onRSData(RSData rsData, RSManager.RSInfo rsInfo) {
		if (rsData.rsVoice == null)
			return;

		int packNum = RSManager.calcPackNum(rsInfo.rsJavaType);
		// Rejects groups the fixed six-row buffers cannot hold.
		if (packNum <= 0 || packNum > MAX_PACK_NUM) {
			Log.e("yy-audiorsrecv", "onRSData,invalid packNum=" + packNum);
			return;
		}
		int startSeq = rsData.rsVoice.timestamp;//first referred packet seq
		// Covers packNum sequences 2 apart from the timestamp; for example, timestamp 500 with
		// packNum 3 gives 500, 502, 504. After a sign overflow the sequence restarts at 20000, the
		// value below which onTimeOut only updates its threshold.
		for (int i = 0; i < packNum; ++i) {
			int voiceSeq = startSeq;
			startSeq += 2;
			if(startSeq < 0) startSeq = 20000;
			rsData.voiceList.add(voiceSeq);
		}

		checkRSData(rsData, false, null);
	}
	
	/**
	 * Runs one group check with the first parity in this slot's rs set that still exists, passing
	 * the whole set as the group's parity list. Entries whose parity was already freed are logged
	 * and skipped.
	 */
	private void checkNormalData(int idx) {
		if (packets[idx].rs.isEmpty()) {
			return;
		}

		Object[] rss = packets[idx].rs.toArray();
		for (int i = 0; i < rss.length; ++i) {
			int rsSeq = (int) rss[i];
			int rsPacketsIndex = findRSIndex(rsSeq);//convert to index from rsSeq
			RSData rsData = rsPackets[rsPacketsIndex];
			if(rsData != null && rsData.rsSeq == rsSeq) {
				checkRSData(rsData, true, rss);
				return;
			}
			Log.e("yy-audiorsrecv", "check normal data seq " + packets[idx].voiceSeq + ",rs has been removed " + rsSeq);
		}
	}
	
	/**
	 * Classifies every covered frame as received or lost, then frees the parity, decodes, or links
	 * the parity to the covered slots to wait. isNormalCheck is true when a data frame triggered
	 * the check, in which case rss is that slot's parity list.
	 */
	private void checkRSData(RSData rsData, boolean isNormalCheck, Object[] rss) {
		int referredNum = 0;
		int recvPacketsNum = 0;
		int lossNum = 0;
		int refStartIndex = -1;

		RestoreInfo restoreInfo = new RestoreInfo();
		TreeSet<Integer> rsTreeSet = null;

		Iterator<Integer> iterator = rsData.voiceList.iterator();
		while (iterator.hasNext()) {
			int voiceSeq = iterator.next();
			int referredIndex = checkInQueue(voiceSeq);
			// A covered frame lies outside the window, so the check gives up without linking this
			// parity anywhere.
			if (referredIndex == -1) {
				Log.d("yy-audiorsrecv", "packet " + voiceSeq
						+ " is over queue but rspacket "
						+ (rsData.rsVoice.fidx & 0xFFFF) + " refers ");
				return;
			}

			++referredNum;
			restoreInfo.referredIndices[referredNum - 1] = referredIndex;
			if (referredNum == 1) {
				refStartIndex = referredIndex;
			}

			if (packets[referredIndex] == null) {
				packets[referredIndex] = new PacketData();
			}

			// A newly arrived parity joins the rs set of the first covered slot that already has
			// one. That set then gathers all parity for the group and becomes rsSeqs below.
			if (!isNormalCheck) {
				if (rsTreeSet == null && !packets[referredIndex].rs.isEmpty()) {
					rsTreeSet = packets[referredIndex].rs;
					rsTreeSet.add(rsData.rsSeq);
				}
			}
			
			// Counts as received only if the slot holds exactly this sequence; a slot from another
			// lap counts as lost.
			if(packets[referredIndex].exist && packets[referredIndex].voiceSeq == voiceSeq){
				restoreInfo.isRecv[referredNum - 1] = true;
				++recvPacketsNum;
				if(packets[referredIndex].payload == null){
					Log.i("yy-audiorsrecv", "packet " + voiceSeq +" is removed but rs "
									+ (rsData.rsVoice.fidx & 0xFFFF) + " refers ");
					return;
				}
			}else{
				restoreInfo.isRecv[referredNum - 1] = false;
				restoreInfo.lossIndices[lossNum] =  referredNum - 1;
				restoreInfo.restoreSeqs[lossNum] = voiceSeq;
				++lossNum;
			}
		}
		
		Object[] rsSeqs;
		if (isNormalCheck) {
			rsSeqs = rss;
		} else {
			if (rsTreeSet == null) {
				rsTreeSet = new TreeSet<Integer>();
				rsTreeSet.add(rsData.rsSeq);
			}
			rsSeqs = rsTreeSet.toArray();
		}

		int packNum = rsData.voiceList.size();
		// Every covered frame is present, so the parity is not needed: the first frame is marked
		// hasRestored and every parity in rsSeqs is freed.
		if (recvPacketsNum == packNum) {
			if (refStartIndex != -1) {
				// No lose packet
				if (packets[refStartIndex] != null) {
					packets[refStartIndex].hasRestored = true; // must!!
				}
			}
			
			if(rsSeqs.length != 0) {//must
				removeAllRSData(rsSeqs);
			}
		} else if (rsSeqs.length + recvPacketsNum == packNum) {
			AudioRSOverhead rsHead = makeAudioRSOverhead(rsData, packNum);
			restoreInfo.recvNum = recvPacketsNum;
			restoreInfo.rsNum = rsSeqs.length;
			boolean ret = restorePackets(restoreInfo, rsSeqs, rsHead);
			if (ret) {
				if (refStartIndex != -1) {
					if (packets[refStartIndex] != null) {
						packets[refStartIndex].hasRestored = true;
					}
				}
			} else {
				Log.i("yy-audiorsrecv", "restorePackets fail");
			}

			if(rsSeqs.length != 0) {
				removeAllRSData(rsSeqs);
			}
		} else {
		 // not enough for check or not enough rs to restore the packets
			if(!isNormalCheck) { // add new rs
				// Otherwise, for example 2 of 4 received with 1 parity, a new parity is linked
				// into every covered slot, so a later data frame retries the check through
				// checkNormalData.
				for (int i = 0; i < packNum; ++i) {
					int referredIndex = restoreInfo.referredIndices[i];
					packets[referredIndex].rs.add(rsData.rsSeq);
				}
			}
		}
	}
	
	/**
	 * Parses the parity header for packNum frames and adds the start sequence, the type from bits
	 * 16 to 23 of fidx, the sender uid and the codec.
	 */
	private AudioRSOverhead makeAudioRSOverhead(RSData rsData, int packNum)
	{
		AudioRSOverhead rsHead = new AudioRSOverhead();
		rsHead.readFromBytes(rsData.rsVoice.payload, packNum);
		rsHead.setStartSeq(rsData.rsVoice.seq);//from voiceSeq
		rsHead.setRsJavaType((rsData.rsVoice.fidx >> 16) & 0xFF);
		rsHead.setUid(rsData.rsVoice.fromUid);
		
		rsHead.setCodecType((short)rsData.rsVoice.codecType);
		return rsHead;
	}
	
	/**
	 * Copies the raw form of each received frame, in group order, into dec_buffer rows
	 * 0..recvNum-1 and pads each row to length with 0xFF. Fails if a frame is missing, is too
	 * long, or the count differs from recvNum.
	 */
	private boolean procRecvPack(RestoreInfo restore, int packetNum, int length) {
		int recvIdx = 0, packetIdx = 0;
		
		int[] pad = new int[MAX_PACK_NUM];
		int[] payload = new int[MAX_PACK_NUM];
		
		for (; packetIdx < packetNum; ++packetIdx) {
			if (!restore.isRecv[packetIdx]) {
				continue;
			}
			int idx = restore.referredIndices[packetIdx];
			if (packets[idx].payload == null || packets[idx].voiceSeq == -1) {
				Log.e("yy-audiorsrecv", "RSGen:restorePackets,recv payload exception");
				return false;
			}
			byte[] rsRaw = AudioRSGenerator.toRSRaw(packets[idx].fnum, packets[idx].payload, packets[idx].payload.length, null, 0, packets[idx].silence);
			if (recvIdx >= dec_buffer.length || rsRaw == null || rsRaw.length > dec_buffer[recvIdx].length) {
				Log.e("yy-audiorsrecv", "RSGen:restorePackets,recv payload exceeds buffer");
				return false;
			}
			
			System.arraycopy(rsRaw, 0, dec_buffer[recvIdx], 0, rsRaw.length);
			
			payload[recvIdx] = rsRaw.length;
			pad[recvIdx] = length - payload[recvIdx];
			++recvIdx;
		}

		if (recvIdx != restore.recvNum) {
			Log.i("yy-audiorsrecv", "procRecvPack,error");
			return false;
		}
		
		for (int i = 0; i < recvIdx; ++i) {
			for (int j = 0; j < pad[i]; ++j) {
				dec_buffer[i][payload[i] + j] = (byte)0xFF;
			}
		}
		
		return true;
	}

	/**
	 * Fills the rows right after the received ones with 0xFF; they stand for the extra positions
	 * that RSManager.check reports.
	 */
	private boolean fillDecBuffer(int recvNum, int padNum, int length) {
		for (int i = 0; i < padNum; ++i) {
			Arrays.fill(dec_buffer[i+recvNum], 0, length, (byte)0xFF);
		}
		
		return true;
	}

	private void clearBitMapBuffer() {
		for (int i = 0; i < 4; ++i) {
			decBitMap[i] = 0;
			Arrays.fill(decSubBitMap[i], (short)0);
		}
	}
	
	/**
	 * Copies decodeLength bytes after each parity header into rows from decOffset on, checking
	 * every header value first. Records each parity's index from the top byte of fidx in
	 * rsIndices, and builds its bitmap when the header has the extra bit.
	 */
	private boolean procRSPacket(int voicePackNum, int decOffset,
			Object[] rss, int[] rsIndices) {
		clearBitMapBuffer();
		for (int i = 0; i < rss.length; ++i) {
			int rsSeq = (int) rss[i];
			int rsPacketsIndex = findRSIndex(rsSeq);
			RSData rsData = rsPackets[rsPacketsIndex];
			if (rsData == null || rsData.rsSeq != rsSeq) {
				Log.e("yy-audiorsrecv", "RSGen:restorePackets,rss exception");
				return false;
			}
			AudioRSOverhead rshead = new AudioRSOverhead();
			rshead.readFromBytes(rsData.rsVoice.payload, voicePackNum);
			if (i + decOffset < 0 || i + decOffset >= dec_buffer.length
					|| rshead.headSize < 0 || rshead.decodeLength < 0
					|| rshead.decodeLength > dec_buffer[i + decOffset].length
					|| rshead.headSize + rshead.decodeLength > rsData.rsVoice.payload.length) {
				Log.e("yy-audiorsrecv", "RSGen:restorePackets,rs header out of range");
				return false;
			}
			
			System.arraycopy(rsData.rsVoice.payload, rshead.headSize, dec_buffer[i + decOffset], 0, rshead.decodeLength);//注意加上预留长度
			
			int rsIdx = (rsData.rsVoice.fidx >> 24) & 0xFF;
			if (rsIdx >= decBitMap.length) {
				Log.e("yy-audiorsrecv", "RSGen:restorePackets,rs index out of range " + rsIdx);
				return false;
			}
			rsIndices[i] = rsIdx;

			if (rshead.isTakeExBit()) {
				decBitMap[rsIdx] = rshead
						.bitMapPostProcess(decSubBitMap[rsIdx]);
			}
		}
		return true;
	}
	
	/**
	 * Lists decoder positions in dec_buffer row order: received group positions, then padding
	 * positions from packNum, then parity index plus packNum plus padNum. For example, packNum 4,
	 * padNum 2, received 0, 2, 3 and one parity with index 0 give 0, 2, 3, 4, 5, 6.
	 */
	private int[] initPos(RestoreInfo restore, int packNum, int padNum, int[] rsIndices) {
		int[] pos = new int[packNum + padNum];
		int posIdx = 0;
		for (int i = 0; i < packNum; i++) {
			if (restore.isRecv[i]) {
				pos[posIdx++] = i;
			}
		}

		for (int i = 0; i < padNum; i++) {
			pos[posIdx++] = (i + packNum);
		}
		
		for (int i = 0; i < restore.rsNum; i++) {
			pos[posIdx++] = rsIndices[i] + packNum + padNum;
		}
		
		return pos;
	}
	
	/**
	 * Decodes one group: lays out received, padding and parity rows in dec_buffer, pushes them to
	 * rsMgr, decodes, and sends each recovered frame to the player.
	 */
	private boolean restorePackets(RestoreInfo rstInfo, Object[] rss, AudioRSOverhead rsHead) {
		int packNum = rsHead.packNum;
		int rsNum = rstInfo.rsNum;
		int decodeLength = rsHead.decodeLength;
		if (packNum <= 0 || packNum > MAX_PACK_NUM || rsNum < 0 || rsNum > packNum) {
			Log.e("yy-audiorsrecv", "invalid packNum=" + packNum + ",rsNum=" + rsNum);
			return false;
		}
		if (decodeLength < 0 || decodeLength > MAX_PACK_SIZE) {
			Log.e("yy-audiorsrecv", "invalid decodeLength=" + decodeLength);
			return false;
		}
		// The decoder takes the length in 16-bit units (decodeLength / 2), so an odd length is
		// rejected.
		if (decodeLength % 2 != 0) {
			Log.e("yy-audiorsrecv", "decodeLength%2 != 0");
			return false;
		}
		//set packets which received successfully
		boolean ret = procRecvPack(rstInfo, packNum, decodeLength);
		if (!ret) {
			Log.i("yy-audiorsrecv", "RSRecv: procRecvPack error");
			return false;
		}
		
		//calculate the unavailable packets (for shorter packets)
		int padNum = RSManager.check(packNum, rsHead.rsJavaType);
		if (padNum == -1) {
			Log.i("yy-audiorsrecv", "RSRecv,check error");
			return false;
		}
		// Because recvNum plus rsNum equals packNum, rows 0..decodeNum-1 then hold the received,
		// padding and parity rows in that order.
		if (padNum < 0 || packNum + padNum > dec_buffer.length
				|| rstInfo.recvNum + padNum + rss.length > dec_buffer.length) {
			Log.i("yy-audiorsrecv", "RSRecv,too many packets to decode");
			return false;
		}
		if (padNum != 0) {
			fillDecBuffer(rstInfo.recvNum, padNum, decodeLength);
		}
		
		int[] rsIndices = new int[rss.length];
		ret = procRSPacket(packNum, rstInfo.recvNum+padNum, rss, rsIndices);
		if (!ret) {
			Log.e("yy-audiorsrecv", "RSRecv,procRSPacket error");
			return false;
		}

		int[] pos = initPos(rstInfo, packNum, padNum, rsIndices);

		//push to restore
		int rsJniType = RSManager.rsCodeJava2JniMap(rsHead.rsJavaType);
		int decodeNum = packNum + padNum;
		// The first push1 rows are received and padding rows; the last rsNum rows are parity,
		// which may also carry a bitmap.
		int push1 = decodeNum - rsNum;
		for (int i = 0; i < push1; ++i) {
			rsMgr.pushRecvPacket(dec_buffer[i], decodeLength, i, decodeNum);
		}

		int rsIdx = 0;
		for (int i = push1; i < decodeNum; ++i) {
			rsMgr.pushRecvPacket(dec_buffer[i], decodeLength, i, decodeNum);

			int bitMapIdx = rsIndices[rsIdx];
			if (decBitMap[bitMapIdx] != 0){
				rsMgr.pushRSBitMap(i, decBitMap[bitMapIdx], decSubBitMap[bitMapIdx]);
			}
			++rsIdx;
		}
		// (packNum+padNum)times copy ((packNum+padNum)*(decodeLength))
		rsMgr.decodePacket(rsJniType, decodeNum,
				decodeLength / 2, pos, rstInfo.lossIndices, decoded_buffer);

		
		//calculate payload size
		int[] restorePayload = new int[rsNum];
		// Each recovered payload is decodeLength minus the padding the header records for that
		// frame's position.
		for (int i = 0; i < rsNum; ++i) {
			restorePayload[i] = decodeLength - rsHead.padLength[rstInfo.lossIndices[i]];
		}
		
		// Recovered frames go straight to the player with their original sequence and are not
		// stored in the ring. An invalid frame returns false, after any earlier frames were
		// already handed over.
		for (int i = 0; i < rsNum; ++i) {
			int idx = rstInfo.lossIndices[i];
			int seq = rstInfo.restoreSeqs[i];

			VoiceFrame rstVoice = AudioRSGenerator.parseFromRSRaw(decoded_buffer[idx], restorePayload[i], rsHead.mUid,
					seq, rsHead.codecType);
			if(rstVoice == null) {
				Log.i("yy-audiorsrecv","restored,rstVoice == null");
				return false;
			}
			if(!rstVoice.validate()) {
				Log.i("yy-audiorsrecv","restored,rstVoice.validate=false");
				return false;
			}
			mPlayer.putData(rstVoice);
		}
		
		return true;
	}


	/**
	 * Frees each listed parity only while its table slot still holds that sequence.
	 */
	private void removeAllRSData(Object[] rss) {
		if (rss == null) {
			return;
		}

		for (int i = 0; i < rss.length; i++) {
			int rsSeq = (int) rss[i];
			int rsPacketsIndex = findRSIndex(rsSeq);
			RSData removeRS = rsPackets[rsPacketsIndex];
			if (removeRS != null && removeRS.rsSeq == rsSeq) {//validate
				removeRSData(removeRS);
			}
		}
	}

	/**
	 * Unlinks the parity from every covered slot still in the window, then clears it, which marks
	 * the table slot free with rsSeq -1.
	 */
	private void removeRSData(RSData rsData) {
		// remove rs in packets
		Iterator<Integer> iterator = rsData.voiceList.iterator();
		while (iterator.hasNext()) {
			int voiceSeq = iterator.next();
			int referredIndex = checkInQueue(voiceSeq);
			if (referredIndex == -1) {//must, maybe the referred data has been dequeue already
				continue;
			}
			if (packets[referredIndex] != null
					&& !packets[referredIndex].rs.isEmpty()) {//must!!!
				packets[referredIndex].rs.remove(rsData.rsSeq);//from rs treeset
			}
		}

		rsData.clear();
	}
	
	/**
	 * Sets the threshold to the player's sequence minus 8. It then scans at most 400 slots from
	 * head, popping through each stored frame older than the threshold and restarting at the new
	 * head, until it meets a frame at or past the threshold. Below 20000, only the threshold
	 * changes.
	 */
	private void onTimeOut() {
		//Do not handle frame_seq - 8 
		mLastPlayFrameSeq = mPlayer.getCurPlaySeq() - MAX_FEC_FRAMES_GAP;
		if (mLastPlayFrameSeq < 20000) {
			return;
		}
		
		int i = 0;
		//All packets before mLastPlayFrameSeq shoud be discarded.
		int pos = head;
		while (i < MAX_CACHED_DATA) {
			if (isEmpty()) {
				break;
			}
			if (packets[pos] == null) {
				pos = next(pos);
				++i;
				continue;
			}
			// Empty slots are not popped on their own; they go only when an older frame further on
			// is popped past them.
			if ((packets[pos].exist == false) || (packets[pos].voiceSeq == -1)) { //Contiguous packets
				pos = next(pos);
				++i;
				continue;
			}
			if (packets[pos].voiceSeq >= mLastPlayFrameSeq) {
				break;
			}
			if (packets[pos].voiceSeq < mLastPlayFrameSeq) { //data before mLastPlayFrameSeq should be remove.
				while (head != pos) {
					// Popping toward pos stops early once startSeq reaches the threshold.
					if (startSeq >= mLastPlayFrameSeq) {
						break;
					}
					if (!popHead()) {
						break;
					}
				}
				// popHead pos
				if (!popHead()) {
					break;
				}
				pos = head;
			}
			++i;
		}
	}
}
