/*
 * Tracks incoming voice frames in a ring of slots indexed by 8 kHz sample position, counting
 * arrivals per slot by kind and feeding gaps between normal frames into a loss distribution as
 * slots leave the window. linkIn places each frame through put, evicting the oldest slots through
 * get when the frame lands beyond the array, then drains until fewer than linkDelaySize slots
 * remain. addFrame stamps timing on a slot already placed and does nothing until linkIn has set
 * origin; calculateJitter reads those stamps. head, size and origin move together, so slot head
 * always holds position origin.
 */
package com.lorlator.mobile.mediasdk;

import android.os.SystemClock;

import com.lorlator.mobile.util.Log;

public class CalcuMediaLinkLoss {
	/**
	 * One slot per position; missing stays 1 until any frame lands in it, and jitter is -1 while
	 * no sample exists.
	 */
	private class LinkPacket {
		int normal;
		int fec;
		int resend;
		int missing;
		int rst;
		int unpack;
		
		int seq = -1;
		int recvtime,sendtime;
		int jitter = -1;
		boolean calculated = false;
		boolean inJitter = false;
		
		LinkPacket() {
			normal = fec = resend = unpack = rst = 0;
			missing = 1;
		}
	}

	private static final int MAX_DROPOUT = 3000;
	private static final int MAX_GAP = 10;
	private static final int LINK_PUT_SUCCESS = 0;
	private static final int LINK_PUT_DISORDER = 1;
	private static final int LINK_PUT_TOO_MANY = 2;
	private static final int MIN_RECV_SMALL_SEQ_TIMES = 20;
	private static final int MIN_ROLLBACK_SEQ_GAP = 200;

	private int mPacketPeriod;
	/**
	 * Defaults apply when packetPeriod is 0; the array is twice the delay window, so a frame up to
	 * linkArraySize positions ahead fits without evicting.
	 */
	private int linkDelaySize = 125;
	private int linkArraySize = linkDelaySize * 2;
	private int head;
	private int size;
	private int origin;
	private LinkPacket[] linkFrame = null;
	private boolean initOrigin = false;
	/**
	 * Ring index of the newest slot that took a jitter sample, or -1 when there is none.
	 */
	private int jitterLast = -1;
	private static int MAX_CAL_WINDOW_SIZE = 10;
	private int recvRollBackSeqTimes = 0;
	
	private int expectLinkSeq;
	private int linkOutNormal;
	private boolean initExpect = false;
	
	private int[] lossArray = new int[7];
	private int linkInCount = 0;
	private int linkDupCount = 0;
	

	public CalcuMediaLinkLoss(int jitterWindow, int packetPeriod) {
		if (0 != packetPeriod) {
			mPacketPeriod = packetPeriod;
			// Integer division, e.g. window 500 and period 20 give 25 delay slots and an array of
			// 50.
			linkDelaySize = jitterWindow / packetPeriod;
			linkArraySize = linkDelaySize * 2;
			Log.d("yy-jitter", "window=" + jitterWindow + ",packetPeriod=" + packetPeriod + ",linkDelaySize=" + linkDelaySize);
		}
		linkFrame = new LinkPacket[linkArraySize];
		for (int i = 0; i < linkArraySize; ++i) {
			linkFrame[i] = new LinkPacket();
		}
	}
	
	/**
	 * Returns true for frames behind origin that must be dropped; the 20th consecutive frame at
	 * least 200 positions behind restarts the buffer at that frame, and any frame at or ahead of
	 * origin clears the count.
	 */
	public boolean checkDisorder(int curIdx) {
		if (!initOrigin)
			return false;
		int dlt = curIdx - origin;
		if (dlt < 0) {
			if (-dlt >= MIN_ROLLBACK_SEQ_GAP) {
				recvRollBackSeqTimes++;
				Log.i("yy-jitter", "rollBackSeq=" + 2 * curIdx + ",headSeq=" + linkFrame[head].seq + ",times=" + recvRollBackSeqTimes);
				if (recvRollBackSeqTimes == MIN_RECV_SMALL_SEQ_TIMES) {
					recvRollBackSeqTimes = 0;
					Log.i("yy-jitter", "start roll back now");
					reset();
					origin = curIdx;
					initOrigin = true;
					return false;
				} else {
					return true;
				}
			} else {
				recvRollBackSeqTimes = 0;
				return true;
			}
		} else {
			recvRollBackSeqTimes = 0;
			return false;
		}
	}

	private int put(int curIdx, VoiceFrame frame) {
		if (checkDisorder(curIdx)) {
			Log.i("yy-jitter", "disorder,curSeq=" + frame.seq + ",origin=" + origin);
			return LINK_PUT_DISORDER;
		}
		int delta = curIdx - origin;
		// An empty buffer, including one drained by get, re-anchors origin to this frame.
		if (0 == size) {
			origin = curIdx;
			initOrigin = true;
			delta = 0;
		}
		// Beyond MAX_DROPOUT the stream restarts; a smaller overshoot is left for linkIn to evict.
		if (delta >= linkArraySize) {
			if (delta > MAX_DROPOUT) {
				reset();
				origin = curIdx;
				initOrigin = true;
				delta = 0;
				Log.i("yy-jitter", "MAX_DROPOUT,initOrigin:" + origin);
			} else {
				Log.i("yy-jitter", "LINK_PUT_TOO_MANY,distance=" + delta + ",curSeq=" +  frame.seq + ",origin=" + origin);
				return LINK_PUT_TOO_MANY;
			}
		}
		// E.g. head 10, delta 45, array 50 gives slot 5.
		int pos = (head + delta) % linkArraySize;
		// A repeated seq in the same slot counts as a duplicate only for packed frames.
		if (linkFrame[pos].seq == frame.seq) {
			if (VoiceFrame.isPack(frame)) {
				linkDupCount++;
			}
		} else {
			linkFrame[pos].seq = frame.seq;
		}
		// Only the first matching kind is counted; a frame matching none still clears missing.
		if (VoiceFrame.isResend(frame)) {
			linkFrame[pos].resend++;
		} else if (VoiceFrame.isFec(frame)) {
			linkFrame[pos].fec++;
		} else if (frame.isRestore) {
			linkFrame[pos].rst++;
		} else if (VoiceFrame.isNormal(frame)) {
			linkFrame[pos].normal++;
		} else if (VoiceFrame.isUnpack(frame)) {
			linkFrame[pos].unpack++;
		}
		linkFrame[pos].missing = 0;
		
		// size grows only when the frame lands at or past the end. E.g. origin 100, size 3, curIdx
		// 105 gives size 6, while curIdx 101 leaves it at 3.
		if (origin + size <= curIdx) {
			size = delta + 1;
		}
		
		return LINK_PUT_SUCCESS;
	}
	
	public synchronized void addFrame(VoiceFrame frame, boolean inJitter) {
		if (!initOrigin) {
			Log.i("yy-jitter", "linkAdd,expection,initOrigin=false");
			return;
		}
		int pos8k = AudioProfile.getIndex(frame.seq);
		int index = (pos8k - origin + head) % linkArraySize;
		int maxindex = (head + size - 1) % linkArraySize;
		// The computed index is used only after this rejects frames outside the seqs held at head
		// and at the last slot.
		if (pos8k < origin || frame.seq < linkFrame[head].seq || frame.seq > linkFrame[maxindex].seq) {
			Log.i("yy-jitter", "linkAdd,out of delayArray,seq=" + frame.seq + ",headSeq=" + linkFrame[head].seq + ",maxSeq=" + linkFrame[maxindex].seq);
			return;
		}
		
		// A reference slot more than a full array away in positions (seq difference halved) is
		// dropped, so no sample is formed.
		if (-1 != jitterLast && (Math.abs(frame.seq - linkFrame[jitterLast].seq) / 2 >= linkArraySize)) {
			Log.i("yy-jitter", "linkAdd,expection,overflow");
			jitterLast = -1;
		}
		
		linkFrame[index].sendtime = frame.timestamp;
		linkFrame[index].recvtime = (int)SystemClock.uptimeMillis();
		linkFrame[index].jitter = -1;
		linkFrame[index].calculated = false;
		
		if (!frame.isRestore && inJitter) {
			if (jitterLast != -1) {
				// Receive gap minus send gap, e.g. received 30 apart but sent 20 apart gives 10.
				int t = Math.abs((linkFrame[index].recvtime - linkFrame[jitterLast].recvtime) - (linkFrame[index].sendtime - linkFrame[jitterLast].sendtime));
				linkFrame[index].jitter = t;
			}
			jitterLast = index;
		}
		linkFrame[index].inJitter = true;
	}
	private void compensateLastJitter(int curIdx, int lastIdx) {
		if (-1 != lastIdx && linkFrame[lastIdx].jitter != -1 && !linkFrame[lastIdx].calculated) {
			// Adds one packet period per empty position between the newer slot and the older one,
			// e.g. seqs 20 and 14 add two periods; gaps over MAX_GAP add nothing, and calculated
			// keeps this to once per slot.
			int delta = ((linkFrame[lastIdx].seq - linkFrame[curIdx].seq) / 2 - 1 + linkArraySize) % linkArraySize;
			if (delta < 0 || delta > MAX_GAP)
				delta = 0;
			linkFrame[lastIdx].jitter += mPacketPeriod * delta;
			linkFrame[lastIdx].calculated = true;
		}
	}
	/**
	 * Walks back from jitterLast through at most size slots, keeps the largest of up to 10 samples
	 * and returns 1.5 times it, e.g. 40 gives 60.
	 */
	public synchronized int calculateJitter() {
		if (jitterLast < 0) {
			return 0;
		}
		
		int i = jitterLast;
		int last = -1;
		int jitter = 0;
		int count = 0;
		int t = size;
		while (count < MAX_CAL_WINDOW_SIZE && t > 0) {
			if (linkFrame[i].inJitter) {
				if (-1 != last) {
					compensateLastJitter(i, last);
					if (jitter < linkFrame[last].jitter) {
						jitter = linkFrame[last].jitter;
					}
					if (linkFrame[last].jitter != -1)
						++count;
				}
				last = i;
			}
			i = (i - 1 + linkArraySize) % linkArraySize;
			--t;
		}
		return jitter * 3 / 2;
	}
	
	public synchronized void linkIn(VoiceFrame frame) {
		if (VoiceFrame.isPack(frame)) {
			++linkInCount;
		}
		
		int pos8khz = AudioProfile.getIndex(frame.seq);
		boolean ok = true;
		while (true) {
			int ret = put(pos8khz, frame);
			if (LINK_PUT_SUCCESS == ret) {
				ok = true;
				break;
			} else if (LINK_PUT_DISORDER == ret) {
				ok = false;
				break;
			}
			// Slots to evict so the frame fits, e.g. origin 100, array 50, position 160 gives 11;
			// put is then retried.
			int delta = pos8khz - origin - linkArraySize + 1; 
			assert(delta > 0);
			for (int i = 0; i < delta; ++i) {
				Log.i("yy-jitter", "TooMany,seq=" + linkFrame[head].seq);
				ret = get();
				if (-1 == ret) {
					Log.i("yy-jitter", "TooMany, buffer empty");
					break;
				}
			}
		}
		if (ok) {
			// Keeps the window below linkDelaySize, pushing the oldest slots through the loss
			// count.
			while (size >= linkDelaySize) {
				get();
			}
		}
	}
	
	public int[] getLinkLossArray() {
		return lossArray;
	}
		
	public int getLinkNormalCount() {
		return linkOutNormal;
	}
	
	public int getLinkInCount() {
		return linkInCount;
	}
	
	public int getLinkDupCount() {
		return linkDupCount;
	}

	/**
	 * 取出队首包并统计丢包分布，缓冲区为空时返回-1。
	 */
	public int get() {
		if (size <= 0)
			return -1;

		// Only slots with a normal frame count; expectLinkSeq is the next expected seq, 2 past the
		// last one, so e.g. seq 30 when 24 was expected is passed on as a gap.
		if (linkFrame[head].normal > 0 && linkFrame[head].normal > 0) {
			int currentSeq = linkFrame[head].seq;

			if (initExpect) {
				++linkOutNormal;
				if (currentSeq > expectLinkSeq) {
					CalcuLossDistr.calcuLossDistr(currentSeq, expectLinkSeq, lossArray);
				}
				expectLinkSeq = currentSeq + 2;
			} else {
				initExpect = true;
				expectLinkSeq = currentSeq + 2;
			}
		}

		// origin advances with head so that slot head still holds position origin.
		resetPacket(head);
		++origin;
		head = (head + 1) % linkArraySize;
		--size;

		return 0;
	}
	
	public void resetPacket(int index) {
		linkFrame[index].fec = 0;
		linkFrame[index].rst = 0;
		linkFrame[index].missing = 1;
		linkFrame[index].normal = 0;
		linkFrame[index].resend = 0;
		linkFrame[index].unpack = 0;
		linkFrame[index].seq = -1;
		linkFrame[index].jitter = -1;
		linkFrame[index].calculated = false;
		linkFrame[index].inJitter = false;
	}

	/**
	 * origin, the counters and lossArray are kept; callers set origin again after calling this.
	 */
	public void reset() {
		initExpect = false;
		initOrigin = false;
		head = 0;
		size = 0;
		jitterLast = -1;
		for (int i = 0; i < linkArraySize; ++i)
			resetPacket(i);
	}
}
